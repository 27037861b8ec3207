/*
 * Client for the weather backend. Its static methods build URLs from HOST plus a path, send them
 * through the shared Volley queue and pass each JSON reply or error to a Callbacks instance. The
 * constructor and nested classes map the main service reply into fields, a playlist, optional ads
 * and a list of widgets. The later calls take relative paths that are appended to HOST, such as
 * the links held in widget actions. Parsing a search action also writes the static SEARCH_BASE
 * that MeteoSearch reads.
 */
package com.velnemex.meteonews.tv.data;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.model.MeteoJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeteoService {

    public static final String TAG = "MeteoService";
    /**
     * Initial socket timeout in milliseconds; only getServices applies it.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 25000;
    private static String HOST_PROTOCOL = "https://";

    public static String HOST_BASE;
    public static String HOST;
    public static String API_BASE = "/api/v2/";
    /**
     * Shared mutable state: it stays "" until MeteoWidgetAction parses a "search" link, and the
     * last link parsed wins.
     */
    public static String SEARCH_BASE = "";


    static {
        // HOST is derived once at class load, so later changes to HOST_BASE do not reach HOST.
        HOST_BASE = "meteo.example";
        HOST = HOST_PROTOCOL + HOST_BASE;
    }

    public boolean ambiguousHome;
    public String lang, description, displayDate, temp, weekDay, atmosphere, motd, atmosphereBig, month, day;
    public boolean daytime;
    public Ads ads;
    public List<Playlist> playlist;
    public List<MeteoWidget> widgetlist;

    /**
     * onSuccess receives the parsed reply, except from removeCity and relocateCity, which pass
     * null; onFailure receives Volley's error.
     */
    public interface Callbacks {
        void onSuccess(JSONObject result);

        void onFailure(VolleyError error);
    }

    /**
     * A JSONException stops parsing at the failing key and is only printed, leaving the later
     * fields null or false. The opt keys default instead: optBoolean gives false and optString
     * gives "" when the key is absent.
     */
    public MeteoService(JSONObject jsonObject) {
        try {
            this.lang = jsonObject.getString("lang");
            this.ambiguousHome = jsonObject.optBoolean("ambiguousHome");
            this.description = jsonObject.getString("description");
            this.displayDate = jsonObject.getString("displayDate");
            this.weekDay = jsonObject.getString("weekDay");
            this.day = jsonObject.getString("day");
            this.month = jsonObject.getString("month");

            this.motd = jsonObject.optString("motd");
            this.atmosphere = jsonObject.getString("atmosphere");
            this.atmosphereBig = jsonObject.getString("atmosphereBig");
            this.daytime = jsonObject.optBoolean("daytime");
            this.temp = jsonObject.optString("temp");

            if (jsonObject.has("ads")) {
                this.ads = new Ads(jsonObject.getJSONObject("ads"));
            }

            // An absent "playlist" array throws before the widgets are read, so both lists stay
            // null; each list is assigned only after its loop finishes.
            JSONArray playlistJsonArray = jsonObject.getJSONArray("playlist");
            List<Playlist> playlist = new ArrayList<Playlist>();
            for (int i = 0; i < playlistJsonArray.length(); i++) {
                JSONObject playlistJsonObject = playlistJsonArray.getJSONObject(i);
                String title = playlistJsonObject.getString("title");
                String src = playlistJsonObject.getString("src");
                // Playlist is an inner class, so it is built against this enclosing instance.
                playlist.add(new Playlist(title, src));
            }
            this.playlist = playlist;

            JSONArray widgetlistJsonArray = jsonObject.getJSONArray("widgets");
            List<MeteoWidget> widgetlist = new ArrayList<MeteoWidget>();
            for (int i = 0; i < widgetlistJsonArray.length(); i++) {
                widgetlist.add(new MeteoWidget(widgetlistJsonArray.getJSONObject(i)));
            }
            this.widgetlist = widgetlist;


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getServices(final Callbacks callbacks) {

        // The language comes from the device default locale, for example "fr" on a French system,
        // sent as the lang query parameter.
        String url = MeteoService.HOST + MeteoService.API_BASE + "?lang=" + Locale.getDefault().getLanguage();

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

        // One retry with multiplier 1: after a failure Volley adds the timeout times the
        // multiplier, so the first attempt waits 25000 ms and the retry waits 50000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f));

        MeteoApplication.getVolleyRequestQueue().add(jsonObjReq);


    }

    /**
     * overviewUrl is appended to HOST unchanged, so it has to be a path beginning with "/".
     */
    public static void getWidgetOverview(final String overviewUrl, final Callbacks callbacks) {

        String url = HOST + overviewUrl;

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

    /**
     * Same request shape as getWidgetOverview: a plain JsonObjectRequest with Volley's default
     * retry policy and the path appended to HOST.
     */
    public static void getForecasts(String forecastsUrl, final Callbacks callbacks) {

        String url = HOST + forecastsUrl;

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

    /**
     * A POST with a null body to the given path; the reply JSON is passed through to onSuccess.
     */
    public static void addCity(String addUrl, final Callbacks callbacks) {

        String url = HOST + addUrl;

        MeteoJsonObjectRequest jsonObjReq = new MeteoJsonObjectRequest(Request.Method.POST,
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

    /**
     * The reply body is discarded and onSuccess gets null, so callbacks used here must not read
     * the result.
     */
    public static void removeCity(String removeUrl, final Callbacks callbacks) {

        String url = HOST + removeUrl;

        MeteoJsonObjectRequest jsonObjReq = new MeteoJsonObjectRequest(Request.Method.POST,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callbacks.onSuccess(null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callbacks.onFailure(error);
            }
        });

        MeteoApplication.getVolleyRequestQueue().add(jsonObjReq);


    }

    /**
     * Behaves like removeCity: a bodyless POST whose success is reported with a null result.
     */
    public static void relocateCity(String relocateUrl, final Callbacks callbacks) {

        String url = HOST + relocateUrl;

        MeteoJsonObjectRequest jsonObjReq = new MeteoJsonObjectRequest(Request.Method.POST,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callbacks.onSuccess(null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callbacks.onFailure(error);
            }
        });

        MeteoApplication.getVolleyRequestQueue().add(jsonObjReq);


    }

    public class Playlist {

        public Playlist(String title, String src) {
            this.title = title;
            this.src = src;
        }

        public String title, src;

    }

    /**
     * Every field is optional and stays null when its key is absent; the companion value comes
     * from the "300x250" key of the nested "companion" object.
     */
    public class Ads {

        public String vast, prerollDelay, prerollPeriod, companion_res_300x250;

        public Ads(JSONObject jsonObject) throws JSONException {

            if (jsonObject.has("vast")) {
                this.vast = jsonObject.getString("vast");
            }

            if (jsonObject.has("prerollDelay")) {
                this.prerollDelay = jsonObject.getString("prerollDelay");
            }

            if (jsonObject.has("prerollPeriod")) {
                this.prerollPeriod = jsonObject.getString("prerollPeriod");
            }

            if (jsonObject.has("companion")) {
                if(jsonObject.getJSONObject("companion").has("300x250"))
                    this.companion_res_300x250 = jsonObject.getJSONObject("companion").getString("300x250");
            }

        }

    }

    /**
     * Only the types "city" and "search", compared case-insensitively, set any fields; any other
     * type leaves type, description and widgetActions null, as does a caught JSONException.
     */
    public static class MeteoWidget {

        public String type, description;
        public MeteoWidgetAction widgetActions;

        public MeteoWidget(JSONObject widgetJsonObject) {

            try {

                String type = widgetJsonObject.getString("type");

                if (type.equalsIgnoreCase("city")) {
                    this.type = "city";
                    // City widgets require "description" and "actions", while search widgets
                    // require only "actions".
                    this.description = widgetJsonObject.getString("description");
                    this.widgetActions = new MeteoWidgetAction(widgetJsonObject.getJSONObject("actions"));
                }

                if (type.equalsIgnoreCase("search")) {
                    this.type = "search";
                    this.widgetActions = new MeteoWidgetAction(widgetJsonObject.getJSONObject("actions"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Parses a city overview reply into an id, a description, current observations and a forecast
     * list. On JSONException the remaining fields stay null, and forecasts is assigned only after
     * every entry parses.
     */
    public static class MeteoWidgetOverview {

        public String geonameId, description;
        public MeteoWidgetOverviewObservations observations;
        public List<MeteoWidgetOverviewForecasts> forecasts;

        public MeteoWidgetOverview(JSONObject jsonObjectOverview) {

            try {
                this.geonameId = jsonObjectOverview.getString("geonameId");
                this.description = jsonObjectOverview.getString("description");
                this.observations = new MeteoWidgetOverviewObservations(jsonObjectOverview.getJSONObject("observations"));

                ArrayList<MeteoWidgetOverviewForecasts> forecasts = new ArrayList<MeteoWidgetOverviewForecasts>();

                // An absent "forecasts" key throws at the first length() check and leaves
                // forecasts null.
                for (int i = 0; i < jsonObjectOverview.getJSONArray("forecasts").length(); i++) {
                    forecasts.add(new MeteoWidgetOverviewForecasts(jsonObjectOverview.getJSONArray("forecasts").getJSONObject(i)));
                }

                this.forecasts = forecasts;


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        public class MeteoWidgetOverviewForecasts {

            public String displayDate, atmosphere, atmosphereBig, temp, tempMin, tempMax;
            public boolean daytime;

            /**
             * temp, tempMin and tempMax are optional and stay null when absent; daytime defaults
             * to false through optBoolean.
             */
            public MeteoWidgetOverviewForecasts(JSONObject jsonObjectForecast) throws JSONException {

                this.displayDate = jsonObjectForecast.getString("displayDate");
                this.atmosphere = jsonObjectForecast.getString("atmosphere");
                this.atmosphereBig = jsonObjectForecast.getString("atmosphereBig");
                this.daytime = jsonObjectForecast.optBoolean("daytime");

                if (jsonObjectForecast.has("temp")) {
                    this.temp = jsonObjectForecast.getString("temp");
                }

                if (jsonObjectForecast.has("tempMin")) {
                    this.tempMin = jsonObjectForecast.getString("tempMin");
                }

                if (jsonObjectForecast.has("tempMax")) {
                    this.tempMax = jsonObjectForecast.getString("tempMax");
                }

            }


        }

        public class MeteoWidgetOverviewObservations {


            public String atmosphere, atmosphereBig, temp;
            public boolean daytime;

            /**
             * Unlike the forecast entries, "temp" is required here, so an observation without it
             * throws and leaves observations null.
             */
            public MeteoWidgetOverviewObservations(JSONObject jsonObjectObservations) throws JSONException {

                this.atmosphere = jsonObjectObservations.getString("atmosphere");
                this.atmosphereBig = jsonObjectObservations.getString("atmosphereBig");
                this.daytime = jsonObjectObservations.optBoolean("daytime");
                this.temp = jsonObjectObservations.getString("temp");

            }


        }
    }

    public static class MeteoWidgetAction {

        public String overview, details, relocate, remove, search;

        /**
         * An "overview" key requires "details" and "relocate" as well, which throw if missing,
         * while "remove" stays optional. A "search" key is checked separately, so one object can
         * carry both groups.
         */
        public MeteoWidgetAction(JSONObject jsonObjectWidgetAction) throws JSONException {

            if (jsonObjectWidgetAction.has("overview")) {
                this.overview = jsonObjectWidgetAction.getString("overview");
                this.details = jsonObjectWidgetAction.getString("details");
                this.relocate = jsonObjectWidgetAction.getString("relocate");

                if (jsonObjectWidgetAction.has("remove")) {
                    this.remove = jsonObjectWidgetAction.getString("remove");
                }
            }

            if (jsonObjectWidgetAction.has("search")) {
                this.search = jsonObjectWidgetAction.getString("search");
                // Writes the static SEARCH_BASE that MeteoSearch.searchCity appends to HOST; each
                // search action parsed afterwards overwrites it.
                MeteoService.SEARCH_BASE = this.search;
            }

        }

    }

}
