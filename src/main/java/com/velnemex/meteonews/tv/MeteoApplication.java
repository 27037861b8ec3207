/*
 * Holds process-wide singletons in static fields: the application context, one Volley request
 * queue, an image loader backed by a bitmap cache, and a MeteoService stored from outside.
 * onCreate must run before the static getters return anything but null, and the network helpers in
 * the data package enqueue their requests on this queue.
 */
package com.velnemex.meteonews.tv;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.util.BitmapLruCache;

public class MeteoApplication extends Application {

    private static final String TAG = MeteoApplication.class.getSimpleName();

    private static Context context;
    private static RequestQueue mVolleyRequestQueue;
    private static ImageLoader mVolleyImageLoader;
    private static MeteoService mMeteoService;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the image loader is built, because the BitmapLruCache below gets its context
        // through getAppContext().
        MeteoApplication.context = getApplicationContext();

        mVolleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
        mVolleyImageLoader = new ImageLoader(mVolleyRequestQueue, new BitmapLruCache(MeteoApplication.getAppContext()));

        mVolleyRequestQueue.start();
    }

    public static RequestQueue getVolleyRequestQueue() {
        return mVolleyRequestQueue;
    }

    public static ImageLoader getVolleyImageLoader() {
        return mVolleyImageLoader;
    }

    /**
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        mVolleyRequestQueue.stop();
        super.onTerminate();
    }

    public static Context getAppContext(){
        return MeteoApplication.context;
    }

    public static MeteoService getMeteoService() {
        return mMeteoService;
    }

    /**
     * getMeteoService returns whatever was last stored here, or null before any call.
     */
    public static void setMeteoServices(MeteoService meteoService) {
        MeteoApplication.mMeteoService = meteoService;
    }
}
