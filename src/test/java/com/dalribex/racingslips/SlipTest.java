/*
 * Robolectric tests that start the app against its served data and check what the slip screen
 * shows. Each test calls start() first and then reads view text and backgrounds from the running
 * activity. One test walks through the slips with swipes, one reloads them with a double tap, and
 * one changes a race and redraws it. Lanes are checked side by side, index 0 for left and 1 for
 * right.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageButton;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SlipTest extends RunningApp {
    /**
     * The cast only holds for a plain colour fill. A flashing winner cell has a GradientDrawable,
     * so checks on that cell test its type instead of calling this.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void startShowsTheNewestSlip() throws Exception {
        start();
        // The rows line up index by index with views below, so shown[lane][i] is the expected text
        // of views[lane][i]; the last column is the margin, which is empty for the right lane of
        // this slip.
        String[][] shown = {
                {"1234", "10.50", "0.045", "1.452", "4.012", "101.22", "6.312", "8.123", "128.45", "10.534", "0.012"},
                {"777", "10.90", "0.060", "1.502", "4.152", "98.11", "6.502", "8.402", "125.30", "10.921", ""}};
        int[][] views = {
                {R.id.entry_left, R.id.dialin_left, R.id.reaction_left, R.id.sixty_left, R.id.threethirty_left,
                        R.id.sixsixtymph_left, R.id.sixsixty_left, R.id.thousandfeet2_left, R.id.treizevinghtmph_left,
                        R.id.treizevinght_left, R.id.mov_left},
                {R.id.entry_right, R.id.dialin_right, R.id.reaction_right, R.id.sixty_right, R.id.threethirty_right,
                        R.id.sixsixtymph_right, R.id.sixsixty_right, R.id.thousandfeet2_right, R.id.treizevinghtmph_right,
                        R.id.treizevinght_right, R.id.mov_right}};
        for (int lane = 0; lane < 2; lane++) {
            for (int i = 0; i < views[lane].length; i++) {
                assertEquals(shown[lane][i], text(views[lane][i]));
            }
        }
        assertEquals("Super Pro Round 3 Run 41",
                text(R.id.className) + " " + text(R.id.roundInfo) + " " + text(R.id.runInfo));
        // The expected date is formatted at run time with the same pattern and the JVM's default
        // zone, so the check holds in whatever zone the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date(1780000000000L)), text(R.id.racedate));
        assertEquals("24.6\u00B0C 29.92 InHg 58 % 1850ft", text(R.id.temperature) + " " + text(R.id.pressure) + " "
                + text(R.id.relhumidity) + " " + text(R.id.densityaltitude));
        assertEquals("v1.0", text(R.id.versionId));
        // The winner's car cell flashes green; the other stays clear.
        waitFor(() -> activity.findViewById(R.id.entry_left).getBackground() instanceof GradientDrawable);
        assertEquals(Color.TRANSPARENT, background(R.id.entry_right));
        // The lane sponsor is polled with waitFor, while the weather sponsor on the next line is
        // asserted at once.
        waitFor(() -> ((ImageButton) activity.findViewById(R.id.leftLaneSponsor)).getDrawable() != null);
        assertNotNull(((ImageButton) activity.findViewById(R.id.weatherSponsorImageButton)).getDrawable());
    }

    @Test
    public void swipesBrowseTheSlipsWithinTheirEnds() throws Exception {
        start();
        // A negative swipe on the newest slip leaves it in place, which shows the newer end holds.
        swipe(0, -200);
        assertEquals("1234", text(R.id.entry_left));
        swipe(0, 200);
        assertEquals("55", text(R.id.entry_left));
        for (int i = 0; i < 3; i++) {
            swipe(0, 200);
        }
        assertEquals("777", text(R.id.entry_left));
        assertEquals("Bye", text(R.id.entry_right));
        // One step back from the oldest slip must give the one just before it, which shows the
        // extra swipes stopped at the older end.
        swipe(0, -200);
        assertEquals("NT42", text(R.id.entry_left));
    }

    @Test
    public void doubleTapReloadsTheSlips() throws Exception {
        start();
        // Serving an empty array makes the reload after the double tap find no races, so
        // totalRaces falls to 0.
        serve("races.json", "[]");
        doubleTap(activity.findViewById(R.id.timesheet));
        waitFor(() -> activity.totalRaces == 0);
    }

    @Test
    public void slipRulesMarkTheWinnerFoulsAndRedLights() throws Exception {
        start();
        swipe(0, 200);
        // Car 55 left on a red light: its reaction is red, and the winner's margin reads "foul".
        assertEquals("-0.021", text(R.id.reaction_left));
        waitFor(() -> background(R.id.reaction_left) == Color.parseColor("#B2FF0000"));
        assertEquals(Color.TRANSPARENT, background(R.id.reaction_right));
        assertEquals("foul", text(R.id.mov_right));
        assertEquals("", text(R.id.mov_left));
        waitFor(() -> activity.findViewById(R.id.entry_right).getBackground() instanceof GradientDrawable);
        // A bye is never a red light, and a winner's margin of 0 reads 0.000.
        lastRaceData bye = activity.allRaces.get("3");
        bye.reactionRight = "-0.500";
        bye.diffLeft = "0";
        activity.showRace(bye);
        assertEquals(Color.TRANSPARENT, background(R.id.reaction_right));
        assertEquals("0.000", text(R.id.mov_left));
        assertTrue(activity.findViewById(R.id.entry_left).getBackground() instanceof GradientDrawable);
    }
}
