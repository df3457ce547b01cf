/*
 * Covers the no-time car, which is loaded from a scanned QR code. qrCode encrypts a car number the
 * way the track's codes are made. scan presses the QR button, checks that the ZXing scan intent
 * was started, and hands a result back to the activity. The tests check what lands in the
 * preferences file, the no-time button's label and state, and the car's lone slip. A cancelled
 * scan, an unknown code or an expired car leaves no car stored.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NoTimeTest extends RunningApp {
    // The QR code of a no-time car: hex of AES/CBC with the track's no-time key and IV.
    private static String qrCode(String car) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("NoTimeKey0123456".getBytes(), "AES"),
                new IvParameterSpec("NoTimeIv01234567".getBytes()));
        // MainActivity's own hex routine is used, so the letters and padding of the code match
        // what the app produces.
        return MainActivity.byteArrayToHexString(cipher.doFinal(car.getBytes()));
    }

    // The QR button starts the scanner, which hands back this code (null: cancelled).
    private void scan(String code) {
        activity.findViewById(R.id.scanQRCode).performClick();
        // getNextStartedActivityForResult consumes the recorded start, so each scan reads the
        // intent of its own click.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scanner.getAction());
        // null sends RESULT_CANCELED with no data; any other code comes back as RESULT_OK under
        // Intents.Scan.RESULT.
        shadowOf(activity).receiveResult(scanner, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private Button noTimeButton() {
        return activity.findViewById(R.id.notimeCarFilter);
    }

    @Test
    public void scannedCarIsKeptAndItsButtonShowsItsSlipsAlone() throws Exception {
        start();
        scan(qrCode("NT42"));
        assertEquals("NT42", noTimeButton().getText().toString());
        assertTrue(noTimeButton().isEnabled());
        assertEquals("NT42", preferences().getString("notimecar", ""));
        // notimeexpiration is in seconds since the epoch; the stored value minus now should be 48
        // × 3600 = 172800 s, within a minute.
        long expiry = preferences().getLong("notimeexpiration", 0) - System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(expiry - 48 * 3600) < 60);
        noTimeButton().performClick();
        waitFor(() -> activity.totalRaces == 1 && "NT42".equals(text(R.id.entry_left)));
        assertEquals("NT42", text(R.id.entryTitle));
        assertEquals("12.00", text(R.id.dialin_left));
        assertEquals("0.120", text(R.id.reaction_left));
        // Every field of the right lane parses to zero, since the car's slip fills only the left
        // lane.
        int[] otherLane = {R.id.dialin_right, R.id.reaction_right, R.id.sixty_right, R.id.threethirty_right,
                R.id.sixsixtymph_right, R.id.sixsixty_right, R.id.thousandfeet2_right, R.id.treizevinghtmph_right,
                R.id.treizevinght_right, R.id.mov_right};
        for (int view : otherLane) {
            assertEquals(0, Double.parseDouble(text(view)), 0);
        }
    }

    @Test
    public void cancelledScanOrForeignCodeKeepsNoCar() throws Exception {
        start();
        scan(null);
        assertEquals("QR code not found.", ShadowToast.getTextOfLatestToast());
        // This hex code was not made by qrCode; after it the button stays disabled and no car is
        // stored.
        scan("00112233445566778899AABBCCDDEEFF");
        assertFalse(noTimeButton().isEnabled());
        assertEquals("", preferences().getString("notimecar", ""));
    }

    @Test
    public void expiredCarIsClearedOnStart() throws Exception {
        // The expiration is one second in the past, so start must clear the car.
        preferences().edit().putString("notimecar", "NT42").putString("notimeqrcode", qrCode("NT42"))
                .putLong("notimeexpiration", System.currentTimeMillis() / 1000 - 1).commit();
        start();
        assertFalse(noTimeButton().isEnabled());
        assertEquals("No-time", noTimeButton().getText().toString());
        // The default "x" shows that the key now holds an empty string rather than being absent.
        assertEquals("", preferences().getString("notimecar", "x"));
    }
}
