/*
 * Rebuilds a URL's query string with extra parameters merged over the existing ones.
 */
package app.login;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 对 url query 参数处理，目前支持添加参数
 */
public abstract class UrlParams {
    /**
     * 给 url 添加参数
     *
     * @param url 可带有query params
     * @param queryParams  添加参数的键值对
     */
    public static String appendQueryParams(String url, Map queryParams) {
        Map orig = new HashMap<>();
        Uri origUri = Uri.parse(url);
        // Opaque URIs such as mailto: throw from getQueryParameterNames, so they are returned
        // unchanged.
        try {
            Set<String> queryKeys = origUri.getQueryParameterNames();
            for (String queryKey : queryKeys) {
                // Only the first value of a repeated key survives, and the map's iteration order,
                // not the original order, sets the order of the rebuilt query.
                orig.put(queryKey, origUri.getQueryParameter(queryKey));
            }
        } catch (UnsupportedOperationException e) {
            //不能处理composite uri
            return  url;
        }

        if (queryParams != null) {
            // Added parameters overwrite existing ones with the same key. For example, ?a=1 plus
            // {a=2, b=3} gives a=2 and b=3.
            orig.putAll(queryParams);
        }

        // buildUpon keeps the path and fragment, while clearQuery drops the old query so only the
        // merged map is written.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.clearQuery();
        Set<Map.Entry<String, String>> originEntries = orig.entrySet();
        for (Map.Entry<String, String> e : originEntries) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        url = builder.build().toString();
        return  url;
    }
}
