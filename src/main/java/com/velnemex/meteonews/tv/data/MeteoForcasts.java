/*
 * Turns a JSON forecast-list reply into plain field objects. The constructor maps one forecast
 * entry, and the static helpers pull the "forecasts" array, the list date and the description out
 * of the enclosing object. The helpers catch JSONException and fall back to partial lists or empty
 * strings, so callers never receive a parsing exception.
 */
package com.velnemex.meteonews.tv.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeteoForcasts {

    public Boolean workday;
    public String displayDate, tempMin, temp, tempMax, atmosphere, atmosphereBig, href, windRose, windDir, windForce;
    public Boolean daytime;

    /**
     * Keys read with getString or getBoolean are required and throw JSONException when absent;
     * keys guarded by has() leave their field null instead.
     */
    public MeteoForcasts(JSONObject forcastJsonObject) throws JSONException {

        this.displayDate = forcastJsonObject.getString("displayDate");

        if (forcastJsonObject.has("workday")) {
            this.workday = forcastJsonObject.getBoolean("workday");
        }

        this.atmosphere = forcastJsonObject.getString("atmosphere");
        this.atmosphereBig = forcastJsonObject.getString("atmosphereBig");
        // daytime is required here, unlike the temperatures, so a forecast without it makes the
        // whole constructor throw.
        this.daytime = forcastJsonObject.getBoolean("daytime");

        if (forcastJsonObject.has("temp")) {
            this.temp = forcastJsonObject.getString("temp");
        }

        if (forcastJsonObject.has("tempMin")) {
            this.tempMin = forcastJsonObject.getString("tempMin");
        }

        if (forcastJsonObject.has("tempMax")) {
            this.tempMax = forcastJsonObject.getString("tempMax");
        }

        this.windRose = forcastJsonObject.getString("windRose");
        this.windDir = forcastJsonObject.getString("windDir");
        this.windForce = forcastJsonObject.getString("windForce");

        if (forcastJsonObject.has("href")) {
            this.href = forcastJsonObject.getString("href");
        }


    }

    public static List<MeteoForcasts> getMeteoForcastList(JSONObject forcastListJsonObject) {

        List<MeteoForcasts> meteoForcastList = new ArrayList<>();

        try {

            JSONArray jsonObjectForcastList = forcastListJsonObject.getJSONArray("forecasts");

            // If entry i fails to parse, the exception leaves the loop and the list keeps only
            // entries 0 to i-1; a missing "forecasts" key yields an empty list.
            for (int i = 0; i < jsonObjectForcastList.length(); i++) {
                JSONObject jsonObjectForcast = jsonObjectForcastList.getJSONObject(i);
                meteoForcastList.add(new MeteoForcasts(jsonObjectForcast));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return meteoForcastList;

    }

    /**
     * Returns "" rather than null when "displayDate" is missing; the description helper below
     * follows the same rule.
     */
    public static String getMeteoForcastListDate(JSONObject forcastListJsonObject) {

        String displayDate = "";

        try {

            displayDate = forcastListJsonObject.getString("displayDate");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return displayDate;

    }

    public static String getMeteoForcastListDescription(JSONObject forcastListJsonObject) {

        String description = "";

        try {

            description = forcastListJsonObject.getString("description");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return description;

    }
}
