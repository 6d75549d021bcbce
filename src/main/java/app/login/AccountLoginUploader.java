/*
 * Reports a login to a server once for each distinct combination of user, sid, device id and space
 * id. Uploads run on a three-thread pool, and a failed upload is retried ten minutes later.
 * uploadAccountLogin hashes the parameters and stops if preferences already record that hash as
 * uploaded, or if the hash is in the in-memory uploading set. Otherwise it hands off to
 * uploadAsync. A failure stores the attempt time under "userId|sid" and posts a delayed
 * main-thread runnable that calls uploadAccountLogin again. retryPendingUploads rebuilds those
 * runnables from the stored times, and clearUploadData cancels everything and wipes both
 * preference files.
 */
package app.login;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import task.UploadTask;
import core.AppContext;
import core.UploadApi;
import util.DebugLogger;
import util.SpaceIdProvider;
import account.AccountDataStore;
import crypto.HashUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 帐号登录上传逻辑封装
 */
public abstract class AccountLoginUploader {

    /**
     * Holds each submitted task so that clearUploadData can cancel it.
     */
    public static final List uploadTasks = new CopyOnWriteArrayList<>();
    public static final Executor uploadExecutor = Executors.newFixedThreadPool(3);
    /**
     * Parameter hashes whose upload is in flight. A hash is added on the calling thread before
     * submission and removed by the task, so repeat calls made while it runs are dropped.
     */
    public static final Set uploadingKeys = Collections.synchronizedSet(new HashSet<>());
    private static final String LOG_ID = "AccountLoginUploader";

    /**
     * 600000 ms is 10 minutes.
     */
    private static final long RETRY_INTERVAL = 600000;// 重试间隔10分钟
    private static final String SP_NAME_RETRY = "sp_name_login_success_upload_retry";
    private static final String SP_NAME_STATUS = "sp_name_login_success_upload_status";
    /**
     * Maps "userId|sid" to its pending retry runnable so the runnable can later be removed from
     * mainHandler.
     */
    public static final Map retryRunnables = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setUploadStatus(String paramHash, boolean status) {
        saveUploadStatus(paramHash, status);
    }

    public static Set getUploadingKeys() {
        return uploadingKeys;
    }

    public static void scheduleRetry(String userId, String sid, long delay) {
        postRetry(userId, sid, delay);
    }

    public static void uploadAsync(String paramHash, final String userId, final String sid, final String deviceId, final String spaceId, final boolean uploadExtra) {
        UploadTask uploadTask = new UploadTask(new Callable() {
            @Override
            public Boolean call() {
                try {
                AccountDataStore dataStore = AccountDataStore.getInstance(AppContext.getContext());
                Account account = dataStore.getAccount();
                // The upload only goes ahead for the account currently on the device. If that
                // account was switched or removed after scheduling, the task returns false without
                // scheduling a retry.
                if (account == null || !account.name.equals(userId)) {
                    DebugLogger.log(LOG_ID, "asyncUploadAccountLogin>>>bad userId, userId=" + userId + "  sid=" + sid);
                    return false;
                }

                // 先注销已有的 api ticket
                ServiceTokenResult ticket = dataStore.peekServiceToken(account, "deviceinfo", null);
                // Invalidating the cached token first makes getServiceToken fetch a fresh ticket.
                // Each get() blocks this pool thread until its future completes.
                if (ticket != null) {
                    dataStore.invalidateServiceToken(ticket).get();
                }

                ServiceTokenResult serviceToken = dataStore.getServiceToken(account, "deviceinfo", null).get();
                String apiTicket = serviceToken.b;
                boolean success = UploadApi.uploadAccountLogin(userId, apiTicket, deviceId, spaceId, sid, uploadExtra);
                DebugLogger.log(LOG_ID, "asyncUploadAccountLogin>>>userId=" + userId + "  sid=" + sid + "  success=" + success);

                // A false result is stored too, so isUploaded stays false and a later call can
                // upload again.
                setUploadStatus(paramHash, success);
                getUploadingKeys().remove(paramHash);

                if (!success) {
                    // 上传失败，稍后重试
                    scheduleRetry(userId, sid, RETRY_INTERVAL);
                }
                return success;
                } finally {
                    // The finally block frees the hash even when a token call throws. In that case
                    // neither a status nor a retry is written.
                    getUploadingKeys().remove(paramHash);
                }
            }
        }, null);

        uploadExecutor.execute(uploadTask);
        uploadTasks.add(uploadTask);
    }

    /**
     * clear
     */
    public static void clearUploadData() {
        DebugLogger.log(LOG_ID, "clearAccountLoginUploadData>>>");
        Iterator iterator = uploadTasks.iterator();
        while (iterator.hasNext()) {
            UploadTask uploadTask = (UploadTask) iterator.next();
            uploadTask.cancel(true);
        }

        // Queued callbacks must be removed before the map is cleared; otherwise pending retries
        // would still fire after the clear.
        Iterator<Runnable> runnableIterator = retryRunnables.values().iterator();
        while (runnableIterator.hasNext()) {
            mainHandler.removeCallbacks(runnableIterator.next());
        }
        uploadingKeys.clear();
        uploadTasks.clear();
        retryRunnables.clear();
        clearUploadStatus();
    }

    public static void clearUploadStatus() {
        getPreferences(SP_NAME_STATUS).edit().clear().apply();
        getPreferences(SP_NAME_RETRY).edit().clear().apply();
    }

    public static String buildKey(String userId, String sid) {
        // For example, ("u1","s2") gives "u1|s2", and splitKey reverses this.
        return userId + '|' + sid;
    }

