/*
 * Sends form-encoded GET and POST requests through HttpURLConnection and returns the response body
 * decoded as UTF-8, or null when an I/O error occurs. All the public doGet and doPost overloads
 * route into callRequest, which encodes the parameters with format. When signing is requested,
 * format appends a sign parameter that sign computes over the sorted raw parameters plus the app
 * package name. The overloads without a shouldSign flag sign when given parameters, and the
 * URL-only doGet sends none. Failures are logged through Logger rather than thrown to the caller.
 */
package com.xiaomi.teg.config.util;

import org.apache.commons.codec.digest.DigestUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.teg.config.GlobalHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpUtil {
    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
     */
    public static final int CONNECTION_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 15 * 1000;

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String NAME_VALUE_SEPARATOR = "=";
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    public static String doGet(String url, Map<String, String> params) {
        return callRequest(METHOD_GET, url, params, true);
    }

    public static String doGet(String url, Map<String, String> params, boolean shouldSign) {
        return callRequest(METHOD_GET, url, params, shouldSign);
    }

    public static String doGet(String url) {
        return callRequest(METHOD_GET, url, null, false);
    }

    public static String doPost(String url, Map<String, String> params) throws IOException {
        return callRequest(METHOD_POST, url, params, true);
    }

    public static String doPost(String url, Map<String, String> params, boolean shouldSign) throws IOException {
        return callRequest(METHOD_POST, url, params, shouldSign);
    }

    private HttpUtil() {
    }

    private static String callRequest(String method, String url, Map<String, String> params, boolean shouldSign) {
        String response = null;
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            String parasStr = null;
            if (params != null) {
                parasStr = format(params, shouldSign);
            }

            String fullUrl = url;
            // For GET the encoded string becomes the query; a base URL u with {a=1} and no signing
            // turns into u + "?a=1".
            if (METHOD_GET.equals(method) && parasStr != null) {
                fullUrl = url + "?" + parasStr;
            }

            URL requestUrl = new URL(fullUrl);

            conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            if (METHOD_GET.equals(method)) {
                conn.setRequestMethod(METHOD_GET);
            } else if (METHOD_POST.equals(method) && parasStr != null) {
                conn.setRequestMethod(METHOD_POST);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                byte[] entity = parasStr.getBytes(DEFAULT_CHARSET);
                out = conn.getOutputStream();
                out.write(entity, 0, entity.length);
                out.flush();
            } else if (METHOD_POST.equals(method)) {
                conn.setRequestMethod(METHOD_POST);
            }

            // Get Response
            int code = conn.getResponseCode();
            in = conn.getInputStream();
            response = new String(IOUtils.toByteArray(in), DEFAULT_CHARSET);
            Logger.d(String.format("HttpUtil %s succeed url: %s, code: %s", method, url, code));
        } catch (IOException e) {
            Logger.e(String.format("HttpUtil %s failed, url: %s, error: %s", method, url, e.getMessage()));
        } finally {
            // Every close helper accepts null, so cleanup is correct even when the connection was
            // never opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            IOUtils.close(conn);
        }

        return response;
    }

    private static String format(Map<String, String> parameters, boolean shouldSign) {
        StringBuilder result = new StringBuilder();

        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Empty keys are skipped, and a null value is sent as the literal text "null".
                if (TextUtils.isEmpty(parameter.getKey())) {
                    continue;
                }

                if (result.length() > 0) {
                    result.append(PARAMETER_SEPARATOR);
                }

                result.append(URLEncoder.encode(parameter.getKey(), DEFAULT_CHARSET));
                result.append(NAME_VALUE_SEPARATOR);
                String value = parameter.getValue() == null ? "null" : parameter.getValue();
                result.append(URLEncoder.encode(value, DEFAULT_CHARSET));
            }

            // The signature is computed from the raw map, not from the encoded string, and is
            // appended last under the name "sign"; with an empty map the result is just
            // "sign=...".
            if (shouldSign) {
                String sign = sign(parameters);
                if (result.length() > 0) {
                    result.append(PARAMETER_SEPARATOR);
                }

                result.append(URLEncoder.encode("sign", DEFAULT_CHARSET));
                result.append(NAME_VALUE_SEPARATOR);
                result.append(URLEncoder.encode(sign, DEFAULT_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.e("format params failed");
        }

        return result.toString();
    }

    @SuppressWarnings("WeakerAccess")
    public static String sign(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();

        if (params != null) {
            List<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);

            boolean firstDone = false;

            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                if (!firstDone) {
                    firstDone = true;
                } else {
                    builder.append("&");
                }

                builder.append(key).append("=");
                builder.append(params.get(key));
            }
        }

        String contextPkgName = GlobalHolder.getContext().getPackageName();
        builder.append("&").append(contextPkgName);

        String signBase64Str = Base64.encodeToString(builder.toString().getBytes(),
                Base64.NO_WRAP);
        BigInteger bigInt = new BigInteger(1, DigestUtils.md5(signBase64Str.getBytes()));
        // Zero-padding to 32 digits keeps the full length when the digest starts with zero bytes,
        // which BigInteger would otherwise drop.
        return String.format("%1$032X", bigInt);
    }
}
