package com.velnemex.meteonews.tv;

import android.view.View;
import android.widget.LinearLayout;

import com.velnemex.meteonews.tv.ui.MainActivity;

import org.junit.Test;

/**
 * The start, not a test: it runs the weather server stand-in, then the app from its launcher
 * activity until MainActivity's city widgets have loaded, and prints what the screen shows.
 * README gives its command; the data file is the stub.data property (stubs/data/weather.json).
 */
public class AppStart extends ServerTest {

    @Test
    public void start() {
        MainActivity main = startMain().get();
        View screen = main.getWindow().getDecorView();
        System.out.println("Server:   " + base);
        System.out.println("Splash:   " + text(splash.getWindow().getDecorView(), R.id.versioncode));
        System.out.println("Today:    " + text(screen, R.id.displayDate) + ", " + text(screen, R.id.temp) + "°");
        for (int i = 0; i < 5; i++) {
            View button = screen.findViewById(res("id", "playListButton" + i));
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("Playlist: " + text(button, res("id", "playListButtonTitle" + i)));
            }
        }
        LinearLayout widgets = screen.findViewById(R.id.widgetListLinearLayout);
        for (int i = 0; i < widgets.getChildCount(); i++) {
            View widget = widgets.getChildAt(i);
            if ("city".equals(widget.getTag(R.id.widgetType))) {
                System.out.println("City:     " + text(widget, R.id.textCiyName) + ", " + text(widget, R.id.textCityTemp) + "°");
            }
        }
    }
}
