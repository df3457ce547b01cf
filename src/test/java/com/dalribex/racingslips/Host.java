package com.dalribex.racingslips;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import trackservice.TrackService;

// Robolectric hosts the app as Android would: it starts the track service stand-in, binds paho's
// MqttService, launches MainActivity and runs its main loop in step with real time (host.seconds),
// then prints what the screen shows and saves a screenshot to target/screen.png.
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Static so that RunningApp's teardown can destroy this instance after each test; it is set
     * back to null between tests.
     */
    public static MqttService mqttService;

    public static ActivityController<MainActivity> launch() throws Exception {
        TrackService.start();
        Application app = RuntimeEnvironment.getApplication();
        mqttService = Robolectric.buildService(MqttService.class).create().get();
        // Robolectric starts no real service on bindService. Registering this component name with
        // the binder makes the activity's bind to MqttService connect to the instance created
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
        // setup() runs the activity's startup, so the service and the binding must already be in
        // place here.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Runs the main loop for this much real time, its clock moving along, and fires each alarm when it
    // falls due on the real clock, as Android does (paho's keep-alive pings).
    public static void run(long millis) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // The loop ends on wall-clock time, not looper time, so run(2500) lasts about 2.5 s
        // however slow each pass is. Each pass sleeps 10 ms and idles the looper 10 ms, keeping
        // the two clocks close.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            // At most one alarm fires per pass, so alarms that fall due together go off in later
            // passes, about 10 ms apart.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        // host.seconds defaults to 20, giving 20000 ms; multiplying by 1000L does the arithmetic
        // in long, so a large setting cannot overflow int.
        run(Integer.getInteger("host.seconds", 20) * 1000L);
        print(activity.findViewById(R.id.mainLayout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("latest of " + ShadowToast.shownToastCount() + " toasts: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The decor view is the whole window, so the PNG includes any dialog drawn over the
            // layout.
            MainActivity.takescreenshot(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, so only what
        // is on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with an id are printed, each labelled by its resource entry name; a
        // label without an id is passed over.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
