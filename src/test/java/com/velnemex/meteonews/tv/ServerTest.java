package com.velnemex.meteonews.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.ui.MainActivity;
import com.velnemex.meteonews.tv.ui.SplashActivity;
import com.velnemex.meteonews.tv.util.PrefsHelper;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.WeatherServer;

/**
 * Runs each test against its own weather server stand-in, with both hosts pointed at it and a new
 * session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected WeatherServer server;
    protected String base;
    protected SplashActivity splash;

    @Before
    public void startServer() throws Exception {
        server = new WeatherServer(new File(System.getProperty("stub.data", WeatherServer.DEFAULT_DATA)));
        base = server.begin();
        MeteoService.HOST = base;
        MeteonewsGlobal.URL_BASE = base;
        PrefsHelper.getInstance().saveCookieList(new ArrayList<>());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as Volley and AsyncTask answer there. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app from its launcher activity and returns the started MainActivity once its city widgets are loaded. */
    protected ActivityController<MainActivity> startMain() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] main = new Intent[1];
        idleUntil(() -> (main[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        LinearLayout widgets = controller.get().findViewById(R.id.widgetListLinearLayout);
        idleUntil(() -> loaded(widgets));
        return controller;
    }

    /** Whether every city widget shows its overview or its error view. */
    protected static boolean loaded(LinearLayout widgets) {
        for (int i = 0; i < widgets.getChildCount(); i++) {
            if (widgets.getChildAt(i).findViewById(R.id.widgetLoader) != null
                    && widgets.getChildAt(i).findViewById(R.id.widgetLoader).getVisibility() == android.view.View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    protected static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
