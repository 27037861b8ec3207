/*
 * Stand-in for Google's Analytics v3 hit builder (see GoogleAnalytics): it keeps the fields set on
 * a hit, which nothing sends.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new HashMap<>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String name, String value) {
        fields.put(name, value);
        return this;
    }
}
