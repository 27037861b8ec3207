/*
 * Fetches one fixed JSON document under MeteoService.HOST with a single GET. It hands the parsed
 * object or the Volley error straight to the caller's Callbacks without reading it.
 */
package com.velnemex.meteonews.tv.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.model.MeteoJsonObjectRequest;

import org.json.JSONObject;

public class LastVersion {

    public static void get(final MeteoService.Callbacks callbacks) {


        String url = MeteoService.HOST + "/2.0/android-tv/lastVersion.json";

        MeteoJsonObjectRequest jsonObjReq = new MeteoJsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callbacks.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callbacks.onFailure(error);
            }
        });

        // Relies on MeteoApplication.onCreate having created the queue; the request runs
        // asynchronously, so this method returns before either callback fires.
        MeteoApplication.getVolleyRequestQueue().add(jsonObjReq);


    }
}
