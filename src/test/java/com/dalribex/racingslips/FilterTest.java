/*
 * Drives the car filter through the panel that a left swipe opens, then checks which slips the app
 * shows. A known car narrows the list to its three races. An unknown car raises a toast and falls
 * back to all four races. Clearing the field brings the full list back.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FilterTest extends RunningApp {
    @Test
    public void carFilterShowsThatCarsSlips() throws Exception {
        start();
        // A left swipe slides the slip left, to a negative translation, to uncover the filter
        // panel.
        swipe(-200, 0);
        assertTrue(activity.findViewById(R.id.mainLayout).getTranslationX() < 0);
        filter("777");
        waitFor(() -> activity.totalRaces == 3);
        assertEquals("777", text(R.id.entryTitle));
        assertEquals("1234", text(R.id.entry_left));
        assertEquals("777", text(R.id.entry_right));
        // A downward swipe steps to the filtered car's next slip, whose left lane holds NT42.
        swipe(0, 200);
        assertEquals("NT42", text(R.id.entry_left));
    }

    @Test
    public void unknownCarFallsBackToAllRaces() throws Exception {
        start();
        filter("999");
        waitFor(() -> "Car not found.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> activity.allRaces.size() == 4);
        assertEquals("Entry", text(R.id.entryTitle));
        assertEquals("", text(R.id.filterCar));
        assertEquals("1234", text(R.id.entry_left));
    }

    @Test
    public void clearedFilterGoesBackToTheLastRaces() throws Exception {
        start();
        filter("777");
        waitFor(() -> activity.totalRaces == 3);
        swipe(-200, 0);
        activity.findViewById(R.id.clearFilter).performClick();
        assertEquals("", text(R.id.filterCar));
        swipe(200, 0);
        waitFor(() -> activity.totalRaces == 4);
        assertEquals("Entry", text(R.id.entryTitle));
    }
}
