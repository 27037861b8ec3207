/*
 * Stand-in for the maker's VAST ad view (an ad service, not rebuilt here). It fetches and shows
 * no ad: it reports each step to its listener at once, and the played ad ends on the next pass of
 * the main looper.
 */
package fr.velnemex.adcontroler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VastView extends View {

    public interface VASTEventListener {
        void vastLoaded();

        void vastReady();

        void vastStarting();

        void vastError(int cause);

        void vastCompleted();
    }

    public boolean isLoaded, isReady, isPlaying;
    public String advText;
    private VASTEventListener mListener;

    public VastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(Context context, VASTEventListener listener) {
        mListener = listener;
        isLoaded = true;
        mListener.vastLoaded();
    }

    public void setVastModelFromUrl(String vastUrl) {
        isReady = true;
        mListener.vastReady();
    }

    public void playAd() {
        isPlaying = true;
        mListener.vastStarting();
        post(new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    isPlaying = false;
                    mListener.vastCompleted();
                }
            }
        });
    }

    public void stopAd() {
        isPlaying = false;
    }
}
