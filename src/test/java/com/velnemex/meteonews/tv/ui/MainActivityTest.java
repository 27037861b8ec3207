package com.velnemex.meteonews.tv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.data.MeteoService;

import java.time.Duration;
import java.util.List;

import fr.velnemex.adcontroler.VastView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ServerTest {

    /**
     * The activity under test. start() sets it, or a test sets it directly, and the helpers below
     * read it.
     */
    private MainActivity main;

    private MainActivity start() {
        return main = startMain().get();
    }

    /**
     * Finds a view whose id name is built at run time, such as playListButton3.
     */
    private View view(String name) {
        return main.findViewById(res("id", name));
    }

    private LinearLayout widgets() {
        return main.findViewById(R.id.widgetListLinearLayout);
    }

    /**
     * The URI last set on the player, as Robolectric records it; no video is actually decoded.
     */
    private String playing() {
        return shadowOf((VideoView) main.findViewById(R.id.videoView)).getVideoURIString();
    }

    /**
     * Robolectric plays nothing, so the end of a video is signalled by calling the player's
     * completion listener by hand.
     */
    private void completeVideo() {
        shadowOf((VideoView) main.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
    }

    /**
     * The source of a playlist entry, taken from the services parsed at launch.
     */
    private String video(int index) {
        return MeteoApplication.getMeteoService().playlist.get(index).src;
    }

    @Test
    public void homeShowsTheHomeCityWeatherAndTheCompanionAd() {
        start();
        MeteoService services = MeteoApplication.getMeteoService();
        assertEquals(services.temp, text(main.getWindow().getDecorView(), R.id.temp));
        assertEquals(services.displayDate, text(main.getWindow().getDecorView(), R.id.displayDate));
        // The drawable name joins day or night with the atmosphere code: a daytime atmosphere 2
        // gives big_day_2.
        assertEquals(res("drawable", "big_" + (services.daytime ? "day_" : "night_") + services.atmosphere), icon(main.findViewById(R.id.atmosphereBig)));
        // the companion ad comes through Volley's ImageLoader
        NetworkImageView ad = main.findViewById(R.id.advNetworkImageView);
        // The ad image loads asynchronously. The test waits for a bitmap 300 pixels wide, then
        // checks that the loader's cache holds it under the view's size and scale type.
        idleUntil(() -> ad.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth() == 300);
        assertTrue(MeteoApplication.getVolleyImageLoader().isCached(services.ads.companion_res_300x250, ad.getWidth(), ad.getHeight(), ad.getScaleType()));
    }

    @Test
    public void withoutACompanionAdTheSidekickShows() throws Exception {
        // Without a companion, the ad view shows the sidekick drawable.
        server.data.getJSONObject("ads").remove("companion");
        start();
        assertEquals(R.drawable.sidekick, icon(main.findViewById(R.id.advNetworkImageView)));
    }

    @Test
    public void playlistPagesFiveTitlesAndPlaysTheClickedOne() {
        start();
        List<MeteoService.Playlist> playlist = MeteoApplication.getMeteoService().playlist;
        // The first page shows entries 0 to 4 in slots 0 to 4, and the up arrow is hidden there.
        for (int i = 0; i < 5; i++) {
            assertEquals(playlist.get(i).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle" + i)));
        }
        assertEquals(View.INVISIBLE, main.findViewById(R.id.playList_arrow_top).getVisibility());

        // The playlist here has seven entries. Page two puts entries 5 and 6 in slots 0 and 1,
        // hides slot 2 and the down arrow, and shows the up arrow.
        main.findViewById(R.id.playList_arrow_down).performClick();
        assertEquals(playlist.get(5).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle0")));
        assertEquals(playlist.get(6).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle1")));
        assertEquals(View.INVISIBLE, view("playListButton2").getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.playList_arrow_down).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playList_arrow_top).getVisibility());

        // Slot 1 on page two is entry 5 + 1 = 6, and its play icon marks it as playing.
        view("playListButton1").performClick();
        assertEquals(video(6), playing());
        assertEquals(View.VISIBLE, view("playList_icn_play1").getVisibility());

        main.findViewById(R.id.playList_arrow_top).performClick();
        assertEquals(playlist.get(0).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle0")));
    }

    @Test
    public void aFinishedVideoMovesOnToTheNextPageAndTheLastWrapsToTheFirst() throws Exception {
        // With no VAST ad configured, the completions below are not interrupted by the pre-roll
        // that the pre-roll test shows.
        server.data.getJSONObject("ads").remove("vast");
        start();
        view("playListButton4").performClick();
        assertEquals(video(4), playing());

        // Entry 5 lives on page two, so the list turns to that page. After entry 6 the playlist
        // wraps to entry 0 and back to page one.
        completeVideo();
        assertEquals(video(5), playing());
        assertEquals(MeteoApplication.getMeteoService().playlist.get(5).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle0")));
        completeVideo();
        assertEquals(video(6), playing());
        completeVideo();
        assertEquals(video(0), playing());
        assertEquals(MeteoApplication.getMeteoService().playlist.get(0).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle0")));

        // browsed to another page, the next video still follows the playing one
        main.findViewById(R.id.playList_arrow_down).performClick();
        // The page then goes back to the one holding the new entry, page one.
        completeVideo();
        assertEquals(video(1), playing());
        assertEquals(MeteoApplication.getMeteoService().playlist.get(0).title, text(main.getWindow().getDecorView(), res("id", "playListButtonTitle0")));
    }

    @Test
    public void thePlayerTogglesFullScreenBackLeavesItAndMediaKeysPlayAndPause() {
        start();
        View container = main.findViewById(R.id.videoContainer);
        // A click grows the player to the screen width. Back then shrinks it to player_width
        // without finishing the activity.
        container.performClick();
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, container.getLayoutParams().width);
        main.onBackPressed();
        assertEquals((int) main.getResources().getDimension(R.dimen.player_width), container.getLayoutParams().width);
        assertFalse(main.isFinishing());

        view("playListButton0").performClick();
        VideoView video = main.findViewById(R.id.videoView);
        assertTrue(video.isPlaying());
        // MEDIA_PAUSE pauses the video, and PLAY_PAUSE toggles it back to playing.
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(video.isPlaying());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(video.isPlaying());
    }

    @Test
    public void aPreRollPlaysByDelayAndPeriodBeforeTheNextVideo() {
        // prerollDelay 2, prerollPeriod 3: the third finished video is followed by an ad
        start();
        // Moving the clock 1.5 s lets the VAST ad load, while the first entry is already playing
        // without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        VastView vast = main.findViewById(R.id.vastView);
        assertTrue(vast.isLoaded);
        assertEquals(video(0), playing());
        // After two completions the player is on entry 2 and the ad has not played yet.
        completeVideo();
        completeVideo();
        assertEquals(video(2), playing());
        assertFalse(vast.isPlaying);

        completeVideo();
        // The ad plays over the hidden player, which keeps entry 2 loaded until the ad ends.
        assertTrue(vast.isPlaying);
        assertEquals(View.VISIBLE, vast.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.videoView).getVisibility());
        assertEquals(video(2), playing());
        // Running the looper lets the ad end. The player shows again and moves on to entry 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vast.isPlaying);
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoView).getVisibility());
        assertEquals(video(3), playing());
    }

    @Test
    public void eachCityWidgetShowsItsOverview() throws Exception {
        start();
        // Three city widgets come first and the search widget is last. Child 1 is Genève.
        assertEquals(4, widgets().getChildCount());
        View city = widgets().getChildAt(1);
        // The expected values come from a fresh GET of the same overview, made without the app's
        // session.
        JSONObject overview = get("/api/v2/cities/2660646/overview.json");
        assertEquals("Genève", text(city, R.id.textCiyName));
        assertEquals(overview.getJSONObject("observations").getString("temp"), text(city, R.id.textCityTemp));
        JSONArray forecasts = overview.getJSONArray("forecasts");
        // Each of the five slots shows the forecast's date and an icon named mini_, then day_ or
        // night_, then the atmosphere code.
        for (int i = 0; i < 5; i++) {
            JSONObject forecast = forecasts.getJSONObject(i);
            assertEquals(forecast.getString("displayDate"), text(city, res("id", "textCityTime" + i)));
            assertEquals(res("drawable", "mini_" + (forecast.getBoolean("daytime") ? "day_" : "night_") + forecast.getString("atmosphere")),
                    icon(city.findViewById(res("id", "imageCityF" + i))));
        }
        // Slot 2 is checked against the forecast's single temp, and slot 4 against its tempMax.
        assertEquals(forecasts.getJSONObject(2).getString("temp"), text(city, res("id", "textCityTemp2")));
        assertEquals(forecasts.getJSONObject(4).getString("tempMax"), text(city, res("id", "textCityTempMax4")));
        assertEquals("search", widgets().getChildAt(3).getTag(R.id.widgetType));
    }

    @Test
    public void aFailedCityShowsTheErrorViewAndAClickLoadsItAgainInItsPlace() throws Exception {
        // The launch runs against the live server. HOST then points at a port where nothing
        // answers, so the city requests MainActivity makes fail.
        android.content.Intent intent = launch();
        MeteoService.HOST = deadUrl();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitWidgets(main);
        assertEquals(4, widgets().getChildCount());
        View error = widgets().getChildAt(1);
        // The failed widget is replaced by its error view, which has no content view, yet the
        // count stays four.
        assertNull(error.findViewById(R.id.widgetContent));

        MeteoService.HOST = base;
        // With HOST restored, a click on the error view reloads that city in the same position,
        // still before the search widget.
        error.performClick();
        awaitWidgets(main);
        assertEquals(4, widgets().getChildCount());
        assertEquals("Genève", text(widgets().getChildAt(1), R.id.textCiyName));
        assertEquals("search", widgets().getChildAt(3).getTag(R.id.widgetType));
    }

    @Test
    public void aCityShowsItsTenDaysThenADayItsSevenHoursAndBackStepsOut() throws Exception {
        start();
        // The list button opens the city's ten-day forecast, and the wait is for the last of its
        // ten slots to fill.
        widgets().getChildAt(1).findViewById(R.id.widgetListButton).performClick();
        idleUntil(() -> view("forecast_days_9").findViewById(R.id.forcastContent).getVisibility() == View.VISIBLE);
        assertEquals("Genève", text(main.getWindow().getDecorView(), R.id.cityDesc));
        assertEquals(View.VISIBLE, main.findViewById(R.id.citySetting).getVisibility());
        JSONArray days = get("/api/v2/cities/2660646/details.json").getJSONArray("forecasts");
        for (int i = 0; i < 10; i++) {
            View slot = view("forecast_days_" + i);
            JSONObject day = days.getJSONObject(i);
            assertEquals(day.getString("displayDate"), text(slot, R.id.forcastDate));
            assertEquals(day.getString("tempMin"), text(slot, R.id.forcastTempMin));
            assertEquals(day.getString("tempMax"), text(slot, R.id.forcastTempMax));
            assertEquals(day.getString("windForce"), text(slot, R.id.forcastWindForce));
            // In all ten slots the daily icon comes from the big_day_ set, and the wind arrow is
            // named from the lowercased wind rose.
            assertEquals(res("drawable", "big_day_" + day.getString("atmosphere")), icon(slot.findViewById(R.id.forcastAtmosphere)));
            assertEquals(res("drawable", "wind_dir_" + day.getString("windRose").toLowerCase()), icon(slot.findViewById(R.id.forcastWindDir)));
            // The weekend mark shows only on days the server does not flag as workdays.
            assertEquals(day.getBoolean("workday") ? View.INVISIBLE : View.VISIBLE, slot.findViewById(R.id.forcastWeekend).getVisibility());
        }

        // A day's button loads that day's seven hours from the href the details reply gives the
        // day, and the title adds the day's date to the city name.
        view("forecast_days_2").findViewById(R.id.forcastButton).performClick();
        idleUntil(() -> view("forecast_hours_6").findViewById(R.id.forcastContent).getVisibility() == View.VISIBLE);
        JSONObject day = get(days.getJSONObject(2).getString("href"));
        assertEquals("Genève - " + day.getString("displayDate"), text(main.getWindow().getDecorView(), R.id.cityDesc));
        JSONArray hours = day.getJSONArray("forecasts");
        for (int i = 0; i < 7; i++) {
            View slot = view("forecast_hours_" + i);
            assertEquals(hours.getJSONObject(i).getString("displayDate"), text(slot, R.id.forcastHours));
            assertEquals(hours.getJSONObject(i).getString("temp"), text(slot, R.id.forcastTemp));
        }

        // Back steps out one level at a time: hours to days, then days to the widget list. Only
        // the third back finishes the activity.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.forcastDaysHorizontalScrollView).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.forcastHoursHorizontalScrollView).getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.widgetList).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.forcastWidgetList).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Types a name into the search widget's prompt and confirms it. It then waits until the
     * progress dialog has given way to the next dialog, and returns that dialog: a result list or
     * a message.
     */
    private AlertDialog search(String name) {
        widgets().getChildAt(widgets().getChildCount() - 1).findViewById(R.id.widgetListButton).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchListsTheMatchingCitiesAndAddsThePickedOneBeforeTheSearchWidget() {
        start();
        AlertDialog results = search("bern");
        assertEquals("Bern (BE)", results.getListView().getAdapter().getItem(0));
        assertEquals(1, results.getListView().getAdapter().getCount());

        // Picking the result adds a fifth widget at index 3, before the search widget, which stays
        // last.
        shadowOf(results).clickOnItem(0);
        idleUntil(() -> widgets().getChildCount() == 5);
        awaitWidgets(main);
        assertEquals("Bern", text(widgets().getChildAt(3), R.id.textCiyName));
        assertEquals(3, widgets().getChildAt(3).getTag(R.id.widgetIndex));
        assertEquals("search", widgets().getChildAt(4).getTag(R.id.widgetType));
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        start();
        // A query with no match gives a message dialog with no_result instead of a list.
        AlertDialog dialog = search("xyz");
        assertEquals(main.getString(R.string.no_result), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Long-clicks a widget's list button and picks an item of the settings dialog. As the tests
     * below use it, 0 removes the city and 1 relocates it.
     */
    private void settings(int index, int choice) {
        widgets().getChildAt(index).findViewById(R.id.widgetListButton).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void removingCitiesRemovesThoseChosenAndRenumbersTheOthers() throws Exception {
        // Four session cities give five widgets. The first one opens no settings dialog on a long
        // click.
        server.data.put("session", new JSONArray("['2657896', '2660646', '2661604', '2661552']"));
        start();
        widgets().getChildAt(0).findViewById(R.id.widgetListButton).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Removing child 1 moves Basel up from slot 2 and renumbers its widgetIndex to 1.
        settings(1, 0);
        idleUntil(() -> widgets().getChildCount() == 4);
        assertEquals("Basel", text(widgets().getChildAt(1), R.id.textCiyName));
        assertEquals(1, widgets().getChildAt(1).getTag(R.id.widgetIndex));
        // Removing child 2 then drops the city after Basel and leaves Basel in slot 1.
        settings(2, 0);
        idleUntil(() -> widgets().getChildCount() == 3);
        assertEquals("Basel", text(widgets().getChildAt(1), R.id.textCiyName));

        // the server removed the same cities
        launch();
        // The relaunch reads the list back from the server: three cities, Zürich first.
        List<MeteoService.MeteoWidget> cities = MeteoApplication.getMeteoService().widgetlist;
        assertEquals(3, cities.size());
        assertEquals("Zürich", cities.get(0).description);
        assertEquals("Basel", cities.get(1).description);
    }

    @Test
    public void relocatingRebuildsTheScreenWithThatCityFirst() {
        start();
        // Relocating the city in slot 2 rebuilds the list with Basel first. The wait covers its
        // loaded content, then the former first city, Zürich, is in slot 1 with four widgets in
        // all.
        settings(2, 1);
        idleUntil(() -> "city".equals(widgets().getChildAt(0).getTag(R.id.widgetType))
                && widgets().getChildAt(0).findViewById(R.id.widgetContent).getVisibility() == View.VISIBLE
                && "Basel".equals(text(widgets().getChildAt(0), R.id.textCiyName)));
        assertEquals(4, widgets().getChildCount());
        assertEquals("Zürich", text(widgets().getChildAt(1), R.id.textCiyName));
    }
}
