/*
 * Covers the app's exchanges with the track service. A reply that fails to decrypt makes the app
 * read trackmanager.json again, take the new key and reload. The stream addresses load before the
 * weather. The device token is posted once. With the service unreachable, the app still starts and
 * shows an error.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import trackservice.TrackService;

public class ServiceTest extends RunningApp {
    @Test
    public void replyThatFailsToDecryptReadsTheNewKeyAndReloads() throws Exception {
        start();
        assertEquals("MapleRaceway00Da", activity.globalVars.getEncryptonKey());
        // The next day: the key takes the day number of the track's local time.
        serve("trackmanager.json", "{\"trackname\": \"MapleRaceway\", \"trackmanager\": \"DalRibex\","
                + " \"localtimezone\": \"1734000000\", \"footernote\": \"Day 20069\"}");
        // An empty race list lets the reload's result show as a count of zero.
        serve("races.json", "[]");
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts live timers
        // before the reload.
        long timers = timerThreads();
        // A double tap reloads; the replies, made with the next day's key, fail to decrypt under
        // the old one.
        doubleTap(activity.findViewById(R.id.timesheet));
        waitFor(() -> "MapleRaceway69Da".equals(activity.globalVars.getEncryptonKey()));
        assertEquals("Network communication error!", ShadowToast.getTextOfLatestToast());
        assertEquals("Day 20069", activity.globalVars.footerNote);
        waitFor(() -> activity.totalRaces == 0);
        // The key is checked again on the timer already running, not on one more.
        waitFor(() -> timerThreads() <= timers);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void streamAddressesThenTheWeatherLoadAfterTheTrackUrls() throws Exception {
        start();
        waitFor(() -> activity.globalVars.lbrStreamUrl.endsWith("/radio/low"));
        assertTrue(activity.globalVars.hbrStreamUrl.endsWith("/radio/high"));
        waitFor(() -> "24.6\u00B0C".equals(text(R.id.weatherTemp)));
    }

    @Test
    public void deviceTokenIsPostedToTheRegistrationUrl() throws Exception {
        // registrations is static and kept across tests, so it is cleared to make exactly one post
        // belong to this start.
        TrackService.registrations.clear();
        start();
        waitFor(() -> TrackService.registrations.size() == 1);
        assertEquals(activity.globalVars.androidToken, new JSONObject(TrackService.registrations.get(0)).getString("deviceId"));
    }

    @Test
    public void withoutTheServiceTheAppStartsAndSaysSo() throws Exception {
        // A data directory that does not exist leaves the service with nothing to serve. The app
        // is launched directly because start() would wait for slips that never come.
        TrackService.data = new File("nowhere");
        controller = Host.launch();
        activity = controller.get();
        waitFor(() -> "Network communication error!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(R.id.entry_left));
        // The version label is still filled in without the service.
        assertEquals("v1.0", text(R.id.versionId));
    }
}
