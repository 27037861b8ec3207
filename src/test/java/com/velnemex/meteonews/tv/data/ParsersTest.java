/*
 * Feeds hand-written JSON to the reply parsers and checks which keys each one needs. When a
 * required key is missing, the fields parsed before it stay set and the later ones stay null.
 * Optional keys fall back to an empty string, false or null. The JSON uses the lenient org.json
 * syntax, with unquoted keys and single quotes.
 */
package com.velnemex.meteonews.tv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnemex.meteonews.tv.widget.overview.City;
import com.velnemex.meteonews.tv.widget.overview.Overview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The required and optional keys of the server's replies, as each parser reads them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * A home reply without its closing brace, so each test can append keys such as ads before
     * closing it. Its second widget has no type, and its third spells its type with a capital
     * letter.
     */
    private static final String HOME = "{lang: 'fr', description: 'Zürich', displayDate: 'jeudi', weekDay: 'jeudi', day: '17', month: 'décembre',"
            + " atmosphere: '2', atmosphereBig: '2', playlist: [{title: 't', src: 's'}],"
            + " widgets: [{type: 'city', description: 'Zürich', actions: {overview: 'o', details: 'd', relocate: 'r'}},"
            + " {type: 'webcam'}, {type: 'Search', actions: {search: '/find/'}}]";

    @Test
    public void servicesKeepWhatParsedBeforeAMissingRequiredKeyAndDefaultTheOptionalOnes() throws JSONException {
        // motd, temp, daytime and ads are all absent, yet the parse goes through: the asserts
        // expect an empty string, an empty string, false and null for them.
        MeteoService services = new MeteoService(new JSONObject(HOME + "}"));
        assertEquals("", services.motd);
        assertEquals("", services.temp);
        assertFalse(services.daytime);
        assertNull(services.ads);
        assertEquals("city", services.widgetlist.get(0).type);
        // An action the widget does not send, here remove, is left null.
        assertNull(services.widgetlist.get(0).widgetActions.remove);
        // A widget without a type is still kept in the list, with a null type.
        assertNull(services.widgetlist.get(1).type);
        // The type Search is stored lowercased.
        assertEquals("search", services.widgetlist.get(2).type);
        // The search action is stored in the static SEARCH_BASE, so parsing a home reply changes
        // state that every MeteoService shares.
        assertEquals("/find/", MeteoService.SEARCH_BASE);

        // An ads object with an empty companion keeps vast and leaves prerollDelay and the
        // companion image null.
        MeteoService ads = new MeteoService(new JSONObject(HOME + ", ads: {vast: 'v', companion: {}}}"));
        assertEquals("v", ads.ads.vast);
        assertNull(ads.ads.prerollDelay);
        assertNull(ads.ads.companion_res_300x250);

        // Dropping atmosphere removes a required key. description, read before it, survives, while
        // playlist and widgetlist stay null.
        MeteoService broken = new MeteoService(new JSONObject(HOME.replace("atmosphere: '2',", "") + "}"));
        assertEquals("Zürich", broken.description);
        assertNull(broken.playlist);
        assertNull(broken.widgetlist);
    }

    @Test
    public void forecastsNeedTheirWindAndAListKeepsTheDaysBeforeABadOne() throws JSONException {
        String day = "{displayDate: 'jeu.', atmosphere: '1', atmosphereBig: '1', daytime: true, tempMin: '1', tempMax: '5', windRose: 'NE', windDir: '45', windForce: '10'}";
        // The third entry has only a date, so the list stops there: the two days before it are
        // kept and the valid fourth one is dropped.
        List<MeteoForcasts> days = MeteoForcasts.getMeteoForcastList(new JSONObject("{forecasts: [" + day + ", " + day + ", {displayDate: 'x'}, " + day + "]}"));
        assertEquals(2, days.size());
        // workday and temp are optional in a day and stay null.
        assertNull(days.get(0).workday);
        assertNull(days.get(0).temp);
        assertEquals("5", days.get(0).tempMax);
        // A reply with no forecasts gives an empty list and an empty date string instead of an
        // error.
        assertTrue(MeteoForcasts.getMeteoForcastList(new JSONObject("{}")).isEmpty());
        assertEquals("", MeteoForcasts.getMeteoForcastListDate(new JSONObject("{}")));
    }

    @Test
    public void aSearchResultNeedsEveryKeyOfEveryCity() throws JSONException {
        String city = "{href: '/api/v2/cities/42/details.json', name: 'Bern', regionCode: 'BE', description: '(BE)', actions: {add: 'a', relocate: 'r'}}";
        // A city with every key, actions included, parses in full.
        MeteoSearch.MeteoSearchResult result = new MeteoSearch.MeteoSearchResult(new JSONObject("{query: 'b', total: 1, cities: [" + city + "]}"));
        assertEquals("a", result.cities.get(0).actions.add);
        // One city without regionCode leaves the whole cities list null, while total, read before
        // it, is kept as the string "2".
        MeteoSearch.MeteoSearchResult broken = new MeteoSearch.MeteoSearchResult(
                new JSONObject("{query: 'b', total: 2, cities: [" + city + ", " + city.replace("regionCode: 'BE',", "") + "]}"));
        assertEquals("2", broken.total);
        assertNull(broken.cities);
    }

    @Test
    public void theWidgetsReadTheirCityAndOverviewLeniently() throws JSONException {
        City city = new City(new JSONObject("{href: '/api/v2/cities/42/details.json', name: 'Bern'}"));
        // The id 42 is taken from an href that ends in details.json, and a missing description
        // stays null.
        assertEquals("42", city.m_geonameId);
        assertNull(city.m_description);
        // With an overview href the id stays null, but the name is still read.
        City noId = new City(new JSONObject("{href: '/api/v2/cities/42/overview.json', name: 'Bern'}"));
        assertNull(noId.m_geonameId);
        assertEquals("Bern", noId.m_name);

        // With no observations, m_temp stays null and the big atmosphere is 0.
        Overview overview = new Overview(new JSONObject("{description: 'Bern', forecasts: [{temp: '5', atmosphere: '3'}, {tempMin: '1', tempMax: '7'}, {tempMax: '7'}]}"));
        assertNull(overview.m_temp);
        assertEquals(0, overview.m_atmosphereBig);
        // A forecast with only temp uses that value as both its minimum and its maximum. The
        // atmosphere is read as an int.
        assertEquals("5", overview.m_forecasts.get(0).m_minTemp);
        assertEquals("5", overview.m_forecasts.get(0).m_maxTemp);
        assertEquals(3, overview.m_forecasts.get(0).m_atmosphere);
        assertEquals("1", overview.m_forecasts.get(1).m_minTemp);
        // A forecast with tempMax but no tempMin or temp leaves its maximum null as well.
        assertNull(overview.m_forecasts.get(2).m_maxTemp);
    }
}
