/*
 * Loads help tips, a map from title to content, from a JSON string cached in shared preferences,
 * and refreshes them from a help server when asked. fromJson turns a response body into an
 * UpdateResponse. initData parses the cached copy into mDefaultUpdateResponse. startQuery fetches
 * a new body on a background thread, then on the main executor keeps it only if it is usable and
 * newer, and saves its raw text back to preferences. startQuery and cancelQuery share mQuerying,
 * so at most one of them reports each query to the listener, with the best usable map or null.
 */
package com.xiaomi.mirror.settings.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.teg.config.util.HttpUtil;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsDataHelper {
	public static final String TAG = "TipsDataHelper";
	public static final String HELP_URL = "https://api.help.example/cspmisc/link/help?local=%s_%s";
	public static final String HELP_STAGING_URL = "http://staging.help.example/cspmisc/link/help?local=%s_%s";
	public static final boolean IS_STAGING = false;
	/**
	 * Only a response whose result equals this value is parsed past result, and shouldUpdate
	 * requires it as well.
	 */
	public static final String RESULTS_CODE = "v2_ok";

	/**
	 * Receives the tip map to show, or null when neither fetched nor cached data passes
	 * shouldUpdate; startQuery calls it on the main executor and cancelQuery calls it on the
	 * caller's thread.
	 */
	public interface OnDataChangedListener {
		void onQueryDataChanged(LinkedHashMap<String, String> data);
	}

	public final Context mContext;
	public final OnDataChangedListener mListener;
	/**
	 * Null when the cache is empty or not valid JSON; otherwise it is set even when the cached
	 * response fails shouldUpdate, which is why every reader checks shouldUpdate.
	 */
	public UpdateResponse mDefaultUpdateResponse;
	/**
	 * True while a query is outstanding; cancelQuery and the completion step both clear it with
	 * getAndSet(false), so only the first of them delivers a result.
	 */
	public final AtomicBoolean mQuerying = new AtomicBoolean(false);

	public TipsDataHelper(Context context, OnDataChangedListener listener) {
		mContext = context;
		mListener = listener;

		initData();
	}

	private void initData() {
		String data = SharedPreferencesUtils.getSettingsHelpTips(mContext);
		try {
			// An empty stored string yields null, and malformed JSON also leaves the field null,
			// since the exception is only printed.
			mDefaultUpdateResponse = fromJson(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void cancelQuery() {
		// Reports only if a query was still pending; the completion step then finds the flag false
		// and drops its result, so the listener is not called twice.
		if (mQuerying.getAndSet(false)) {
			if (mDefaultUpdateResponse != null && mDefaultUpdateResponse.shouldUpdate()) {
				mListener.onQueryDataChanged(mDefaultUpdateResponse.msgMap);
			} else {
				mListener.onQueryDataChanged(null);
			}
		}
	}

	public boolean isQuerying() {
		return mQuerying.get();
	}

	public void startQuery() {
		mQuerying.set(true);
		CompletableFuture.supplyAsync(() -> {
			try {
				// Runs on the common fork-join pool; an empty body gives null, and malformed JSON
				// is caught to null, so both end in the fallback branch below.
				return fromJson(HttpUtil.doGet(getHelpUri()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}).thenAcceptAsync(updateResponse -> {
			if (!mQuerying.getAndSet(false)) {
				return;
			}
			// Accepts a fetch only if it is usable and strictly newer: with a cached version of 3,
			// a fetch of version 3 keeps the cached map, while a fetch of version 4 is saved and
			// delivered.
			if (updateResponse != null && updateResponse.shouldUpdate()
					&& (mDefaultUpdateResponse == null
					|| updateResponse.version > mDefaultUpdateResponse.version)
			) {
				Log.v(TAG, "update settings help tip, " + updateResponse.basicData);
				// Storing the raw body lets the next initData restore this response.
				SharedPreferencesUtils.setSettingsHelpTips(mContext, updateResponse.basicData);
				mDefaultUpdateResponse = updateResponse;
				mListener.onQueryDataChanged(updateResponse.msgMap);
			} else {
				if (mDefaultUpdateResponse != null
						&& mDefaultUpdateResponse.shouldUpdate()) {
					mListener.onQueryDataChanged(mDefaultUpdateResponse.msgMap);
				} else {
					mListener.onQueryDataChanged(null);
				}
			}
		}, Mirror.getInstance().getMainExecutor());
	}

	/**
	 * Fills the two %s with the default locale's language and country, so English in the United
	 * States ends the query with local=en_US.
	 */
	public static String getHelpUri() {
		// The system property "mirror.help.url" (same two %s) points the query at another host,
		// such as a stand-in on this machine.
		return String.format(System.getProperty("mirror.help.url", HELP_URL),
				Locale.getDefault().getLanguage(),
				Locale.getDefault().getCountry());
	}

	/**
	 * Returns null only for null or empty text and throws JSONException if the text is not a JSON
	 * object; any other result keeps only result and basicData unless result is v2_ok.
	 */
	public static UpdateResponse fromJson(String basicData) throws JSONException {
		if (TextUtils.isEmpty(basicData)) {
			return null;
		}

		UpdateResponse updateResponse = new UpdateResponse();
		updateResponse.basicData = basicData;

		JSONObject obj = new JSONObject(basicData);
		updateResponse.result = obj.optString("result");
		if (RESULTS_CODE.equals(updateResponse.result)) {
			updateResponse.code = obj.optInt("code");
			updateResponse.description = obj.optString("description");
			JSONObject data = obj.optJSONObject("data");
			if (data != null) {
				updateResponse.version = data.optInt("version");
				Log.v(TAG, "requestJson, version: " + updateResponse.version);
				JSONArray qaArray = data.optJSONArray("qa");
				// A missing or empty qa array leaves msgMap null, which makes shouldUpdate false.
				if (qaArray != null && qaArray.length() > 0) {
					updateResponse.msgMap = new LinkedHashMap<>();
					for (int i = 0; i < qaArray.length(); i++) {
						// Each element is read as text and parsed as its own object; one bad
						// element throws and discards the whole response.
						String qaStr = qaArray.getString(i);
						JSONObject qaObj = new JSONObject(qaStr);
						// The keys of all qa objects merge into one map in order; a repeated key
						// takes the later value but keeps its first position.
						Iterator<String> iterator = qaObj.keys();
						while (iterator.hasNext()) {
							String qaKey = iterator.next();
							String qaValue = qaObj.optString(qaKey);
							updateResponse.msgMap.put(qaKey, qaValue);

							Log.v(TAG, "requestJson, title: " + qaKey +
									", content: " + qaValue);
						}
					}
				}
			}
		}
		return updateResponse;
	}

	public static class UpdateResponse {
		public int code;
		public String description;
		public String result;
		public String data;
		public int version;
		public LinkedHashMap<String, String> msgMap;
		public String basicData;

		/**
		 * Requires result v2_ok, a version above 1 and at least one tip; a response with no
		 * version reads as 0 and is rejected.
		 */
		public boolean shouldUpdate() {
			return RESULTS_CODE.equals(result) && version > 1
					&& msgMap != null && !msgMap.isEmpty();
		}
	}
}
