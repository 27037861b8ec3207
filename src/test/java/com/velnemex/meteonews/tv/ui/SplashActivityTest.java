package com.velnemex.meteonews.tv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends ServerTest {

    @Test
    public void showsTheVersionThenLoadsTheServicesIntoMain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("version 1.2.1 / 12", text(splash.get().getWindow().getDecorView(), R.id.versioncode));

        startMain();
        assertEquals(3 + 1, MeteoApplication.getMeteoService().widgetlist.size());
    }
}
