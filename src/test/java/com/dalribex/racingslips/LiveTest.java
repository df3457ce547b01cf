/*
 * Live races reach the app over MQTT. publish builds a race from live-race.json with the left car
 * replaced, encrypts it the way the track service does, and sends it to the broker on mqtt.port.
 * Each test then waits for the race to appear on screen. The cases are a plain start, an active
 * car filter, pausing and resuming the activity, and the broker dropping the app's connection.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import trackservice.TrackService;

public class LiveTest extends RunningApp {
    // Publishes a race of this car, encrypted as the track's timing system does.
    private static void publish(String car) throws Exception {
        // Only leftCarId is changed, so every other field, such as the 11.10 dial-in, comes from
        // the data file.
        JSONObject race = new JSONObject(FileUtils.readFileToString(new File(DATA, "live-race.json"), StandardCharsets.UTF_8));
        // Each message uses a fresh client with a generated id and in-memory state, closed after
        // sending, so it never takes over the app's client id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + System.getProperty("mqtt.port"),
                MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        byte[] payload = TrackService.encrypted(race.put("leftCarId", car).toString()).getBytes(StandardCharsets.UTF_8);
        client.publish("mapleraceway/races", new MqttMessage(payload));
        client.disconnect();
        client.close();
    }

    @Test
    public void publishedRaceSlidesInFirst() throws Exception {
        start();
        publish("888");
        // The new race becomes the first slip. The right lane still shows 1234, and the count goes
        // from the four loaded races to five.
        waitFor(() -> "888".equals(text(R.id.entry_left)));
        assertEquals("1234", text(R.id.entry_right));
        assertEquals("11.10", text(R.id.dialin_left));
        assertEquals(5, activity.totalRaces);
        swipe(0, 200);
        assertEquals("1234", text(R.id.entry_left));
    }

    @Test
    public void withACarFilterOnlyThatCarsRacesComeIn() throws Exception {
        start();
        filter("777");
        waitFor(() -> activity.totalRaces == 3);
        // 888 is not the filtered car, so only the 777 race is added to the three filtered ones,
        // giving four.
        publish("888");
        publish("777");
        waitFor(() -> "777".equals(text(R.id.entry_left)) && "11.10".equals(text(R.id.dialin_left)));
        assertEquals(4, activity.totalRaces);
    }

    @Test
    public void leavingClosesTheClientAndComingBackReloadsAndReconnects() throws Exception {
        start();
        swipe(0, 200);
        // Pausing releases the client, leaving the field null; resuming reloads the slips and
        // builds a new client that connects again.
        controller.pause();
        assertNull(activity.mqttAndroidClient);
        controller.resume();
        waitFor(() -> "1234".equals(text(R.id.entry_left)));
        waitFor(() -> activity.mqttAndroidClient != null && activity.mqttAndroidClient.isConnected());
        Host.run(2500);
        publish("888");
        waitFor(() -> "888".equals(text(R.id.entry_left)));
    }

    @Test
    public void afterTheBrokerDropsTheAppRacesStillComeIn() throws Exception {
        start();
        // A second connection under the app's client id makes the broker drop the app's.
        MqttClient other = new MqttClient("tcp://127.0.0.1:" + System.getProperty("mqtt.port"),
                activity.clientId, new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
        // The first wait is for the app to notice the drop, the second for its own reconnect, so
        // the race published afterwards shows that the reconnected client still receives.
        waitFor(() -> !activity.mqttAndroidClient.isConnected());
        waitFor(() -> activity.mqttAndroidClient.isConnected());
        Host.run(2500);
        publish("888");
        waitFor(() -> "888".equals(text(R.id.entry_left)));
    }
}
