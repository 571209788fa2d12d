/*
 * Pop-up bubble that offers nine weather choices and reports the chosen one to a listener. The
 * base class builds it from lay_weather_bubble with a 155 dp square body. Each time the bubble is
 * about to show, goingToShow wires every button to send its Weather code and matching icon to the
 * EventHandler, then hide the bubble. Weather.NONE is not offered, so a pick always yields a code
 * from 1 to 9. show moves the given point 5 dp left and 2 dp up before passing it on.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class WeatherBubble extends SBubbleBase {
    private final static String TAG = "WeatherBubble";
    private final static boolean DEBUG = false;

    private final static int GAP_X_IN_DP = 5;
    private final static int GAP_Y_IN_DP = 2;

    public interface EventHandler {
        /**
         * Receives the chosen code together with the same drawable id that Weather.showImage uses
         * for that code.
         */
        void onItemClick(int weather, int imageRes);
    }

    /**
     * Optional. When it is null, a tap only hides the bubble.
     */
    private EventHandler mEventHandler;

    public WeatherBubble(Context context) {
        this(context, null);
    }

    public WeatherBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lay_weather_bubble;
    }

    @Override
    protected BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        params.width = SScreen.dp2Px(155);
        params.height = SScreen.dp2Px(155);
        return params;
    }

    @Override
    public void show(View anchorView, float x, float y) {
        // For example, a point at 100 dp, 50 dp is passed on as 95 dp, 48 dp, converted to pixels.
        super.show(anchorView, x - SScreen.dpToPx(GAP_X_IN_DP), y - SScreen.dpToPx(GAP_Y_IN_DP));
    }

    @Override
    protected void goingToShow() {
        // Listeners are set again on every show. Setting a click listener replaces the earlier
        // one, so repeated shows do not stack handlers.
        findViewById(R.id.sib_wtb_sunny).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.SUNNY, R.drawable.img_weather_sunny);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_fine).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.FINE, R.drawable.img_weather_fine);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_cloudy).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.CLOUDY, R.drawable.img_weather_cloudy);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_rainy_s).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.RAINY_S, R.drawable.img_weather_rainy_s);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_snow).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.SNOW, R.drawable.img_weather_snow);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_thunder).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.THUNDER, R.drawable.img_weather_thunder);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_rainy).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.RAINY, R.drawable.img_weather_rainy);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_fog).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.FOG, R.drawable.img_weather_fog);
            }
            hide();
        });

        findViewById(R.id.sib_wtb_shower).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onItemClick(Weather.SHOWER, R.drawable.img_weather_shower);
            }
            hide();
        });
    }

    @Override
    protected void goingToHide() {

    }

    /**
     * Can be called before or after show, because each click reads the field at the moment of the
     * tap.
     */
    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String msg) {
    }
}
