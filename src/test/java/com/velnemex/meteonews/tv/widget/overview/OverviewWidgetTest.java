/*
 * Tests the overview home-screen widget through Robolectric's shadow widget host. The configure
 * helper adds a widget and runs its configure activity with one of two choices: 0 picks the home
 * location, while 1 searches "lug" and picks the single result. The awaitDrawn helper then idles
 * until the widget's progress bar is gone. The tests compare the drawn views with the overview
 * JSON fetched from the same server. They also check that a refresh reads changed data again, that
 * a tap opens the app, and that an unreachable base URL gives the error state.
 */
package com.velnemex.meteonews.tv.widget.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.ui.SplashActivity;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

public class OverviewWidgetTest extends ServerTest {

    /**
     * The shadow of the application's AppWidgetManager, taken afresh before each test, which
     * creates widgets and gives their drawn views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void host() {
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Adds a widget and runs its configure activity as the host does; returns its id. */
    private int configure(int choice) {
        // The id comes from the shadow host, and the configure activity needs it in its intent
        // just as a launcher would pass it.
        int id = widgets.createWidget(OverviewWidgetProvider.class, R.layout.widget_overview);
        Activity configure = Robolectric.buildActivity(OverviewConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The first dialog lists where the city comes from. The choice is that list's item index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // Choice 1 is a search: a text prompt, then a list of matches.
        if (choice == 1) {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.editText)).setText("lug");
            // The server matches names without case or accents as substrings, so "lug" finds
            // Lugano.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The result list is filled asynchronously, so the test waits until it exists with
            // exactly the one expected match.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 1);
            // Once the results show, no progress dialog may still be showing.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        // The host keeps a configured widget only when the activity finishes with RESULT_OK.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    private View awaitDrawn(int id) {
        // The progress bar disappears both after a successful draw and after an error, so this
        // wait serves both cases.
        idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return widgets.getViewFor(id);
    }

    @Test
    public void myLocationDrawsTheHomeCityWithEachDayItsOwnIcon() throws Exception {
        View view = awaitDrawn(configure(0));
        // "auto" stands for the session's home city, the first of its list. A new session takes
        // that list from the data file, just as the widget's own session does.
        JSONObject overview = get("/api/v2/cities/auto/overview.json");
        assertEquals("Zürich", text(view, R.id.textBigLocation));
        assertEquals(overview.getJSONObject("observations").getString("temp"), text(view, R.id.textBigTemp));
        // The icon name joins a day or night prefix to the atmosphere. For example, daytime false
        // with atmosphere value X gives big_night_X.
        assertEquals(res("drawable", (overview.getJSONObject("observations").getBoolean("daytime") ? "big_day_" : "big_night_")
                + overview.getJSONObject("observations").getString("atmosphereBig")), icon(view.findViewById(R.id.imageBig)));
        JSONArray forecasts = overview.getJSONArray("forecasts");
        // The five forecasts are three 3-hour slots followed by two whole days. They map to
        // textDay1 to textDay5 and the matching image views.
        for (int i = 0; i < 5; i++) {
            JSONObject forecast = forecasts.getJSONObject(i);
            assertEquals(forecast.getString("displayDate"), text(view, res("id", "textDay" + (i + 1))));
            assertEquals(res("drawable", (forecast.getBoolean("daytime") ? "mini_day_" : "mini_night_") + forecast.getString("atmosphere")),
                    icon(view.findViewById(res("id", "imageDay" + (i + 1)))));
            // The day entries carry tempMax, but the hour slots carry only temp, so optString
            // falls back to temp for the first three.
            assertEquals(forecast.optString("tempMax", forecast.optString("temp")), text(view, res("id", "textTempMaxDay" + (i + 1))));
        }
        assertEquals(View.GONE, view.findViewById(R.id.textError).getVisibility());
    }

    @Test
    public void aSearchedCityIsDrawnAndTheRefreshButtonLoadsItAgain() throws Exception {
        int id = configure(1);
        assertEquals("Lugano", text(awaitDrawn(id), R.id.textBigLocation));

        // Renames the city the search picked. The server reads its data on every request, so the
        // next load sees the new name.
        server.data.getJSONArray("cities").getJSONObject(5).put("name", "Lugano-Paradiso");
        // Delivers the refresh action straight to the provider, as the refresh button's broadcast
        // would.
        new OverviewWidgetProvider().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), OverviewWidgetProvider.class).setAction(OverviewWidgetProvider.ACTION_WIDGET_UPDATE));
        // The new name can only appear if the widget fetches again rather than keeping the first
        // reply.
        idleUntil(() -> text(widgets.getViewFor(id), R.id.textBigLocation).equals("Lugano-Paradiso"));
    }

    @Test
    public void aTapOpensTheApp() {
        // The action alone, without a component, is enough for the provider to open the app.
        new OverviewWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), new Intent(OverviewWidgetProvider.ACTION_WIDGET_OPEN_APP));
        // The provider starts the activity from the application context, so it is looked up on the
        // application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsTheErrorState() throws Exception {
        // Set before configuring, so the very first load fails.
        MeteonewsGlobal.URL_BASE = deadUrl();
        View view = awaitDrawn(configure(0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.textError).getVisibility());
        // The error state shows no city name and offers the refresh button to try again.
        assertEquals("", text(view, R.id.textBigLocation));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonRefresh).getVisibility());
    }
}
