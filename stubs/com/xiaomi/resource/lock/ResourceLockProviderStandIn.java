// Stand-in for the connection service's resource-lock provider (authority com.xiaomi.resource.lock), which
// a device with the Lyra runtime has: the app then takes its locks here (resource.service.ResourceLockServiceImpl)
// instead of its own P2P lock. One holder per link type (a "_only" resource such as res:channel_p2p_only
// takes and is granted its link, res:channel_p2p): a require ("require_resources", the Call in
// "resource_call") is granted when the type is free or its holder is the same business, and refused (203,
// the holder named as cur_biz_id) otherwise; the result reaches the requester on its notify URI
// (notify/<package>_<biz>/require_result). A release ("release_resources") frees the holder's type and
// tells the other listeners (notify/on_release_resource). This host has no Lyra runtime unless a run
// installs the provider (install).
package com.xiaomi.resource.lock;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.resource.lock.common.Call;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.HostServices;

public class ResourceLockProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.xiaomi.resource.lock";
    public static final String PACKAGE = "com.xiaomi.mi_connect_service";
    public static final int DENIED = 203;
    private static final Uri NOTIFY = Uri.parse("content://" + AUTHORITY + "/notify");
    private final Map<String, Call> holders = new ConcurrentHashMap<>();

    /** Gives this host the Lyra runtime: the app's lock requests come to a new provider from now on. */
    public static void install(Application app) {
        HostServices.installProvider(app, AUTHORITY, PACKAGE, new ResourceLockProviderStandIn());
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Call call = extras == null ? null : extras.getParcelable("resource_call");
        Bundle answer = new Bundle();
        if (call == null || call.requiredResource == null || call.requiredResource.getType() == null) {
            answer.putInt("call_result", 1);
            return answer;
        }
        String requested = call.requiredResource.getType();
        String type = requested.endsWith("_only") ? requested.substring(0, requested.length() - "_only".length()) : requested;
        Call holder = holders.get(type);
        if ("require_resources".equals(method)) {
            boolean granted = holder == null || holder.bizId.equals(call.bizId);
            if (granted) {
                holders.put(type, call);
            }
            Uri.Builder result = NOTIFY.buildUpon().appendPath(call.packageName + "_" + call.bizId)
                    .appendPath("require_result")
                    .appendQueryParameter("biz_id", call.bizId)
                    .appendQueryParameter("require_resource_code", String.valueOf(granted ? 0 : DENIED))
                    .appendQueryParameter("require_available_resource", type)
                    .appendQueryParameter("remote_device_id", call.remoteDeviceId);
            if (!granted) {
                result.appendQueryParameter("cur_biz_id", holder.bizId);
            }
            answer.putInt("call_result", 0);
            getContext().getContentResolver().notifyChange(result.build(), null);
        } else if ("release_resources".equals(method)) {
            boolean held = holder != null && holder.bizId.equals(call.bizId);
            if (held) {
                holders.remove(type);
                getContext().getContentResolver().notifyChange(NOTIFY.buildUpon().appendPath("on_release_resource")
                        .appendQueryParameter("biz_id", call.bizId).appendQueryParameter("resource_type", type).build(), null);
            }
            answer.putInt("call_result", held ? 0 : 1);
        } else {
            answer.putInt("call_result", 1);
        }
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
