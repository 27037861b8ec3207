/*
 * Sends a city name query to the search endpoint and parses the reply into an object holding the
 * query, the total and a list of cities, each with links for adding or relocating it. The endpoint
 * path comes from MeteoService.SEARCH_BASE, which stays empty until a widget action carrying a
 * "search" link has been parsed. searchCity therefore depends on the service data being loaded
 * first.
 */
package com.velnemex.meteonews.tv.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velnemex.meteonews.tv.MeteoApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeteoSearch {

    public static void searchCity(String query, final MeteoService.Callbacks callbacks) {

        // The query is URL-encoded so spaces and accents travel as one parameter value; the
        // language parameter is fixed to "fr" whatever the device locale.
        String url = MeteoService.HOST + MeteoService.SEARCH_BASE + "?name=" + URLEncoder.encode(query) + "&lang=fr";

        // Uses a plain JsonObjectRequest rather than MeteoJsonObjectRequest, with Volley's default
        // retry policy.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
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

        MeteoApplication.getVolleyRequestQueue().add(jsonObjReq);


    }

    public static class MeteoSearchResult {

        public List<MeteoSearchResultCitie> cities;
        public String query, total;

        /**
         * A caught JSONException can leave query and total set while cities stays null, because
         * the list is assigned only after every city parses. For example, a three-city reply whose
         * second city lacks "regionCode" leaves cities null, not a one-element list.
         */
        public MeteoSearchResult(JSONObject jsonObjectSearchResult) {

            try {
                this.query = jsonObjectSearchResult.getString("query");
                this.total = jsonObjectSearchResult.getString("total");
                JSONArray citieListJsonArray = jsonObjectSearchResult.getJSONArray("cities");


                List<MeteoSearchResultCitie> citieList = new ArrayList<>();
                for (int i=0;i<citieListJsonArray.length();i++) {
                    citieList.add(new MeteoSearchResultCitie(citieListJsonArray.getJSONObject(i)));
                }

                this.cities = citieList;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * A non-static inner class, so each instance is tied to an enclosing MeteoSearchResult;
         * all five keys, including the nested "actions" object, are required.
         */
        public class MeteoSearchResultCitie {

            public String href, name, description, regionCode;
            public MeteoSearchResultActions actions;

            public MeteoSearchResultCitie(JSONObject jsonObjectSearchResultCitie) throws JSONException {

                this.href = jsonObjectSearchResultCitie.getString("href");
                this.name = jsonObjectSearchResultCitie.getString("name");
                this.regionCode = jsonObjectSearchResultCitie.getString("regionCode");
                this.description = jsonObjectSearchResultCitie.getString("description");
                this.actions = new MeteoSearchResultActions(jsonObjectSearchResultCitie.getJSONObject("actions"));

            }


        }

        public class MeteoSearchResultActions {
            public String relocate, add;

            public MeteoSearchResultActions(JSONObject jsonObjectSearchResultActions) throws JSONException {

                this.add = jsonObjectSearchResultActions.getString("add");
                this.relocate = jsonObjectSearchResultActions.getString("relocate");

            }

        }
    }


}
