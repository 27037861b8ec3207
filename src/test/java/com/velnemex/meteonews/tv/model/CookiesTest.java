package com.velnemex.meteonews.tv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.util.CookieHelper;
import com.velnemex.meteonews.tv.util.PrefsHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;

public class CookiesTest extends ServerTest {

    @Test
    public void theSessionCookieIsKeptAndSentBackSoTheServerKeepsTheUsersCities() {
        // The first launch has no stored cookie, so the reply must set exactly one session cookie
        // for the server's host and the root path.
        launch();
        List<Cookie> cookies = PrefsHelper.getInstance().getCookieList();
        assertEquals(1, cookies.size());
        assertEquals("session", cookies.get(0).getName());
        assertEquals("127.0.0.1", cookies.get(0).getDomain());
        assertEquals("/", cookies.get(0).getPath());

        boolean[] done = new boolean[1];
        // This request goes out under the stored session, and its callback arrives on the main
        // looper, which only idleUntil runs.
        MeteoService.relocateCity("/api/v2/cities/2661552/relocate", new MeteoService.Callbacks() {
            @Override
            public void onSuccess(JSONObject result) {
                done[0] = true;
            }

            @Override
            public void onFailure(VolleyError error) {
            }
        });
        idleUntil(() -> done[0]);
        // The second launch sends the stored cookie. The server therefore returns the city list it
        // changed for that session, and the stored session value stays the same.
        launch();
        assertEquals("Bern", MeteoApplication.getMeteoService().widgetlist.get(0).description);
        assertEquals(cookies.get(0).getValue(), PrefsHelper.getInstance().getCookieList().get(0).getValue());
    }

    @Test
    public void aSetCookieValueIsParsedWithItsAttributes() {
        // The value keeps everything after the first equals sign, attribute names match in any
        // case, and HttpOnly is skipped.
        BasicClientCookie cookie = CookieHelper.getInstance().parseRawCookie(
                "id=a1=b2; Path=/api; domain=example.org; Version=1; Expires=Wed, 09 Jun 2021 10:18:14 GMT; HttpOnly");
        assertEquals("id", cookie.getName());
        assertEquals("a1=b2", cookie.getValue());
        assertEquals("/api", cookie.getPath());
        assertEquals("example.org", cookie.getDomain());
        assertEquals(1, cookie.getVersion());
        // The expected value is the Expires date in epoch milliseconds. That date has passed, so
        // the cookie counts as expired now.
        assertEquals(1623233894000L, cookie.getExpiryDate().getTime());
        assertTrue(cookie.isExpired(new Date()));
    }

    @Test
    public void everySetCookieOfAReplyIsStoredEvenWithABadBodyAndABadCookieSkippedAndTheyGoBackInOneHeader() throws Exception {
        // No listeners are given, as parseNetworkResponse is called directly with a hand-built
        // response.
        MeteoJsonObjectRequest request = new MeteoJsonObjectRequest(Request.Method.GET, base, null, null, null);
        // The body is not JSON, so the response fails, yet both valid Set-Cookie headers are
        // stored. The one with no name=value pair is skipped, and the Content-Type header is
        // ignored.
        Response<JSONObject> response = request.parseNetworkResponse(new NetworkResponse(200, "not json".getBytes(StandardCharsets.UTF_8), false, 0,
                Arrays.asList(new Header("Set-Cookie", "a=1; Path=/"), new Header("Set-Cookie", "broken"),
                        new Header("Content-Type", "text/plain"), new Header("Set-Cookie", "b=2; Path=/; Domain=h"))));
        assertFalse(response.isSuccess());
        // The stored cookies go back in storage order, joined into a single Cookie header.
        assertEquals("a=1;Version=0;Path=/;Expires=/;b=2;Version=0;Path=/;Expires=/;", request.getHeaders().get("Cookie"));

        // a cookie of the same name, in any case, takes the old one's place; an empty value drops it
        PrefsHelper.getInstance().addCookie(CookieHelper.getInstance().parseRawCookie("A=3; Path=/; Domain=h"));
        // A replaces a in the first position, so the header keeps its order.
        assertEquals("A=3;Version=0;Path=/;Expires=/;b=2;Version=0;Path=/;Expires=/;", request.getHeaders().get("Cookie"));
        PrefsHelper.getInstance().addCookie(CookieHelper.getInstance().parseRawCookie("b=; Path=/; Domain=h"));
        assertEquals(1, PrefsHelper.getInstance().getCookieList().size());

        PrefsHelper.getInstance().saveCookieList(Arrays.asList());
        // With no cookies stored, the Cookie header is left out, not sent empty.
        assertNull(request.getHeaders().get("Cookie"));
    }
}
