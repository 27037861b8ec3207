/*
 * Holds one recommendation item (title, description, preview image URL and source URL) and fetches
 * the current list of items from the server. getRecommendations builds the request URL from
 * MeteoService.HOST and the device language, then queues a MeteoJsonArrayRequest on the
 * application's Volley queue and returns at once. The response listener later turns each JSON
 * object into a Recommendation and reports the result through Callbacks.
 */
package com.velnemex.meteonews.tv.recommendation;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.model.MeteoJsonArrayRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recommendation class.
 *
 * Class representing a Meteo Recommendation item.
 */
public class Recommendation {
    private String title;
    private String description;
    /**
     * Taken from the JSON key "preview". UpdateRecommendationsService downloads it for the card
     * image and also passes it as the card background.
     */
    private String cardImageUrl;
    /**
     * Taken from the JSON key "src". UpdateRecommendationsService hands it to PlayerActivity as
     * the "extraUrl" extra.
     */
    private String src;

    public Recommendation(String title, String description, String cardImageUrl, String src) {
        this.title = title;
        this.description = description;
        this.cardImageUrl = cardImageUrl;
        this.src = src;
    }

    /**
     * Requests Recommendations and once received, calls SUCCESS on the Callbacks
     * received as parameter.
     *
     * @param context   needed context (could be Activity, Service, etc.)
     * @param callbacks Listener to provide the response to.
     * @return List that is filled once the response is received.
     */
    public static List<Recommendation> getRecommendations(Context context, final Recommendation.Callbacks callbacks) {
        // The returned list is still empty when this method returns. It is filled only when the
        // response arrives, and this same instance is then passed to onSuccess.
        final List<Recommendation> recoList = new ArrayList<>();
        String url = MeteoService.HOST + "/api/androidtv/recommendations";
        // getLanguage gives only the language code, so a device set to French produces
        // "…/recommendations?lang=fr".
        url += ("?lang=" + Locale.getDefault().getLanguage());
        MeteoJsonArrayRequest request = new MeteoJsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                // Every item needs the keys title, description, preview and src.
                                // getString throws on a missing key, which sends the whole
                                // response to onFailure instead of onSuccess. Items added before
                                // the bad one stay in recoList.
                                JSONObject reco = response.getJSONObject(i);
                                String title = reco.getString("title");
                                String description = reco.getString("description");
                                String imageUrl = reco.getString("preview");
                                String src = reco.getString("src");
                                recoList.add(new Recommendation(title, description, imageUrl, src));
                            }
                            callbacks.onSuccess(recoList);
                        } catch (JSONException e) {
                            callbacks.onFailure(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callbacks.onFailure(error);
                    }
                });
        // With caching off, each call reaches the server instead of getting back an earlier cached
        // list.
        request.setShouldCache(false);
        MeteoApplication.getVolleyRequestQueue().add(request);
        return recoList;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public String getSrc() { return src; }

    /**
     * Interface to provide callbacks on the Fetch Recommendations task.
     */
    public interface Callbacks {
        public void onSuccess(List<Recommendation> recommendations);

        /**
         * Receives either the JSONException thrown while parsing or the VolleyError from the
         * request itself.
         */
        public void onFailure(Exception e);
    }
}
