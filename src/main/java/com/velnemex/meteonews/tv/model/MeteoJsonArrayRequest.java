/*
 * Fetches a JSON array through Volley and carries session cookies in both directions. getHeaders
 * reads the cookie list kept by the PrefsHelper singleton and sends it in one Cookie header.
 * parseNetworkResponse stores each Set-Cookie header it receives back in PrefsHelper before it
 * decodes the body. The two methods share state only through PrefsHelper, so cookies saved from
 * one response go out with the next request built by this class or by MeteoJsonObjectRequest.
 */
package com.velnemex.meteonews.tv.model;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.velnemex.meteonews.tv.util.CookieHelper;
import com.velnemex.meteonews.tv.util.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends {@link JsonArrayRequest} to handle cookies.
 *
 */
public class MeteoJsonArrayRequest extends JsonArrayRequest {

    public static final String TAG = MeteoJsonArrayRequest.class.getSimpleName();

    public MeteoJsonArrayRequest(String url, Response.Listener<JSONArray> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * The stored cookies go out together in one "Cookie" header, since Volley sends one value per
     * header name. It is rebuilt from PrefsHelper on every call. A null cookie list sends no cookie
     * header.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // add cookie headers
        Map<String, String> headers = new HashMap<>();
        List<Cookie> cookies = PrefsHelper.getInstance().getCookieList();
        if (cookies != null && !cookies.isEmpty()) {
            String cookieHeader = "";
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                Log.v(TAG, "with cookie n\u00b0 " + i + " : " + cookie.getName());
                // Each cookie adds name=value followed by Version, Path and Expires attributes,
                // each closed by a semicolon, so cookies a=1 and b=2 run on as
                // "a=1;Version=…;…;b=2;…" in one string.
                cookieHeader += cookie.getName() + "=" + cookie.getValue()
                        + ";Version=" + cookie.getVersion() + ";Path=" + cookie.getPath() + ";Expires=" + cookie.getPath() + ";";
            }
            headers.put("Cookie", cookieHeader);
        }
        return headers;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // extract cookies
        if(response.allHeaders != null) {
            // Only headers named exactly "Set-Cookie" are taken, because equals is case-sensitive;
            // a header sent as "set-cookie" is skipped.
            for (Header header : response.allHeaders) {
                if (header.getName().equals("Set-Cookie")) {
                    // A cookie that fails to parse or store is printed and skipped, so one bad
                    // header neither stops the others nor fails the request.
                    try {
                        BasicClientCookie clientCookie = CookieHelper.getInstance().parseRawCookie(header.getValue());
                        PrefsHelper.getInstance().addCookie(clientCookie);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            // The body is decoded as UTF-8 whatever charset the response declares; a decoding
            // failure and malformed JSON both become a ParseError, which Volley hands to the error
            // listener.
            String json = new String(response.data, "UTF-8");
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
