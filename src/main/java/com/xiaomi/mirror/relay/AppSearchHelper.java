/*
 * Answers an app search request from a remote device with the locally installed apps whose label
 * or pinyin matches the keyword. postSearch queues the work on a private background HandlerThread.
 * searchAndReply then fills the shared searchResults list through updateSearchResult, turns it
 * into a SearchAppResponseMessage in sendSearchResult, and clears it again. Because the list is
 * shared state, fill, send and clear have to run in that order within one search.
 */
package com.xiaomi.mirror.relay;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.ThirdAppManager.AppInfo;
import com.xiaomi.mirror.ThirdAppManager.PinyinInfo;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SearchAppMessage;
import com.xiaomi.mirror.message.SearchAppResponseMessage;

import java.util.ArrayList;
import java.util.Iterator;

import app.mirror.util.ImageUtils;

public class AppSearchHelper {

    public final Handler handler;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * helper.
     */
    public static volatile AppSearchHelper instance;
    /**
     * Holds the matches of the current search only. updateSearchResult fills it, sendSearchResult
     * reads it and searchAndReply empties it.
     */
    public final ArrayList<AppInfo> searchResults = new ArrayList<>();

    public AppSearchHelper() {
        // Each helper starts its own thread and never quits it, so getInstance keeps a single
        // shared helper and with it a single thread.
        HandlerThread handlerThread = new HandlerThread("AppSearchHelper", 10);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    public static AppSearchHelper getInstance() {
        if (instance == null) {
            synchronized (AppSearchHelper.class) {
                if (instance == null) {
                    instance = new AppSearchHelper();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty keyword is dropped with no reply. A blank keyword such as "  " passes this
     * check, trims to "" in updateSearchResult and matches every app, because every label contains
     * the empty string.
     */
    public final void searchAndReply(SearchAppMessage searchAppMessage, RemoteDevice remoteDevice) {
        if (!TextUtils.isEmpty(searchAppMessage.keyword)) {
            // remoteDevice must be a Terminal or the cast throws ClassCastException. The session
            // reference is taken before the search and released only after the reply is sent, so
            // it is held for the whole exchange. A null result just skips the release.
            AdvConnectionReference groupSessionForLocal = ConnectionManagerImpl.getInstance().getGroupSessionForLocal((Terminal) remoteDevice);
            updateSearchResult(searchAppMessage.keyword);
            sendSearchResult(searchAppMessage, remoteDevice);
            // Clearing after the send means the next search does not start with stale entries, and
            // the AppInfo references are dropped.
            searchResults.clear();
            if (groupSessionForLocal != null) {
                groupSessionForLocal.release();
            }
        }
    }

    /**
     * Runs the search on the helper's single background thread, so queued requests are handled one
     * after another and never fill searchResults at the same time.
     */
    public void postSearch(SearchAppMessage searchAppMessage, RemoteDevice remoteDevice) {
        handler.post(() -> searchAndReply(searchAppMessage, remoteDevice));
    }

    public final void sendSearchResult(SearchAppMessage searchAppMessage, RemoteDevice remoteDevice) {
        SearchAppResponseMessage searchAppResponseMessage = MessageFactory.obtain(SearchAppResponseMessage.class);
        searchAppResponseMessage.sessionId = searchAppMessage.sessionId;
        searchAppResponseMessage.keyword = searchAppMessage.keyword;
        // Emptied first so the reply carries only this search's apps, whatever the obtained
        // message already held.
        searchAppResponseMessage.appDataList.clear();
        Iterator<AppInfo> it = searchResults.iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            SearchAppResponseMessage.AppData appData = new SearchAppResponseMessage.AppData();
            appData.id = next.packageName.toString();
            appData.name = next.getLabelText();
            // Each icon is compressed on its own, so the reply size grows with the number of
            // matches. With "*" the icon of every app from getAppInfos is included.
            appData.icon = ImageUtils.compressDrawable(next.getIcon());
            searchAppResponseMessage.appDataList.add(appData);
        }
        MessageManagerImpl.get().send(searchAppResponseMessage, remoteDevice, null);
    }

    public void updateSearchResult(String input) {
        String trimInput = input.trim();
        searchResults.clear();
        ArrayList<AppInfo> appInfos = ThirdAppManager.getInstance().getAppInfos();
        // 实现星号进行全匹配输入
        if ("*".equals(trimInput)) {
            searchResults.addAll(appInfos);
            MirrorLogger.info3("AppSearchHelper", "updateSearchResult all, input=" + input + ", result=" + searchResults.size());
            return;
        }
        Iterator<AppInfo> it = appInfos.iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            PinyinInfo pinyinInfo = next.getPinyinInfo();
            // An app matches if its label contains the input, its full pinyin starts with it, or
            // its pinyin initials contain it, all compared in lower case. For example, input " Tab
            // " trims to "tab" and matches the label "Tab Manager" by the first test. Apps without
            // pinyin info can match only by label.
            if (next.getLabelText().toLowerCase().contains(trimInput.toLowerCase()) || (pinyinInfo != null && (pinyinInfo.pinyin.toString().toLowerCase().startsWith(trimInput.toLowerCase()) || pinyinInfo.pinyinFirst.toString().toLowerCase().contains(trimInput.toLowerCase())))) {
                searchResults.add(next);
            }
        }
        MirrorLogger.info3("AppSearchHelper", "updateSearchResult, input=" + input + ", result=" + searchResults.size());
    }
}
