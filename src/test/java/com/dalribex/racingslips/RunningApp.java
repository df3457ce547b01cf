package com.dalribex.racingslips;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import trackservice.TrackService;

// What the tests share: the app started as Host starts it, its main loop run until a condition holds,
// real touch gestures, and the track service's data with a file replaced.
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * The service's data directory at class load. It is restored after each test, since serve()
     * points the service elsewhere.
     */
    static final File DATA = TrackService.data;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Starts the app and waits until its slips are loaded and it listens for live races.
    void start() throws Exception {
        controller = Host.launch();
        activity = controller.get();
        // Live-race tests publish right after start, so the MQTT connection must be up as well as
        // the slips.
        waitFor(() -> activity.totalRaces > 0 && activity.mqttConnected);
    }

    @After
    public void stopApp() {
        if (controller != null) {
            // Full teardown, so the next launch starts from a fresh activity.
            controller.pause().stop().destroy();
        }
        if (Host.mqttService != null) {
            // The bound service goes too, since the next launch creates another.
            Host.mqttService.onDestroy();
            Host.mqttService = null;
        }
        TrackService.data = DATA;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s of real time. The final check turns a timeout
        // into a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.run(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The track service answers with this data file replaced, besides those replaced before.
    static void serve(String name, String text) throws Exception {
        // Each call copies the current directory, so earlier replacements carry over and the
        // original is never written.
        File data = Files.createTempDirectory("data").toFile();
        FileUtils.copyDirectory(TrackService.data, data);
        FileUtils.writeStringToFile(new File(data, name), text, StandardCharsets.UTF_8);
        TrackService.data = data;
    }

    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // A finger moved by dx, dy pixels in 100 ms.
    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share one down time, making one gesture. The midway move gives a
        // gesture detector a velocity.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 200 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 200 + dy, 0));
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two 20 ms taps 100 ms apart, inside Android's double-tap timeout.
        for (long down : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        }
    }

    void swipe(float dx, float dy) throws InterruptedException {
        swipe(activity.findViewById(R.id.timesheet), dx, dy);
        // 800 ms lets what the gesture started, such as the panel slide, finish.
        Host.run(800);
    }

    // A car typed in the filter panel, opened and closed by swipes.
    void filter(String car) throws InterruptedException {
        // The left swipe opens the panel. The right swipe closes it and applies the car typed in.
        swipe(-200, 0);
        ((EditText) activity.findViewById(R.id.filterCar)).setText(car);
        swipe(200, 0);
    }
}
