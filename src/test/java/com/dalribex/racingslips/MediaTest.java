/*
 * Covers the radio stream and the training video. The activity's libVLC players are read by
 * reflection. connect fakes ConnectivityManager, setting both the active network and the Wi-Fi
 * entry. On Wi-Fi the speaker plays the high bit rate stream; on mobile data a warning comes first
 * and then the low bit rate stream plays. With no network a dialog explains and nothing plays. The
 * video offer depends on the usage count kept in the activity's preferences.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.videolan.libvlc.MediaPlayer;

public class MediaTest extends RunningApp {
    private MediaPlayer player(String name) throws Exception {
        // The name must match a field declared on MainActivity itself, or getDeclaredField throws
        // NoSuchFieldException.
        return (MediaPlayer) field(activity, name);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds the coarse and detailed states together, both connected or both disconnected,
        // with subtype 0 and available set to true.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    // The phone on this network (null: none), Wi-Fi connected or not.
    private void connect(NetworkInfo active, boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set apart from the Wi-Fi entry, so a test can report mobile data
        // with Wi-Fi down, or pass null for no network at all.
        shadowOf(manager).setActiveNetworkInfo(active);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
    }

    private AlertDialog dialog(String title) throws InterruptedException {
        // The match is on the title rather than on the latest dialog alone, because the
        // training-video offer also shows after start.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        // Runs the main loop for 50 ms so that whatever the click sets going takes effect before
        // the next assertion.
        Host.run(50);
    }

    @Test
    public void speakerPlaysTheHighBitRateRadioOnWifiAndStopsIt() throws Exception {
        start();
        // The stream addresses arrive after start, so the click waits until the high bit rate
        // address is set.
        waitFor(() -> activity.globalVars.hbrStreamUrl.endsWith("/radio/high"));
        connect(network(ConnectivityManager.TYPE_WIFI, true), true);
        View speaker = activity.findViewById(R.id.speaker);
        speaker.performClick();
        assertTrue(player("mMediaPlayer").isPlaying());
        assertEquals(activity.globalVars.hbrStreamUrl, player("mMediaPlayer").getMedia().getUri().toString());
        // A second press on the same speaker stops playback.
        speaker.performClick();
        assertFalse(player("mMediaPlayer").isPlaying());
    }

    @Test
    public void onCellularDataTheWarningComesBeforeTheLowBitRateRadio() throws Exception {
        start();
        waitFor(() -> activity.globalVars.lbrStreamUrl.endsWith("/radio/low"));
        connect(network(ConnectivityManager.TYPE_MOBILE, true), false);
        activity.findViewById(R.id.speaker).performClick();
        AlertDialog warning = dialog("Information about your internet connection!");
        assertTrue(shadowOf(warning).getMessage().toString().contains("cellular mobile data"));
        assertFalse(player("mMediaPlayer").isPlaying());
        // Playback starts only once the warning's positive button is pressed.
        press(warning, DialogInterface.BUTTON_POSITIVE);
        assertTrue(player("mMediaPlayer").isPlaying());
        assertEquals(activity.globalVars.lbrStreamUrl, player("mMediaPlayer").getMedia().getUri().toString());
    }

    @Test
    public void withoutNetworkADialogSaysSo() throws Exception {
        start();
        connect(null, false);
        activity.findViewById(R.id.speaker).performClick();
        AlertDialog dialog = dialog("Information about your internet connection!");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not connected to the internet"));
        assertFalse(player("mMediaPlayer").isPlaying());
    }

    @Test
    public void trainingVideoIsOfferedPlayedAndHidden() throws Exception {
        start();
        // The offer opens by itself after start; accepting it plays the English training video in
        // an overlay.
        press(dialog("Training video"), DialogInterface.BUTTON_POSITIVE);
        View overlay = activity.findViewById(R.id.videolayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        MediaPlayer video = player("mVideoPlayer");
        assertTrue(video.isPlaying());
        assertEquals(activity.globalVars.trainingVideoEnUrl, video.getMedia().getUri().toString());
        activity.findViewById(R.id.closeVideoButton).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(video.isPlaying());
        // Shown again, it hides itself at the video's end.
        activity.showVideo();
        ((MediaPlayer.EventListener) field(player("mVideoPlayer"), "listener"))
                .onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void nahStopsTheOffer() throws Exception {
        start();
        press(dialog("Training video"), DialogInterface.BUTTON_NEGATIVE);
        // Refusing the offer stores a usage count of 5.
        assertEquals(5, activity.getPreferences(Context.MODE_PRIVATE).getInt("usage", 0));
    }

    @Test
    public void offerEndsAfterThreeStarts() throws Exception {
        // Activity.getPreferences uses a file named after the activity's class, here MainActivity,
        // so seeding this file sets the count the app reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("usage", 3).commit();
        start();
        Host.run(2500);
        // With 3 earlier starts recorded, this start makes 4. During the 2.5 s run no dialog
        // titled Training video is shown.
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("usage", 0));
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertFalse("Training video".equals(shadowOf((AlertDialog) dialog).getTitle().toString()));
        }
    }
}
