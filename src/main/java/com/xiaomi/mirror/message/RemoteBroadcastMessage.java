/*
 * Carries an Android Intent and a sender string across the link by converting the Intent to and
 * from an AndroidIntent protobuf. parse decodes the outer proto and rebuilds the Intent with
 * parseProto; fill goes the other way through toProto. Both converters recurse into the selector
 * Intent with the same rules. Extras travel as a string-to-string map, so on the receiving side
 * every extra arrives as a String whatever its type was when sent.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.message.proto.AndroidIntent;
import com.xiaomi.mirror.message.proto.RemoteBroadcast;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class RemoteBroadcastMessage implements Message {

    /**
     * Both fields are final and set once; instances come only from newInstance or parse.
     */
    private final String sender;
    private final Intent intent;

    private RemoteBroadcastMessage(String sender, Intent intent) {
        this.sender = sender;
        this.intent = intent;
    }

    public static RemoteBroadcastMessage newInstance(String sender, Intent intent) {
        return new RemoteBroadcastMessage(sender, intent);
    }

    public static RemoteBroadcastMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RemoteBroadcast.RemoteBroadcastProto proto = RemoteBroadcast.RemoteBroadcastProto.parseFrom(buffer);
        return new RemoteBroadcastMessage(proto.getSender(), parseProto(proto.getIntent()));
    }

    /**
     * Rebuilds an Intent field by field, treating empty strings as absent because unset proto
     * string fields read as empty strings.
     */
    @SuppressLint("WrongConstant")
    private static Intent parseProto(AndroidIntent.Intent intentProto) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(intentProto.getAction())) {
            intent.setAction(intentProto.getAction());
        }

        String data = intentProto.getData();
        String type = intentProto.getType();
        // Data and type go through setDataAndType together because Intent.setData clears the type
        // and setType clears the data, so setting them one after the other would lose the first.
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        } else if (!TextUtils.isEmpty(type)) {
            intent.setType(type);
        }

        String identifier = intentProto.getIdentifier();
        if (!TextUtils.isEmpty(identifier)) {
            intent.setIdentifier(identifier);
        }

        String packageName = intentProto.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }

        if (intentProto.hasComponent()) {
            AndroidIntent.ComponentName componentProto = intentProto.getComponent();
            intent.setComponent(new ComponentName(componentProto.getPackageName(), componentProto.getClassName()));
        }
        // Flags are copied whole, including 0; the WrongConstant suppression covers passing this
        // plain int where lint expects flag constants.
        intent.setFlags(intentProto.getFlags());

        int categoryCount = intentProto.getCategoriesCount();
        for (int i = 0; i < categoryCount; ++i) {
            String category = intentProto.getCategories(i);
            intent.addCategory(category);
        }

        // Each extra is put back as a String, so a receiver reading an extra sent as the Integer 5
        // gets the string "5" and must convert it itself.
        Map<String, String> extrasMap = intentProto.getExtrasMap();
        Set<String> keySet = extrasMap.keySet();
        for (String extraKey : keySet) {
            String extra = extrasMap.get(extraKey);
            intent.putExtra(extraKey, extra);
        }

        if (intentProto.hasSourceBounds()) {
            AndroidIntent.Rect rect = intentProto.getSourceBounds();
            intent.setSourceBounds(new Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()));
        }
        if (intentProto.hasSelector()) {
            // The selector is rebuilt by the same method, so it gets the same empty-string
            // handling.
            intent.setSelector(parseProto(intentProto.getSelector()));
        }
        return intent;
    }

    /**
     * Mirror of parseProto: each nullable Intent property is copied only when present, because
     * protobuf setters reject null.
     */
    private static AndroidIntent.Intent toProto(Intent intent) {
        AndroidIntent.Intent.Builder builder = AndroidIntent.Intent.newBuilder();
        if (intent.getAction() != null) {
            builder.setAction(intent.getAction());
        }
        if (intent.getDataString() != null) {
            builder.setData(intent.getDataString());
        }
        if (intent.getType() != null) {
            builder.setType(intent.getType());
        }
        if (intent.getIdentifier() != null) {
            builder.setIdentifier(intent.getIdentifier());
        }
        if (intent.getPackage() != null) {
            builder.setPackageName(intent.getPackage());
        }
        ComponentName component = intent.getComponent();
        if (component != null) {
            builder.setComponent(AndroidIntent.ComponentName.newBuilder().setPackageName(component.getPackageName()).setClassName(component.getClassName()).build());
        }
        builder.setFlags(intent.getFlags());

        Set<String> categories = intent.getCategories();
        if (categories != null) {
            builder.addAllCategories(categories);
        }

        // Extras are flattened to strings: a String is kept, boxed primitives pass through
        // String.valueOf (Integer 5 becomes "5", Boolean true becomes "true"), and any other
        // value, including null, a Parcelable or an array, is logged and dropped, so the peer
        // never sees it.
        BaseBundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    builder.putExtras(key, (String)value);
                } else if (value instanceof Boolean) {
                    builder.putExtras(key, String.valueOf((Boolean) value));
                } else if (value instanceof Byte) {
                    builder.putExtras(key, String.valueOf((Byte) value));
                } else if (value instanceof Character) {
                    builder.putExtras(key, String.valueOf((Character) value));
                } else if (value instanceof Double) {
                    builder.putExtras(key, String.valueOf((Double) value));
                } else if (value instanceof Float) {
                    builder.putExtras(key, String.valueOf((Float) value));
                } else if (value instanceof Integer) {
                    builder.putExtras(key, String.valueOf((Integer) value));
                } else if (value instanceof Long) {
                    builder.putExtras(key, String.valueOf((Long) value));
                } else if (value instanceof Short) {
                    builder.putExtras(key, String.valueOf((Short) value));
                } else {
                    Log.e("RemoteBroadcast", "type not support:" + value);
                }
            }
        }

        Rect rect = intent.getSourceBounds();
        if (rect != null) {
            builder.setSourceBounds(AndroidIntent.Rect.newBuilder().setLeft(rect.left).setTop(rect.top).setRight(rect.right).setBottom(rect.bottom).build());
        }
        // The selector is converted recursively with the same rules as the outer Intent.
        if (intent.getSelector() != null) {
            builder.setSelector(toProto(intent.getSelector()));
        }
        return builder.build();
    }

    /**
     * Sets the sender and the converted Intent; the sender must be non-null because this setter
     * call is not guarded.
     */
    public void fill(RemoteBroadcast.RemoteBroadcastProto.Builder builder) {
        builder.setSender(getSender()).setIntent(toProto(getIntent()));
    }

    @Override
    public int getClassType() {
        return 54;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getSender() {
        return sender;
    }
}
