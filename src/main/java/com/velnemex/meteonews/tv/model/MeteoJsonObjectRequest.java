/*
 * Sends a JSON object request through Volley with an optional JSON body and any HTTP method, and
 * keeps the server session through cookies. Before sending, getHeaders builds a Cookie header from
 * the list held by PrefsHelper. When the reply arrives, parseNetworkResponse first saves each
 * Set-Cookie header through CookieHelper and PrefsHelper and then parses the body into a
 * JSONObject. This class uses the same PrefsHelper cookie store as MeteoJsonArrayRequest.
 */
package com.velnemex.meteonews.tv.model;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velnemex.meteonews.tv.util.CookieHelper;
import com.velnemex.meteonews.tv.util.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends {@link JsonObjectRequest} to handle cookies.
 *
 */
public class MeteoJsonObjectRequest extends JsonObjectRequest {

    public static final String TAG = MeteoJsonObjectRequest.class.getSimpleName();

    /**
     * method is a Volley request method constant, and jsonRequest is the body to send, which the
     * parent class turns into the request payload.
     */
    public MeteoJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * The stored cookies share one "Cookie" header, since Volley sends one value per header name.
     * They are read fresh from PrefsHelper for every request. A null list adds no header.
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
                // Two stored cookies x=1 and y=2 give one string of the form
                // "x=1;Version=…;Path=…;Expires=…;y=2;…", with only semicolons between the
                // cookies.
                cookieHeader += cookie.getName() + "=" + cookie.getValue()
                        + ";Version=" + cookie.getVersion() + ";Path=" + cookie.getPath() + ";Expires=" + cookie.getPath() + ";";
            }
            headers.put("Cookie", cookieHeader);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // extract cookies
        if(response.allHeaders != null) {
            for (Header header : response.allHeaders) {
                // The name match is exact and case-sensitive. Response headers with any other
                // name, including a lowercase "set-cookie", add nothing to the store.
                if (header.getName().equals("Set-Cookie")) {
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
            // The charset is fixed to UTF-8 rather than read from the response. Both exceptions
            // below turn into a ParseError that reaches the error listener instead of the success
            // listener.
            String json = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
