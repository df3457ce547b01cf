/*
 * Covers sharing a slip and opening web pages. The share button requests both storage permissions
 * under request code 200. Once they are granted, a PNG is saved in the app's timeslips folder and
 * offered through a chooser with a FileProvider uri. The logo and each sponsor button start one
 * browse intent for their page.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ShareAndLinksTest extends RunningApp {
    @Test
    public void shareAsksForStorageThenSavesAPngAndOpensTheChooser() throws Exception {
        start();
        activity.findViewById(R.id.shareButton).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Robolectric does not answer a permission request, so the grant is made and the result
        // delivered by hand under the same code, 200.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(200, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalribex.racingslips.provider", uri.getAuthority());
        // The saved file is found from the uri's last segment; its first four bytes must be the
        // PNG signature.
        File slip = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalribex.racingslips/Files/timeslips/" + uri.getLastPathSegment());
        byte[] png = Arrays.copyOf(Files.readAllBytes(slip.toPath()), 4);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, png);
    }

    @Test
    public void shareWithReadButNotWriteAllowedAsksForStorage() throws Exception {
        start();
        // With only read access granted, a click still asks for permissions, since both are
        // needed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.shareButton).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void logoAndSponsorsOpenTheirPages() throws Exception {
        start();
        // Sponsor pages come from the local track service on trackservice.port.
        String sponsors = "http://127.0.0.1:" + System.getProperty("trackservice.port") + "/sponsors/";
        int[] views = {R.id.trackLogo, R.id.leftLaneSponsor, R.id.rightLaneSponsor, R.id.weatherSponsorImageButton,
                R.id.streamingSponsorImageButton};
        String[] pages = {"http://www.mapleraceway.example/", sponsors + "leftlane", sponsors + "rightlane",
                sponsors + "weather", sponsors + "streaming"};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            Intent browse = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(pages[i], browse.getDataString());
        }
        // Each click started exactly one activity, so none is left after the loop.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
