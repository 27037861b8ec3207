package com.velnemex.meteonews.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.ui.MainActivity;
import com.velnemex.meteonews.tv.ui.SplashActivity;
import com.velnemex.meteonews.tv.util.PrefsHelper;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
 * session (no stored cookie).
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
        MeteoApplication.setMeteoServices(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as Volley and AsyncTask answer there; its
     * clock moves on as the time passes.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    /** Starts the app from its launcher activity and returns the intent it starts MainActivity with. */
    protected Intent launch() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] main = new Intent[1];
        idleUntil(() -> (main[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        return main[0];
    }

    /** Starts the app and returns MainActivity once its city widgets are loaded. */
    protected ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        awaitWidgets(controller.get());
        return controller;
    }

    /** Waits until every city widget shows its overview or its error view. */
    protected static void awaitWidgets(MainActivity main) {
        LinearLayout widgets = main.findViewById(R.id.widgetListLinearLayout);
        idleUntil(() -> {
            for (int i = 0; i < widgets.getChildCount(); i++) {
                View loader = widgets.getChildAt(i).findViewById(R.id.widgetLoader);
                if (loader != null && loader.getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The server's reply to a GET, without the app's session. */
    protected JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(base + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A URL where nothing answers. */
    protected static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView's drawable was made from. */
    protected static int icon(View image) {
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** A resource id from its type and name, as the app builds them. */
    protected static int res(String type, String name) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
