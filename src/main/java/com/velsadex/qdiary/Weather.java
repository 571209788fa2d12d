/*
 * Maps integer weather codes to icon drawables. Each constant is an index into
 * WEATHER_DRAWABLE_RES, so the array order must match the codes.
 */
package com.velsadex.qdiary;

import android.widget.ImageView;

class Weather {
    private static final String TAG = "Weather";
    private static final boolean DEBUG = false;

    static int NONE = 0;
    static int SUNNY = 1;
    static int FINE = 2;
    static int CLOUDY = 3;
    static int RAINY_S = 4;
    static int SNOW = 5;
    static int THUNDER = 6;
    static int RAINY = 7;
    static int FOG = 8;
    static int SHOWER = 9;

    private static final int WEATHER_DRAWABLE_RES[] = {
            R.drawable.img_weather_none,
            R.drawable.img_weather_sunny,
            R.drawable.img_weather_fine,
            R.drawable.img_weather_cloudy,
            R.drawable.img_weather_rainy_s,
            R.drawable.img_weather_snow,
            R.drawable.img_weather_thunder,
            R.drawable.img_weather_rainy,
            R.drawable.img_weather_fog,
            R.drawable.img_weather_shower,
    };

    static void showImage(ImageView imageView, int weather) {
        // Null views and codes outside 0 to 9 are ignored, leaving the current image unchanged.
        // NONE (0) still maps to an image.
        if (imageView != null && weather >= 0 && weather < WEATHER_DRAWABLE_RES.length) {
            imageView.setImageResource(WEATHER_DRAWABLE_RES[weather]);
        }
    }

    private static void log(String msg) {
    }
}
