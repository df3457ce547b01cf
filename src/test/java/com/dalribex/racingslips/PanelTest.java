/*
 * Covers the weather panel and the track-message banner. A right swipe opens the panel and loads
 * weather.json, replaced here so the formatting can be checked. The banner shows the first message
 * and empties once a reload finds it expired. A French locale shows the French text.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class PanelTest extends RunningApp {
    @Test
    public void swipeRightOpensTheWeatherPanelAndLoadsTheWeather() throws Exception {
        start();
        // Inputs and expected results: a dew point of 10,46 with a decimal comma gives 10.5°C;
        // 30.04 gives 30.0°C; 41.6 gives 42%; 30.1 gives 30.10; 2345.6 gives 2,346ft.
        serve("weather.json", "[{\"dewPoint\": \"10,46\", \"temperature\": \"30.04\", \"pressure_in\": \"30.1\","
                + " \"relativeHumidity\": \"41.6\", \"densityAltitude\": \"2345.6\"}]");
        swipe(200, 0);
        waitFor(() -> "30.0\u00B0C".equals(text(R.id.weatherTemp)));
        assertEquals("42%", text(R.id.weatherHumidity));
        assertEquals("30.10", text(R.id.weatherPressure));
        assertEquals("10.5\u00B0C", text(R.id.weatherDewPoint));
        assertEquals("2,346ft", text(R.id.weatherDA));
        View slip = activity.findViewById(R.id.mainLayout);
        assertTrue(slip.getTranslationX() > 0);
        swipe(-200, 0);
        // A left swipe returns the slip to zero translation, within half a pixel.
        assertEquals(0, slip.getTranslationX(), 0.5);
    }

    @Test
    public void bannerShowsTheFirstMessageUntilItExpires() throws Exception {
        start();
        View banner = activity.findViewById(R.id.trackMessageLayout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Gates open at 8 AM, first round at 10 AM.", text(R.id.scrollTrackMessage));
        assertTrue(banner.getLayoutParams().height > 0);
        // An expireDate of 1000 seconds after the epoch is long past, so after the double-tap
        // reload the banner turns invisible, empty and zero-height.
        serve("messages.json", "[{\"expireDate\": 1000, \"messageEnglish\": \"Old\", \"messageFrench\": \"Vieux\"}]");
        doubleTap(activity.findViewById(R.id.timesheet));
        waitFor(() -> banner.getVisibility() == View.INVISIBLE);
        assertEquals("", text(R.id.scrollTrackMessage));
        assertEquals(0, banner.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchPhoneShowsTheFrenchMessage() throws Exception {
        start();
        waitFor(() -> text(R.id.scrollTrackMessage).startsWith("Ouverture des portes"));
    }
}
