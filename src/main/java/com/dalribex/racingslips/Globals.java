/*
 * Keeps app-wide values as fields of the Application subclass, so every component that gets hold
 * of this Application object reads and writes the same copies for as long as the process lives.
 * Each string starts empty and notimeExpiration starts at zero, so a reader sees "" or 0 until
 * some code fills the value in. Most fields are package-private and used directly.
 */
package com.dalribex.racingslips;

import android.app.Application;

// Values shared across the app: the track's URLs and keys, the weather and the no-time car.
public class Globals extends Application {
    /**
     * Unlike the other fields, this one is private and reached only through getEncryptonKey and
     * setEncryptionKey.
     */
    private String encryptionKey = "";

    String lastsinglerace = "";
    String lastrace = "";
    String carlastrace = "";
    String notimecarlastrace = "";
    String streamingUrl = "";
    String trackingUrl = "";
    String lbrStreamUrl = "";
    String hbrStreamUrl = "";
    String weatherUrl = "";
    String registerAndroidUrl = "";
    String trackMessagesUrl = "";
    String leftLaneImageUrl = "";
    String rightLaneImageUrl = "";
    String leftLaneWebUrl = "";
    String rightLaneWebUrl = "";
    String weatherSponsorImageUrl = "";
    String weatherSponsorUrl = "";
    String streamingSponsorImageUrl = "";
    String streamingSponsorUrl = "";
    String trainingVideoEnUrl = "";
    String trainingVideoFrUrl = "";
    String notimeEncryptionKey = "";
    String notimeIvKey = "";
    String footerNote = "";
    String androidToken = "";

    // Weather
    String temperature = "";
    String pressure = "";
    String rh = "";
    String dewPoint = "";
    String da = "";

    // No-time car
    String noTimeCar = "";
    String noTimeCarQrCode = "";
    long notimeExpiration = 0;

    public String getEncryptonKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String key) {
        encryptionKey = key;
    }
}