    /**
     * 获取用户信息参数的签名（单方向散列函数）
     */
    public static String getParamHash(String userId, String sid, String deviceId, String spaceId) {
        String sdkVersion = "5.3.0.release.80";
        // The five values are joined with no separator before hashing. Because the fixed version
        // string is part of the input, changing it makes every stored status miss and forces a
        // re-upload.
        String paramHash = HashUtils.hash(String.format("%s%s%s%s%s", userId, sid, deviceId, spaceId, sdkVersion));
        DebugLogger.log(LOG_ID, "getAccountLoginUploadParamHash>>>userId:" + userId + ",sid:" + sid + ",deviceId:" + deviceId + ",spaceId:" + spaceId + ",sdkVersion:" + sdkVersion + ",paramHash:" + paramHash);
        return paramHash;
    }

    public static SharedPreferences getPreferences(String spName) {
        return AppContext.getContext().getSharedPreferences(spName, 0);
    }

    public static boolean isUploaded(String paramHash) {
        // A hash with no entry reads as false, so an unknown combination counts as not uploaded.
        return getPreferences(SP_NAME_STATUS).getBoolean(paramHash, false);
    }

    public static String[] splitKey(String key) {
        // split takes a regex, so the bar is escaped. A userId or sid that contains a bar yields
        // more than two parts, and retryPendingUploads skips such keys.
        return key.split("\\|");
    }

    public static void removeRetry(String key) {
        getPreferences(SP_NAME_RETRY).edit().remove(key).apply();
    }

    public static void removeRetryInfo(String userId, String sid) {
        String key = buildKey(userId, sid);
        DebugLogger.log(LOG_ID, "removeRetryInfo>>>key=" + key);
        removeRetry(key);
        // The map entry and the queued callback are removed together so the two stay in step.
        mainHandler.removeCallbacks((Runnable) retryRunnables.remove(key));
    }

    public static void postRetry(final String userId, final String sid, long delay) {
        String key = buildKey(userId, sid);
        DebugLogger.log(LOG_ID, "retryAccountLoginUpload>>>key=" + key);
        // The time is saved before posting, so a restart within the delay can reschedule only the
        // remaining wait.
        saveRetryTime(key);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadAccountLoginSimple(userId, sid);
            }
        };
        mainHandler.postDelayed(runnable, delay);
        retryRunnables.put(key, runnable);
    }

    public static void retryPendingUploads() {
        SharedPreferences preferences = getPreferences(SP_NAME_RETRY);
        Map map = preferences.getAll();
        Set keySet = map.keySet();
        DebugLogger.log(LOG_ID, "retryLocalUpload>>>keySet=" + keySet);
        for (String key : (Set<String>) keySet) {
            String[] splits = splitKey(key);
            if (splits.length != 2) {
                continue;
            }
            Object retryTimeObj = map.get(key);
            if (!(retryTimeObj instanceof Long)) {
                continue;
            }
            long lastRetryTime = (long) retryTimeObj;
            // The remaining wait is the interval minus the time elapsed. A retry stored 4 minutes
            // ago gets 360000 ms. After more than 10 minutes the value is negative and the handler
            // runs the retry as soon as possible.
            long retryDelay = RETRY_INTERVAL - (System.currentTimeMillis() - lastRetryTime);
            String userId = splits[0];
            String sid = splits[1];

            postRetry(userId, sid, retryDelay);
        }
    }

    public static void saveRetryTime(String key) {
        getPreferences(SP_NAME_RETRY).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public static void saveUploadStatus(String paramHash, boolean status) {
        getPreferences(SP_NAME_STATUS).edit().putBoolean(paramHash, status).apply();
    }

    public static void uploadAccountLoginSimple(String userId, String sid) {
        // Retries keep the uploaded-status check and send no extra data.
        uploadAccountLogin(userId, sid, false, false);
    }
    /**
     * 上传当前登录的帐号信息
     */
    public static void uploadAccountLogin(String userId, String sid, boolean hasId, boolean ignoreStatus) {
        DebugLogger.log(LOG_ID, "uploadAccountLogin>>>userId=" + userId + "  sid=" + sid + "  notify=" + hasId + "  force=" + ignoreStatus);
        // Any pending retry for this pair is cancelled first, including the one whose run led
        // here.
        removeRetryInfo(userId, sid);

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(sid)) {
            return;
        }

        String deviceId = PackageUtil.getDeviceId();
        String spaceId = SpaceIdProvider.getSpaceId();
        if (spaceId == null) {
            // A missing space id hashes and uploads as an empty string.
            spaceId = "";
        }
        String paramHash = getParamHash(userId, sid, deviceId, spaceId);

        // ignoreStatus skips only the uploaded check; the in-flight check below still applies.
        if (!ignoreStatus && isUploaded(paramHash)) {
            DebugLogger.log(LOG_ID, "uploadAccountLogin>>>has uploaded, userId=" + userId + "  sid=" + sid + "  paramHash=" + paramHash);
            return;
        }

        Set uploadingKeys = getUploadingKeys();
        if (uploadingKeys.contains(paramHash)) {
            DebugLogger.log(LOG_ID, "uploadAccountLogin>>>is uploading, userId=" + userId + "  sid=" + sid + "  paramHash=" + paramHash);
            return;
        }
        // The hash is marked before submission, so a second call that arrives before the task
        // starts is rejected.
        uploadingKeys.add(paramHash);

        uploadAsync(paramHash, userId, sid, deviceId, spaceId, hasId);
    }
}
