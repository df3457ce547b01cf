package com.dalribex.racingslips;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The view fields are bound in onCreate and nearly every method reaches them, so none of that code
 * may run before onCreate. Race state (allRaces, currentRaceIndex, totalRaces, carFilter) is
 * written by the AsyncTask callbacks, the MQTT message listener and the swipe handlers, and read
 * by showRace and the paging animations. The loaders rebuild the map in place, and the shown index
 * stays consistent with it only because each loader resets currentRaceIndex to 0 after filling the
 * map.
 */
public class MainActivity extends AppCompatActivity {
    Globals globalVars;
    /**
     * Application context kept in a static field so the static helpers dpToPx, pxToDp and
     * storeImage can reach resources. It is set first thing in onCreate, and those helpers throw a
     * NullPointerException if they are called before that.
     */
    private static Context context;
    private ImageButton rightLaneImageButton;
    private ImageButton leftLaneImageButton;
    private ImageButton weatherImageButton;
    private ImageButton streamingImageButton;
    private TextView entryTitle;
    private ImageButton speakerImageButton;
    private LinearLayout weatherLayout;
    private LinearLayout mainLayout;
    /**
     * Together with filterLayoutIsVisible, this records which side panel is open. The swipe
     * handlers only open one panel while the other is closed, so at most one of the two flags is
     * true at any time.
     */
    private boolean weatherLayoutIsVisible;
    private LinearLayout filterLayout;
    private LinearLayout trackMessageLayout;
    private boolean filterLayoutIsVisible;
    private Button noTimeCarButton;
    /**
     * Height the track-message bar has in the layout file. onCreate captures it before collapsing
     * the bar to 0, and RetrieveTracMessages restores it when a message is still in date.
     */
    private int previousTrackMessageHeight;
    /**
     * Scanner helper created in onCreate; its scan result comes back through onActivityResult.
     */
    private IntentIntegrator qrScan;
    private EditText carFilterEditText;
    private VLCVideoLayout surfaceVideo;
    private ScrollTextView scrollTrackMessage;
    private final int NOINTERNET = 101;
    private final int WIFIINTERNET = 102;
    private final int WWANINTERNET = 103;
    /**
     * Kept in seconds (48 × 60 × 60 = 172800) because it is added to System.currentTimeMillis() /
     * 1000, and validateNoTime compares the sum against that same epoch-seconds value.
     */
    private long EXPIRATIONTIME = 48*60*60; // No-time car code lifetime: 48 hours.
    /**
     * Set by checkInternetConnection before prepareRadio runs; true selects the low bit-rate
     * stream and false the high bit-rate one.
     */
    private boolean usingCellularData = false;
    /**
     * Acquired by prepareRadio on each start of the radio, then released and set back to null when
     * the speaker button stops playback or the stream reaches its end.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Request code that links requestPermissions to onRequestPermissionsResult; results carrying
     * any other code are passed to the superclass.
     */
    private static  final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Used in three ways: as the name of the preferences file that holds the client id, as the key
     * inside that file, and as the application name in the LibVLC user agent.
     */
    private static final String PREF_UNIQUE_ID = "NAPIERVILLE";

    /**
     * Car numbers of the race showRace last rendered. onResume reloads races only when at least
     * one of them is non-empty, so nothing is fetched again on a resume before any race was shown.
     */
    String leftEntry = "";
    String rightEntry = "";
    /**
     * carFilter is the car number currently applied, with "" meaning all races. previousCarFilter
     * holds the value from when the filter panel opened, so closing the panel queries the server
     * only when the text actually changed.
     */
    String carFilter = "";
    String previousCarFilter = "";
    /**
     * Log tag for the media-player, network and file messages.
     */
    String TAG = "Tulsa";
    /**
     * Replaced in full by setupMQTT and set to null in onPause, so any code that uses it must
     * expect null between a pause and the next setupMQTT.
     */
    MqttAndroidClient mqttAndroidClient;
    MqttConnectOptions mqttConnectOptions;

    // Variables to MQTT connection.

    Boolean mqttConnected = false;
    /**
     * Broker settings filled in by RetrieveSecretCodes. subscriptionTopic keeps its initial ""
     * literal until then, and the loaders and onResume test exactly that to decide whether
     * settings still need fetching or a reconnect can run.
     */
    String clientId = "";
    /**
     * Process-wide cache of the persistent client id, filled on first use by uniqueClientID.
     */
    private static String uniqueID = null;
    String serverUri = "";
    String mqttUser = "";
    String mqttPassword = "";
    String subscriptionTopic = "";
    String subscriptionTopicTrackMessages = "";

    /**
     * Last clock hour seen by the checkNewKey timer. -1 means the timer has not ticked yet;
     * checkNewKey uses that to skip an immediate track-manager fetch at startup, when onCreate has
     * already started one.
     */
    int previousHour = -1;
    /**
     * True while the filter panel is open. The global layout listener skips its resizing pass
     * then, because that pass also hides the soft keyboard and would close it while the user
     * types.
     */
    Boolean editingCarFilter = false;
    /**
     * Single dialog shared by the three race loaders. Each loader replaces it with a new dialog,
     * and every dismissal acts on whichever dialog was stored last.
     */
    ProgressDialog progress;

    /**
     * Races keyed by decimal index strings "0" to "n-1". The loaders fill it in server order,
     * while insertRaceData puts a pushed race at "0" and shifts the rest up, so lower keys hold
     * the newer pushed races.
     */
    HashMap <String, lastRaceData> allRaces = new HashMap<>();
    /**
     * Rebuilt from each track-message reply; only its first entry is ever displayed.
     */
    ArrayList<trackMessageData> allTrackMessages = new ArrayList<>();

    /**
     * Key of the race on screen. The loaders reuse it as a running counter while they fill
     * allRaces, copy the count into totalRaces and then reset it to 0. swipeDown moves only while
     * it is below totalRaces - 1, and swipeUp only while it is above 0.
     */
    int currentRaceIndex = 0;
    int totalRaces = 0;
    /**
     * Bound in onCreate; the paging animations move it through translationY.
     */
    public LinearLayout timesheetBackground;
    public static boolean isAppRunning = false;
    /**
     * Created in onCreate (checkNewKey is recreated by every checkNewKey call) and cancelled in
     * onDestroy.
     */
    Timer loadTrackMessages;
    Timer ledFlashTimer;
    Timer checkNewKey;


    /**
     * Cancels the three timers so their tasks stop posting work to this activity. checkNewKey
     * cancels its previous timer before creating a new one, so cancelling the current field is
     * enough.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAppRunning = false;
        loadTrackMessages.cancel();
        ledFlashTimer.cancel();
        checkNewKey.cancel();
    }

    /**
     * Clears weAreActive so loaders started while paused do not show their progress dialog, and
     * drops the MQTT client; onResume rebuilds it through setupMQTT once broker settings are
     * known.
     */
    @Override
    protected void onPause() {
        super.onPause();
        weAreActive = false;
        Log.e("MQTT","OnPause");
        try {
            // Unsubscribe and close run only on a connected client; unregisterResources runs
            // whether or not it was connected. If the client is still null because settings never
            // arrived, the dereference throws and the catch block below absorbs it.
            if (mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(subscriptionTopic);
                mqttAndroidClient.close();
                Log.e("MQTT","Disconnected.");
            }
            mqttAndroidClient.unregisterResources();
            // With the field null, subscribeToTopic returns at once if a delayed resubscribe fires
            // after the pause.
            mqttAndroidClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back button is swallowed, so Back never finishes this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * Order matters here: the static context is stored before anything can call pxToDp, globalVars
     * is read before the first task uses it, and RetrieveTrackManager starts before everything
     * else because its key decrypts every other reply. Its onPostExecute runs on the main thread
     * only after onCreate returns, so the views bound below are ready by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.context = getApplicationContext();
        // Portrait is locked, so rotation never recreates the screen and the height-based text
        // sizing only meets one orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // The Application object serves as shared storage for URLs, keys and the no-time car state
        // that the tasks below read and write.
        globalVars = (Globals) getApplication();

        RetrieveTrackManager retrieveTrackManager = new RetrieveTrackManager();
        retrieveTrackManager .execute();
        // previousHour is still -1 here, so this call only starts the hourly check timer and does
        // not start a second track-manager fetch.
        checkNewKey();
        mainLayout = findViewById(R.id.mainLayout);
        // Hardware layers on the three layouts that the slide animations move.
        mainLayout.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        weatherLayoutIsVisible = false;
        weatherLayout = findViewById(R.id.weatherLayout);
        weatherLayout.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        // Both side panels start at X 0; the swipe handlers reposition them before each slide.
        weatherLayout.setX(0 );
        filterLayoutIsVisible = false;
        filterLayout = findViewById(R.id.filterLayout);
        filterLayout.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        filterLayout.setX(0 );

        leftLaneImageButton = findViewById(R.id.leftLaneSponsor);
        rightLaneImageButton = findViewById(R.id.rightLaneSponsor);
        streamingImageButton = findViewById(R.id.streamingSponsorImageButton);
        weatherImageButton = findViewById(R.id.weatherSponsorImageButton);
        entryTitle = findViewById(R.id.entryTitle);
        scrollTrackMessage = findViewById(R.id.scrollTrackMessage);
        // Bound to this activity, so a finished scan returns through onActivityResult.
        qrScan = new IntentIntegrator(MainActivity.this);

        ImageView trackLogo = findViewById(R.id.trackLogo);
        // Opens the track's web page in a browser; if no app can handle it, startActivity throws
        // and the catch block absorbs it.
        trackLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapleraceway.example/"));
                    startActivity(browse);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        leftLaneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link stays empty until RetrieveTrackUrls has filled it, and this length
                    // test keeps the button inert until then.
                    if (globalVars.leftLaneWebUrl.length() > 0) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.leftLaneWebUrl));
                        startActivity(browse);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rightLaneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same guard as the left lane: no link, no browser.
                    if (globalVars.rightLaneWebUrl.length()>0) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.rightLaneWebUrl));
                        startActivity(browse);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        streamingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Inert until RetrieveTrackUrls supplies the streaming sponsor's link.
                    if (globalVars.streamingSponsorUrl .length()>0) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.streamingSponsorUrl));
                        startActivity(browse);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        weatherImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Inert until RetrieveTrackUrls supplies the weather sponsor's link.
                    if (globalVars.weatherSponsorUrl .length()>0) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.weatherSponsorUrl));
                        startActivity(browse);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        noTimeCarButton = findViewById(R.id.notimeCarFilter);
        // Applies the saved no-time car as the filter, then runs the same close-and-apply steps as
        // a right swipe while the filter panel is open.
        noTimeCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply the no-time car as filter.
                carFilterEditText.setText(globalVars.noTimeCar);
                float width = mainLayout.getWidth();
                // Move filter layout to the left.
                filterLayout.setX(0 - width);
                // Slides the main layout back and the filter panel away.
                moveLayoutRightOut();
                filterLayoutIsVisible = false;
                editingCarFilter = false;
                // The filter field loses its role here, so the keyboard is closed explicitly.
                hideKeyboard();
                carFilter = carFilterEditText.getText().toString();
                // Reloads only when the text differs from the value saved when the panel opened;
                // unchanged text keeps the current list and index.
                if (!carFilter.equals(previousCarFilter)) {
                    if (!carFilter.equals("")) {
                        // Runs first so an expired code is cleared. Example: with a saved "NT42"
                        // past its expiry, noTimeCar becomes "" and the test below sends "NT42" to
                        // RetrieveCarRace instead.
                        validateNoTime();
                        // The length test keeps substring(0, 2) in range. A filter such as "NT42"
                        // that starts with "NT" and equals the saved, unexpired no-time car goes
                        // to RetrieveNoTimeCarRace; anything else, such as "742", goes to
                        // RetrieveCarRace.
                        if (carFilter.length()>2) {
                            if (carFilter.substring(0, 2).equals("NT") && globalVars.noTimeCar.equals(carFilter)) {
                                RetrieveNoTimeCarRace retrieveNoTimeCarRace = new RetrieveNoTimeCarRace();
                                retrieveNoTimeCarRace.execute();
                            } else {
                                RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                                retrieveCarRace.execute();
                            }
                        } else {
                            if (!carFilter.equals("")) {
                                RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                                retrieveCarRace.execute();
                            }
                        }
                        // Change the color of the entry title to indicate a filter is applied.
                        entryTitle.setText(carFilter);
                        // A translucent blue (alpha 0x30) behind the title marks an applied
                        // filter; "#00000000" in the empty-filter branch makes it transparent
                        // again.
                        entryTitle.setBackgroundColor(Color.parseColor("#300000FF"));
                    } else {
                        // An emptied filter returns the screen to the unfiltered list.
                        loadLastRaceData();
                        entryTitle.setText(R.string.entry_title);
                        entryTitle.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }
                // Stored after every close, so the next close compares against what is now
                // applied.
                previousCarFilter = carFilter;
            }
        });

        // The message bar is hidden and collapsed to height 0 so it takes no space until
        // RetrieveTracMessages finds an unexpired message; its layout height is saved first so it
        // can be restored.
        trackMessageLayout = findViewById(R.id.trackMessageLayout);
        trackMessageLayout.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = trackMessageLayout.getLayoutParams();
        previousTrackMessageHeight = params.height;
        params.height = 0;
        trackMessageLayout.setLayoutParams(params);

        carFilterEditText = findViewById(R.id.filterCar);
        // The listener sees every focus change in the window; the early return limits it to focus
        // leaving the filter field, which then hides the keyboard.
        carFilterEditText.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (oldFocus != carFilterEditText)
                    return;

                hideKeyboard();
            }
        });

        Button clearButton = findViewById(R.id.clearFilter);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only edits the text; the empty filter takes effect when the panel
                // closes.
                carFilterEditText.setText("");
            }
        });
        // Final so the swipe listener below can resize it when the panel opens.
        final TextView filterTitleTextView = findViewById(R.id.filterTitle);

        Button shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is offered only once at least one race has been loaded into the slip.
                if (allRaces.size()>0) {
                    shareImage();
                }
            }
        });

        ImageButton scanQRCode = findViewById(R.id.scanQRCode);
        scanQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt text comes from resources; the scan result is handled in
                // onActivityResult.
                qrScan.setPrompt(getResources().getString(R.string.scanfooter));
                qrScan.initiateScan();
            }
        });

        timesheetBackground = findViewById(R.id.timesheet);
        // Gestures on the slip: vertical swipes page through allRaces, horizontal swipes open and
        // close the side panels, and a double tap reloads the current list.
        timesheetBackground.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                // swipeUp moves to the next lower key, towards allRaces "0".
                swipeUp();
            }

            public void onSwipeRight() {
                // With both panels closed, a right swipe opens the weather panel; with the filter
                // panel open, it closes that panel and applies the filter; with the weather panel
                // open, it does nothing.
                if (!weatherLayoutIsVisible && !filterLayoutIsVisible) {
                    float width = mainLayout.getWidth();
                    // Move filter layout right.
                    filterLayout.setX(width);
                    // Move weather layout back to the left.
                    weatherLayout.setX(0);
                    // Retrieve weather information.
                    retrieveWeatherURLs();
                    moveLayoutRight();
                    weatherLayoutIsVisible = true;
                } else if (filterLayoutIsVisible){
                    // Closing the filter panel: the same steps as the no-time button after it has
                    // filled in the field.
                    float width = mainLayout.getWidth();
                    // Move filter layout to the left.
                    filterLayout.setX(0 - width);
                    moveLayoutRightOut();
                    filterLayoutIsVisible = false;
                    editingCarFilter = false;
                    hideKeyboard();
                    carFilter = carFilterEditText.getText().toString();
                    // Unchanged text skips the query and keeps the list and index on screen.
                    if (!carFilter.equals(previousCarFilter)) {
                        if (!carFilter.equals("")) {
                            validateNoTime();
                            if (carFilter.length()>2) {
                                // Same loader choice as the no-time button: an unexpired "NT" code
                                // goes to the no-time loader, and every other non-empty filter
                                // goes to the car loader.
                                if (carFilter.substring(0, 2).equals("NT") && globalVars.noTimeCar.equals(carFilter)) {
                                    RetrieveNoTimeCarRace retrieveNoTimeCarRace = new RetrieveNoTimeCarRace();
                                    retrieveNoTimeCarRace.execute();
                                } else {
                                    RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                                    retrieveCarRace.execute();
                                }
                            } else {
                                RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                                retrieveCarRace.execute();
                            }
                            // Change the color of the entry title to indicate a filter is applied.
                            entryTitle.setText(carFilter);
                            entryTitle.setBackgroundColor(Color.parseColor("#300000FF"));
                        } else {
                            loadLastRaceData();
                            entryTitle.setText(R.string.entry_title);
                            entryTitle.setBackgroundColor(Color.parseColor("#00000000"));
                        }
                    }
                    previousCarFilter = carFilter;
                }
            }

            public void onSwipeLeft() {
                // A left swipe closes the weather panel if it is open; otherwise it opens the
                // filter panel if that panel is closed.
                if (weatherLayoutIsVisible) {
                    moveLayoutLeft();
                    weatherLayoutIsVisible = false;
                } else {
                    if (!filterLayoutIsVisible) {
                        float width = mainLayout.getWidth();
                        // Move filter layout to the left.
                        filterLayout.setX(0 - width);
                        moveLayoutLeftOut();
                        filterLayoutIsVisible = true;
                        // change the size of the text.
                        int height = carFilterEditText.getHeight();
                        // Text sizes follow each view's current pixel height through pxToDp.
                        carFilterEditText.setTextSize(pxToDp(height));
                        // Set while the panel opens, so the global layout listener stops hiding
                        // the keyboard while the user types.
                        editingCarFilter = true;

                        // The clear button is sized from its own height, and the filter title from
                        // half of its height.
                        height = clearButton.getHeight();
                        clearButton.setTextSize(pxToDp(height));
                        height = filterTitleTextView.getHeight ();
                        filterTitleTextView.setTextSize(pxToDp(height / 2));

                        // Snapshot that the close path compares against to tell whether the filter
                        // text changed.
                        previousCarFilter = carFilter;
                    }
                }
            }

            public void onSwipeBottom() {
                swipeDown();
            }

            // Refetches unconditionally, unlike closing the panel, which first compares with
            // previousCarFilter; the same "NT" and length rules pick the loader.
            public void onDoubleTapDetected() {
                if (!carFilter.equals("")) {
                    validateNoTime();
                    if (carFilter.length()>2) {
                        if (carFilter.substring(0, 2).equals("NT") && globalVars.noTimeCar.equals(carFilter)) {
                            RetrieveNoTimeCarRace retrieveNoTimeCarRace = new RetrieveNoTimeCarRace();
                            retrieveNoTimeCarRace.execute();
                        } else {
                            RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                            retrieveCarRace.execute();
                        }
                    } else {
                        RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                        retrieveCarRace.execute();
                    }
                    // Change the color of the entry title to indicate a filter is applied.
                    entryTitle.setText(carFilter);
                    entryTitle.setBackgroundColor(Color.parseColor("#300000FF"));
                } else {
                    // With no filter, a double tap reloads the unfiltered list.
                    loadLastRaceData();
                }
            }
        });

        // Touch listener on the filter to hide the keyboard if shown.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the panel outside the field closes the keyboard.
                hideKeyboard();
            }
        });

        // Adjust the text size of all textviews in the layout.
        ViewTreeObserver vto = filterLayout.getViewTreeObserver();
        // Runs on every layout pass of the tree. Each label gets a text size derived from its own
        // height through pxToDp, so the slip scales with the screen; the pass is skipped while the
        // filter is being edited because hideKeyboard would close the keyboard.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!editingCarFilter) {
                    hideKeyboard();
                    TextView textView;
                    int height;
                    // Adjust each text size based on the height of its own view.
                    textView = findViewById(R.id.entryTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.dialinTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.reactionTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.sixtyTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.threethirtyTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.sixsixtymphTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.sixsixtyetTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.thousandTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.quartermphTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.quarteretTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.runInfo);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.diffTitle);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.temperature);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.pressure);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.relhumidity);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.densityaltitude);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                    textView = findViewById(R.id.notimeCarFilter);
                    height = textView.getHeight();
                    textView.setTextSize(pxToDp(height));
                }
            }
        });

        // now let's setup all options from speaker

        speakerImageButton = findViewById(R.id.speaker);
        // LibVLC options: no audio time-stretching, and a 10000 ms network cache for streams
        // opened through this instance.
        final ArrayList<String> args = new ArrayList<>();
        args.add("--no-audio-time-stretch");
        args.add("--network-caching=10000");
        // One LibVLC instance is shared by the radio player and the training-video player.
        mLibVLC = new LibVLC(this, args);
        try {
            // The player's HTTP user agent carries the app's version name; a failure here only
            // loses the custom agent.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "v" + pInfo.versionName;
            mLibVLC.setUserAgent(MainActivity.PREF_UNIQUE_ID, MainActivity.PREF_UNIQUE_ID + "/" + version
                    + " (Android, racingapps.example)");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Radio player, reused for every start and stop of the stream; the training video uses its
        // own player.
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // Toggle the radio stream on and off.
        speakerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting goes through checkInternetConnection, which picks the stream and may
                // first ask about mobile data; stopping releases the Wi-Fi lock taken in
                // prepareRadio.
                if (!mMediaPlayer.isPlaying()) {
                    checkInternetConnection();
                } else {
                    mMediaPlayer.stop();
                    speakerImageButton.setImageResource(R.drawable.speakersmallon);
                    wifiLock.release();
                    wifiLock=null;
                }
            }
        });

        // Retrieve the current version.
        try {
            // Shows the installed version name in the versionId label.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "v" + pInfo.versionName;
            TextView versionIdTextView = findViewById(R.id.versionId);
            versionIdTextView.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Handler videoHandler = new Handler();
        // Offers the training video two seconds after creation; the Handler belongs to the main
        // thread, so the dialog is built there.
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                askToShowVideo();
            }
        }, 2000);

        // Runs at once and then every 60000 ms. The task hops to the UI thread because the loader
        // updates views and is started with execute; loadTrackMessages itself does nothing until
        // the message URL is known.
        loadTrackMessages = new Timer();
        TimerTask myTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadTrackMessages();
                    }
                });
            }
        };
        loadTrackMessages.scheduleAtFixedRate(myTask, 0, 60000);

        // Blink driver: every 700 ms it flips flashTimer and paints the flagged fields in one of
        // two states, so each flagged field completes an on/off cycle every 1.4 s. showRace sets
        // the flags, and reaction fields whose flag is false keep the background showRace gave
        // them.
        ledFlashTimer = new Timer();
        TimerTask ledFlashTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView reactionLeftTextView, reactionRightTextView;
                        reactionLeftTextView = findViewById(R.id.reaction_left);
                        reactionRightTextView = findViewById(R.id.reaction_right);
                        TextView carIdLeftTextView, carIdRightTextView;
                        carIdLeftTextView = findViewById(R.id.entry_left);
                        carIdRightTextView = findViewById(R.id.entry_right);
                        // In this half, flagged reaction fields turn opaque white and both
                        // car-number backgrounds turn transparent.
                        if (flashTimer) {
                            if (flashLeftReaction)
                                reactionLeftTextView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                            if (flashRightReaction)
                                reactionRightTextView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                            if (flashLeftCarId) {
                                carIdLeftTextView.setBackgroundColor(Color.parseColor("#00000000"));
                                carIdRightTextView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                            if (flashRightCarId) {
                                carIdRightTextView.setBackgroundColor(Color.parseColor("#00000000"));
                                carIdLeftTextView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                            flashTimer = false;
                        } else {
                            if (flashLeftReaction)
                                reactionLeftTextView.setBackgroundColor(Color.parseColor("#B2FF0000"));
                            if (flashRightReaction)
                                reactionRightTextView.setBackgroundColor(Color.parseColor("#B2FF0000"));
                            if (flashLeftCarId) {
                                carIdLeftTextView.setBackground(getResources().getDrawable(R.drawable.leftgreenbackground));
                                carIdRightTextView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                            if (flashRightCarId) {
                                carIdRightTextView.setBackground(getResources().getDrawable(R.drawable.rightgreenbackground));
                                carIdLeftTextView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                            flashTimer = true;
                        }
                    }
                });
            }
        };
        // No initial delay; the first tick paints the red and green state.
        ledFlashTimer.scheduleAtFixedRate(ledFlashTask,0,700);

        // Restore the saved no-time car.
        SharedPreferences sharedpref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        globalVars.noTimeCar = sharedpref.getString("notimecar", "");
        globalVars.noTimeCarQrCode = sharedpref.getString("notimeqrcode", "");
        globalVars.notimeExpiration = sharedpref.getLong("notimeexpiration",0);
        // Clears the restored values if their expiry has passed, so the button below is enabled
        // only for a code still in date.
        validateNoTime();
        if (!globalVars.noTimeCar.equals("")){
            noTimeCarButton.setText(globalVars.noTimeCar);
            noTimeCarButton.setEnabled(true);
        }
    }

    /**
     * Expiry is in epoch seconds. Example: a code scanned at 1000000 s gets 1172800; a check at
     * 1172800 keeps it, and one at 1172801 clears the car, the QR text and the expiry, disables
     * the button and writes the empty values back. With nothing saved the expiry is 0, so every
     * call takes this branch and rewrites empty values.
     */
    void validateNoTime(){
        if (globalVars.notimeExpiration<(System.currentTimeMillis()/1000)) {
            globalVars.noTimeCar = "";
            globalVars.noTimeCarQrCode = "";
            globalVars.notimeExpiration = 0;
            // The button falls back to its generic resource label and cannot be pressed.
            noTimeCarButton.setText(getResources().getString(R.string.notime));
            noTimeCarButton.setEnabled(false);
            SharedPreferences sharedpref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedpref.edit();
            prefsEditor.putString("notimecar",globalVars.noTimeCar);
            prefsEditor.putString("notimeqrcode",globalVars.noTimeCarQrCode);
            prefsEditor.putLong("notimeexpiration",globalVars.notimeExpiration);
            // commit writes synchronously, so the cleared values are on disk before the method
            // returns.
            prefsEditor.commit();
        }
    }

    // Get the results:
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() == null) {
                Toast.makeText(this, getResources().getString(R.string.notfound), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // String.getBytes uses the platform default charset. AES accepts only 16-, 24-
                    // or 32-byte keys and CBC needs a 16-byte IV; anything else makes init throw
                    // into the catch block below.
                    byte[] key = (globalVars.notimeEncryptionKey).getBytes();
                    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    byte[] iv = (globalVars.notimeIvKey).getBytes();
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
                    byte[] decrypted = cipher.doFinal(hexStringToByteArray(result.getContents()));
                    // The decrypted bytes are read as UTF-8 text to give the car number.
                    String decryptedCarID = new String(decrypted,"UTF-8");
                    Log.e("AES",decryptedCarID);
                    // Everything seems to be ok.
                    SharedPreferences sharedpref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = sharedpref.edit();
                    globalVars.noTimeCar = decryptedCarID;
                    // The hex text, not the decrypted number, is kept because
                    // RetrieveNoTimeCarRace appends it to its request URL.
                    globalVars.noTimeCarQrCode = result.getContents();
                    // set expiration time.
                    globalVars.notimeExpiration = EXPIRATIONTIME + (System.currentTimeMillis()/1000);
                    prefsEditor.putString("notimecar",globalVars.noTimeCar);
                    prefsEditor.putString("notimeqrcode",globalVars.noTimeCarQrCode);
                    prefsEditor.putLong("notimeexpiration",globalVars.notimeExpiration);
                    prefsEditor.commit();
                    // The button now shows the car number and applies it as a filter when pressed.
                    noTimeCarButton.setText(decryptedCarID);
                    noTimeCarButton.setEnabled(true);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.notfound), Toast.LENGTH_LONG).show();
                    } catch (Exception ee){
                        ee.printStackTrace();

                    }

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Two hex digits per byte, high nibble first: "1Fa0" gives 0x1F (1 × 16 + 15 = 31) and 0xA0
     * (10 × 16 = 160, stored as byte -96). An odd length makes charAt(i + 1) throw
     * StringIndexOutOfBoundsException, and a non-hex character gives digit -1 without any
     * exception.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Steps two characters at a time, so index i / 2 is the output byte.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Upper-case digit table used by byteArrayToHexString.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Inverse of hexStringToByteArray, with upper-case output. Masking with 0xFF turns a signed
     * byte such as -96 into 160 before it is split into "A" and "0".
     */
    public static String byteArrayToHexString(byte [] byteArray) {
        char [] hexChars = new char [byteArray.length * 2];
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i] & 0xFF;
            hexChars[i * 2] = hexArray [v >>> 4];
            hexChars[i * 2 + 1] = hexArray [v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font scale: 20 at a scaledDensity of
     * 3.0 gives 60.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp*(context.getResources().getDisplayMetrics().scaledDensity));
    }

    /**
     * Divides by scaledDensity and then by 1.5, truncating through the int cast. For a 90 px view
     * at scaledDensity 3.0: 90 / 3 = 30 and 30 / 1.5 = 20. setTextSize reads 20 as sp, which is 60
     * px, so callers get text about two thirds of the view's height.
     */
    public static int pxToDp(int px) {
        return Math.round((int) ((px/(context.getResources().getDisplayMetrics().scaledDensity))/1.5));
    }


    /**
     * Uses this activity's own preferences. The counter rises on every call whether or not the
     * dialog appears, so the offer shows on the first three launches (counts 0, 1 and 2) and stops
     * once the stored value reaches 3.
     */
    void askToShowVideo(){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int usageCount = sharedPref.getInt("usage", 0);
        Log.e("Usage","USAGE: " + usageCount );
        if (usageCount<3) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            // set title
            alertDialogBuilder.setTitle(R.string.training);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.instructions)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Accepting starts the video but leaves the counter rising as usual.
                            showVideo();
                        }
                    })
                    .setNegativeButton("Nah!",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Runs after the increment at the end of the method has already been
                            // committed, because dialog clicks come later; writing 5 overrides it
                            // and stops the offer from showing again.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Do not show it anymore.
                            editor.putInt("usage", 5);
                            editor.commit();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        // Committed each call, so the count survives restarts.
        usageCount++;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("usage", usageCount);
        editor.commit();
    }

    /**
     * Player for the training video, kept separate from the radio player.
     */
    private MediaPlayer mVideoPlayer = null;
    void showVideo(){
        final RelativeLayout videoLayout = findViewById(R.id.videolayout);
        // Stays registered, so every later layout pass resizes VLC's output window to the layout's
        // current size. It is attached before the layout becomes visible, so the first visible
        // pass already sizes the output.
        videoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mVideoPlayer.getVLCVout().setWindowSize(videoLayout.getWidth(), videoLayout.getHeight());
            }
        });
        videoLayout.setVisibility(View.VISIBLE);
        surfaceVideo = findViewById(R.id.trainingVideo);
        final DisplayManager dm = new DisplayManager(this, null, false, false, false);
        mVideoPlayer = new MediaPlayer(mLibVLC);
        // The first two characters of the locale string decide the video: "fr_CA" selects the
        // French URL, anything else the English one.
        String language = Locale.getDefault().toString().substring(0,2);
        if (language.equals("fr")){
            videoMedia = new Media(mLibVLC, Uri.parse(globalVars.trainingVideoFrUrl));
        } else {
            videoMedia = new Media(mLibVLC, Uri.parse(globalVars.trainingVideoEnUrl));
        }

        // Hardware decoding is enabled without being forced.
        videoMedia.setHWDecoderEnabled(true, false);
        mVideoPlayer.setMedia(videoMedia);
        // Attaches the player's output to the video layout through the DisplayManager created
        // above.
        mVideoPlayer.attachViews(surfaceVideo, dm, false, false);
        mVideoPlayer.play();
        ImageButton closeVideoImageButton = findViewById(R.id.closeVideoButton);
        // Closing and reaching the end both stop the player, hide the layout and release the
        // DisplayManager.
        closeVideoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoPlayer.stop();
                videoLayout.setVisibility(View.GONE);
                dm.release();
            }
        });

        // Only EndReached acts; the other cases only log or are ignored.
        mVideoPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch(event.type) {
                    //Handle VLC event
                    case MediaPlayer.Event.EndReached:
                        Log.d(TAG, "End Reached");
                        mVideoPlayer.stop();
                        videoLayout.setVisibility(View.GONE);
                        dm.release();
                        break;
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "Playing");
                        break;
                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, "Stopped");
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        Log.d(TAG, "Encountered Error");
                        break;
                    case MediaPlayer.Event.TimeChanged:
                        break;
                    case MediaPlayer.Event.PositionChanged:
                        break;
                    case MediaPlayer.Event.Vout:
                        break;
                    case MediaPlayer.Event.Buffering:
                        Log.d(TAG, "Buffering..." + event.getBuffering());
                        break;
                    case MediaPlayer.Event.Opening:
                        Log.d(TAG, "Opening");
                        break;
                    case MediaPlayer.Event.MediaChanged:
                        break;
                    case MediaPlayer.Event.ESAdded:
                        break;
                    case MediaPlayer.Event.ESDeleted:
                        break;
                    case MediaPlayer.Event.ESSelected:
                        break;
                    case MediaPlayer.Event.LengthChanged:
                        break;
                    case MediaPlayer.Event.SeekableChanged:
                        break;
                    case MediaPlayer.Event.PausableChanged:
                        break;
                    case 1280: // Started
                        Log.d(TAG, "Started");
                        break;

                }
            }
        });
    }

    void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //Only hide the keyboard if a view currently has focus.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Marks the activity active so loaders may show their dialog. Races are reloaded only after
     * the track URLs have arrived and a race has been shown before; on a fresh start that is not
     * the case, and the startup chain loads them instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        weAreActive = true;
        Log.e("MQTT","OnResume");
        if (!globalVars.lastrace.equals("") && (!leftEntry.equals("") || !rightEntry.equals(""))) {
            // now retrieve the last race for the current filter
            if (!carFilter.equals("")) {
                RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                retrieveCarRace.execute();
            } else {
                loadLastRaceData();
            }
        }

        // The topic keeps its initial "" literal until RetrieveSecretCodes stores one, so this
        // rebuilds the client dropped in onPause only after broker settings were received.
        if (subscriptionTopic!="") {
            setupMQTT();
        }
    }

    /**
     * Called at startup and from every failure to decode a reply. Once the timer has ticked
     * (previousHour >= 0), a failure re-reads the track manager at once, so a changed key is
     * picked up without waiting for the hour. The timer is then restarted: the first tick runs
     * immediately, then every 60000 ms.
     */
    private void checkNewKey() {
        if (previousHour >= 0) {
            // A reply failed: read the track manager info again now.
            RetrieveTrackManager retrieveTrackManager = new RetrieveTrackManager();
            retrieveTrackManager .execute();
        }
        // The old timer is cancelled first, so repeated failures leave only one timer running.
        if (checkNewKey != null) {
            checkNewKey.cancel();
        }
        checkNewKey = new Timer();
        TimerTask myTask = new TimerTask() {
            public void run() {
                Calendar calendar = Calendar.getInstance();
                // Calendar.HOUR is the 12-hour field, 0 to 11, but it still changes every hour: 9
                // at 9:59 then 10 at 10:00 triggers a fetch, and 11 then 0 at noon also differs.
                int currentHour = calendar.get(Calendar.HOUR);
                if (currentHour !=previousHour && previousHour>=0) {
                    RetrieveTrackManager retrieveTrackManager = new RetrieveTrackManager();
                    retrieveTrackManager .execute();
                }
                // Recorded on every tick, including the first, so the first tick of the process
                // never fetches.
                previousHour = currentHour;
            }
        };
        checkNewKey.schedule(myTask, 0,60000);
    }

    /**
     * Runs RetrieveSecretCodes, which ends in setupMQTT.
     */
    public void loadSecrets() {
        RetrieveSecretCodes retrieveSecretCodes = new RetrieveSecretCodes();
        retrieveSecretCodes.execute();
    }

    /**
     * True between onResume and onPause; the loaders show their progress dialog only while it is
     * true.
     */
    private Boolean weAreActive = false;

    /**
     * Starts RetrieveLastRace, which replaces allRaces with the unfiltered list.
     */
    public void loadLastRaceData() {
        RetrieveLastRace retrieveLastRace = new RetrieveLastRace();
        retrieveLastRace.execute();
    }

    // Flash states of the time slip fields.
    private Boolean flashTimer = false;
    /**
     * Set by showRace and read by the 700 ms blink task: the car flags mark the winning lane, the
     * reaction flags mark a flagged reaction in that lane.
     */
    private Boolean flashLeftCarId = false;
    private Boolean flashRightCarId = false;
    private Boolean flashLeftReaction = false;
    private Boolean flashRightReaction = false;

    /**
     * A null race, such as allRaces.get of a missing key after an empty reply, is ignored. Each
     * field is formatted and its text size recomputed from its view height; the first value that
     * fails to parse ends the block and leaves later fields showing the previous race.
     */
    public void showRace(lastRaceData newRace) {
        if (newRace!=null) {
            Date date;
            String formattedDate = "";
            try {
                // 12-hour pattern with the default locale's marker; locales that print "a.m." or
                // "p.m." are normalised below, so "03:15:07 p.m." becomes "03:15:07 PM".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                // raceDate must be whole epoch seconds that fit in an int; otherwise the date
                // stays blank and the rest still renders. The 1000L multiply is done in long, so
                // 1700000000 × 1000 does not overflow.
                Integer timeInt = Integer.valueOf(newRace.raceDate);
                date = new Date(timeInt * 1000L); // *1000 is to convert seconds to milliseconds
                formattedDate = sdf.format(date);
                formattedDate = formattedDate.replace("a.m.","AM");
                formattedDate = formattedDate.replace("p.m.","PM");

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                TextView textView;
                int height;
                textView = findViewById(R.id.racedate);
                textView.setText(formattedDate);
                int decimalPlaces = 3;
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                textView = findViewById(R.id.entry_left);
                textView.setText(newRace.carNumberLeft);
                // Recorded so onResume knows a race has been shown.
                leftEntry = newRace.carNumberLeft;
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 2;
                // String.format uses the default locale, so a French device prints "7,50" for a
                // dial-in of 7.5. Dial-ins and speeds get 2 decimals, times get 3.
                String result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.dialInLeft));
                textView = findViewById(R.id.dialin_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.reactionLeft));
                textView = findViewById(R.id.reaction_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // A "bye" lane (in any case) is never flagged. Otherwise a negative reaction such
                // as "-0.012", or the exact text "9.999", paints the field red and sets its flag
                // so the blink task alternates it.
                if (!newRace.carNumberLeft.toLowerCase().equals("bye")) {
                    if ((Double.parseDouble(newRace.reactionLeft) < 0) || newRace.reactionLeft.equals("9.999")) {
                        textView.setBackgroundColor(Color.parseColor("#B2FF0000"));
                        flashLeftReaction = true;
                    } else {
                        textView.setBackgroundColor(Color.parseColor("#00000000"));
                        flashLeftReaction = false;
                    }
                } else {
                    textView.setBackgroundColor(Color.parseColor("#00000000"));
                    flashLeftReaction = false;
                }

                // decimalPlaces is still 3 from the reaction, so the 60 ft and 330 ft times get 3
                // decimals.
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet60Left));
                textView = findViewById(R.id.sixty_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet330Left));
                textView = findViewById(R.id.threethirty_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.mph660Left));
                textView = findViewById(R.id.sixsixtymph_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet660Left));
                textView = findViewById(R.id.sixsixty_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.mph1320Left));
                textView = findViewById(R.id.treizevinghtmph_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet1320Left));
                textView = findViewById(R.id.treizevinght_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // Now let's format the data for feet1000
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet1000Left));
                textView = findViewById(R.id.thousandfeet2_left);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // The two margin views are only sized here; their text is chosen in the winner
                // block below.
                textView = findViewById(R.id.mov_left);
                TextView diffTextView = findViewById(R.id.mov_right);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                height = diffTextView.getHeight();
                diffTextView.setTextSize(pxToDp(height));

                textView = findViewById(R.id.className);
                textView.setText(newRace.className);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                textView = findViewById(R.id.runInfo);
                textView.setText(newRace.runInfo);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                textView = findViewById(R.id.roundInfo);
                textView.setText(newRace.roundInfo);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                textView = findViewById(R.id.entry_right);
                textView.setText(newRace.carNumberRight);
                // Recorded for onResume, like leftEntry.
                rightEntry = newRace.carNumberRight;
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // "LEFT" marks a left win; any other value, including an empty string, is treated
                // as a right win. The winner's margin shows "foul" for "-99.9999", "0.000" for "0"
                // and the raw text otherwise; the loser's margin is cleared and its car number
                // made transparent, while the winner's number gets the green drawable and the
                // blink flag.
                if (newRace.winner.equals("LEFT")) {
                    if (newRace.diffLeft.equals("-99.9999")) {
                        // we have red light!
                        diffTextView = findViewById(R.id.mov_left);
                        diffTextView.setText("foul");
                    } else if (!newRace.diffLeft.equals("0")) {
                        diffTextView = findViewById(R.id.mov_left);
                        diffTextView.setText(newRace.diffLeft);
                    } else {
                        diffTextView = findViewById(R.id.mov_left);
                        diffTextView.setText("0.000");
                    }
                    diffTextView = findViewById(R.id.mov_right);
                    diffTextView.setText("");
                    textView = findViewById(R.id.entry_left);
                    textView.setBackground(getResources().getDrawable(R.drawable.leftgreenbackground));
                    textView = findViewById(R.id.entry_right);
                    textView.setBackgroundColor(Color.parseColor("#00000000"));
                    flashLeftCarId = true;
                    flashRightCarId = false;
                } else {
                    diffTextView = findViewById(R.id.mov_left);
                    diffTextView.setText("");
                    if (newRace.diffRight.equals("-99.9999")) {
                        // we have red light!
                        diffTextView = findViewById(R.id.mov_right);
                        diffTextView.setText("foul");
                    } else if (!newRace.diffRight.equals("0")) {
                        diffTextView = findViewById(R.id.mov_right);
                        diffTextView.setText(newRace.diffRight);
                    } else {
                        diffTextView = findViewById(R.id.mov_right);
                        diffTextView.setText("0.000");
                    }
                    textView = findViewById(R.id.entry_left);
                    textView.setBackgroundColor(Color.parseColor("#00000000"));
                    textView = findViewById(R.id.entry_right);
                    textView.setBackground(getResources().getDrawable(R.drawable.rightgreenbackground));
                    flashLeftCarId = false;
                    flashRightCarId = true;
                }

                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.dialInRight));
                textView = findViewById(R.id.dialin_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));


                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.reactionRight));
                textView = findViewById(R.id.reaction_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                // Same flag rule as the left lane: a bye is never flagged, and a negative reaction
                // or "9.999" is.
                if (!newRace.carNumberRight.toLowerCase().equals("bye")) {
                    if ((Double.parseDouble(newRace.reactionRight) < 0) || newRace.reactionRight.equals("9.999")) {
                        textView.setBackgroundColor(Color.parseColor("#B2FF0000"));
                        flashRightReaction = true;
                    } else {
                        textView.setBackgroundColor(Color.parseColor("#00000000"));
                        flashRightReaction = false;
                    }
                } else {
                    textView.setBackgroundColor(Color.parseColor("#00000000"));
                    flashRightReaction = false;
                }


                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet60Right));
                textView = findViewById(R.id.sixty_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet330Right));
                textView = findViewById(R.id.threethirty_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.mph660Right));
                textView = findViewById(R.id.sixsixtymph_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet660Right));
                textView = findViewById(R.id.sixsixty_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.mph1320Right));
                textView = findViewById(R.id.treizevinghtmph_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet1320Right));
                textView = findViewById(R.id.treizevinght_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // Now let's handle the feet 1000 for right lane.
                decimalPlaces = 3;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.feet1000Right));
                textView = findViewById(R.id.thousandfeet2_right);
                textView.setText(result);
                height = textView.getHeight();
                textView.setTextSize(pxToDp(height));

                // Weather at race time: temperature with 1 decimal and °C, pressure with 2
                // decimals in inHg, humidity and density altitude rounded to whole numbers, so
                // "45.6" shows "46 %".
                decimalPlaces = 1;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.temp));
                textView = findViewById(R.id.temperature);
                textView.setText(result + (char) 0x00B0 + "C");

                decimalPlaces = 2;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.pressure));
                textView = findViewById(R.id.pressure);
                textView.setText(result + " InHg");

                decimalPlaces = 0;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.rh));
                textView = findViewById(R.id.relhumidity);
                textView.setText(result + " %");

                decimalPlaces = 0;
                result = String.format("%." + decimalPlaces + "f",Double.valueOf(newRace.da));
                textView = findViewById(R.id.densityaltitude);
                textView.setText(result + "ft");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Slip animation from bottom to top of the screen
    public void SwipeUpSlip(){
        final LinearLayout holder = findViewById(R.id.timesheet);

        // Calculate vertical movement: View height + 100px margin
        float verticalOffset = holder.getHeight() + 100;

        // Create animation from 0 to -verticalOffset (moves view up)
        ValueAnimator animator = ValueAnimator.ofFloat(0, -verticalOffset);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the Y axis
                holder.setTranslationY(currentValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // render the new details
                showRace(allRaces.get("0"));
                // Get the phone resolution.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Create animation from the screen bottom to 0 (moves view back up into place)
                ValueAnimator animator2 = ValueAnimator.ofFloat(displayMetrics.heightPixels, 0);
                animator2.setInterpolator(new AccelerateDecelerateInterpolator());
                animator2.setDuration(500);
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float currentValue = (float) animation.getAnimatedValue();
                        // We translate along the Y axis
                        holder.setTranslationY(currentValue);
                    }
                });
                animator2.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    // Retrieve the track URL's
    void retrieveTrackURLs(){
        RetrieveTrackUrls retrieveTrackUrls = new RetrieveTrackUrls();
        retrieveTrackUrls.execute();
    }

    // Load track Messages.
    void loadTrackMessages(){
        // The length test (more than 10 characters) keeps this inert until RetrieveTrackUrls has
        // stored a message URL.
        if (globalVars.trackMessagesUrl.length()>10) {
            RetrieveTracMessages retrieveTracMessages = new RetrieveTracMessages();
            retrieveTracMessages.execute();
        }
    }

    // Retrieve the streaming URL's
    void retrieveStreamingURLs(){
        RetrieveStreamingUrls retrieveStreamingUrls = new RetrieveStreamingUrls();
        retrieveStreamingUrls.execute();
    }

    /**
     * Server values may use a comma as the decimal separator, so it is replaced before parsing:
     * "21,47" becomes 21.47 and shows "21.5". DecimalFormat formats with the default locale and
     * the result is written back, so a stored "21,5" is turned back into "21.5" on the next call.
     */
    void showWeatherInfo(){
        TextView textView;
        int height;

        globalVars.temperature = globalVars.temperature.replace(",", ".");
        Double passInFloat = Double.valueOf(globalVars.temperature);
        DecimalFormat df = new DecimalFormat("0.0");
        globalVars.temperature = df.format(passInFloat);
        textView = findViewById(R.id.weatherTemp);
        textView.setText(globalVars.temperature + (char) 0x00B0 + "C");

        globalVars.rh = globalVars.rh.replace(",", ".");
        passInFloat = Double.valueOf(globalVars.rh);
        df = new DecimalFormat("0");
        globalVars.rh = df.format(passInFloat);
        textView = findViewById(R.id.weatherHumidity);
        textView.setText(globalVars.rh + "%");

        globalVars.pressure = globalVars.pressure.replace(",", ".");
        passInFloat = Double.valueOf(globalVars.pressure);
        df = new DecimalFormat("0.00");
        globalVars.pressure = df.format(passInFloat);
        textView = findViewById(R.id.weatherPressure);
        textView.setText(globalVars.pressure);

        globalVars.dewPoint = globalVars.dewPoint.replace(",", ".");
        passInFloat = Double.valueOf(globalVars.dewPoint);
        df = new DecimalFormat("0.0");
        globalVars.dewPoint = df.format(passInFloat);
        textView = findViewById(R.id.weatherDewPoint);
        textView.setText(globalVars.dewPoint + (char) 0x00B0 + "C");

        // Density altitude skips the comma step; the locale formatter adds grouping and rounds
        // half-even to no decimals, so 1234.6 shows "1,235ft" under an English locale.
        Double DAFloat = Double.valueOf(globalVars.da);
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(0);
        String daRounded = formatter.format(DAFloat);
        textView = findViewById(R.id.weatherDA);
        textView.setText(daRounded + "ft");

        // Now calculate proper size of the text from the temperature view height.
        height = ((TextView) findViewById(R.id.weatherTemp)).getHeight();
        // All five values share one size: 85 % of the temperature view's height, passed through
        // pxToDp.
        int textSize = (int) (height * 0.85);
        ((TextView) findViewById(R.id.weatherTemp)).setTextSize(pxToDp(textSize));
        ((TextView) findViewById(R.id.weatherHumidity)).setTextSize(pxToDp(textSize));
        ((TextView) findViewById(R.id.weatherPressure)).setTextSize(pxToDp(textSize));
        ((TextView) findViewById(R.id.weatherDewPoint)).setTextSize(pxToDp(textSize));
        ((TextView) findViewById(R.id.weatherDA)).setTextSize(pxToDp(textSize));
    }

    void retrieveWeatherURLs(){
        RetrieveWeatherUrls retrieveWeatherUrls = new RetrieveWeatherUrls();
        retrieveWeatherUrls.execute();
    }

    // Media player for the streaming
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private Media videoMedia = null;

    /**
     * Synchronized so that concurrent first calls cannot create two ids. Lookup order is the
     * static cache, then preferences, else a new random UUID that is committed, so the id stays
     * the same across launches while the app's data is kept.
     */
    public synchronized static String uniqueClientID(Context context) {
        if (MainActivity.uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    MainActivity.PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            MainActivity.uniqueID = sharedPrefs.getString(MainActivity.PREF_UNIQUE_ID, null);
            if (MainActivity.uniqueID == null) {
                MainActivity.uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(MainActivity.PREF_UNIQUE_ID, MainActivity.uniqueID);
                editor.commit();
            }
        }
        return MainActivity.uniqueID;
    }

    /**
     * Does nothing unless the server, user and topic are all set. Any previous client is
     * unsubscribed, closed and unregistered, then a new one is built with the same client id.
     */
    void setupMQTT() {
        if (serverUri != "" && mqttUser != "" && subscriptionTopic != "") {
            if (mqttAndroidClient != null) {
                try {
                    mqttAndroidClient.unsubscribe(subscriptionTopic);
                    mqttAndroidClient.close();
                    mqttAndroidClient.unregisterResources();
                    Log.e("MQTT", "Disconnected.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mqttAndroidClient = null;
            }
            // A fixed prefix plus the installation UUID without dashes: the UUID's 36 characters
            // lose 4 dashes, leaving 32 hex characters after the prefix.
            clientId = "Napierville" + uniqueClientID(this).replace("-", "");
            mqttAndroidClient = new MqttAndroidClient(this.getApplicationContext(), serverUri, clientId);
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean b, String s) {
                    // b is true only for a reconnect. Resubscribing also waits for mqttConnected,
                    // so it only follows an initial subscription that worked, and it runs 2 s
                    // later.
                    if (b && mqttConnected) {
                        // reconnection completed
                        final Handler mqttHandler = new Handler();
                        mqttHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subscribeToTopic();
                            }
                        }, 2000);
                    }
                }

                @Override
                public void connectionLost(Throwable throwable) {
                    Log.e("mqtt:", "Connection Lost: ");
                    try {
                        mqttAndroidClient.unsubscribe(subscriptionTopic);
                        Log.e("MQTT", "Disconnected.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keep the client: it reconnects by itself, and subscribes again.
                    final Handler mqttHandler = new Handler();
                    mqttHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subscribeToTopic();
                        }
                    }, 2000);
                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                    Log.e("mqtt:", "Message Received: " + mqttMessage.getPayload().toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    Log.e("mqtt:", "Delivery Completed: ");
                }
            });

            // Automatic reconnect, a persistent session (clean session off), a 10 s connect
            // timeout, a 25 s keep-alive and MQTT 3.1.1.
            mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setConnectionTimeout(10);
            mqttConnectOptions.setKeepAliveInterval(25);
            mqttConnectOptions.setUserName(mqttUser);
            mqttConnectOptions.setPassword(mqttPassword.toCharArray());
            mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

            try {
                mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    // Subscribes 2 s after the connection succeeds; a failed connect is only
                    // logged here.
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("MQTT:", "Connection Success");
                        final Handler mqttHandler = new Handler();
                        mqttHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subscribeToTopic();
                            }
                        }, 2000 );
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e("MQTT:", "Connection failure");
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without a connected client. Both subscribe calls use QoS 0: the first, with an
     * action listener, sets mqttConnected on success; the second registers the listener that
     * decodes races.
     */
    public void subscribeToTopic() {
        if (mqttAndroidClient==null){
            return;
        } else if (mqttAndroidClient.isConnected()) {
            try {
                // Offline buffer settings: up to 2000 messages, kept in memory only, and the
                // oldest are not dropped when the buffer is full.
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(2000);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                mqttAndroidClient.subscribe(subscriptionTopic, 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("MQTT:", "Subscription Success");
                        mqttConnected = true;
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e("MQTT:", "Subscription failure");
                    }
                });
                mqttAndroidClient.subscribe(subscriptionTopic, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // Each payload other than "dieout" is JSON whose "json" field is decrypted
                        // with the current key into a flat race object. Its keys (left14ET,
                        // right18MPH and so on) differ from the loaders' names but fill the same
                        // lastRaceData fields.
                        if (!message.toString().equals("dieout")) {
                            try {
                                JSONObject jsonData = new JSONObject(message.toString());
                                String Json = jsonData.getString("json");
                                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                                jsonData = new JSONObject(Json);
                                lastRaceData newRace = new lastRaceData();
                                newRace.raceDate = jsonData.getString("raceDate");
                                newRace.carNumberLeft = jsonData.getString("leftCarId");
                                newRace.dialInLeft = jsonData.getString("leftDialin");
                                newRace.reactionLeft = jsonData.getString("leftReaction");
                                newRace.feet60Left = jsonData.getString("left60Foot");
                                newRace.feet330Left = jsonData.getString("left330Foot");
                                newRace.feet1000Left = jsonData.getString("left1000FT");
                                newRace.mph660Left = jsonData.getString("left18MPH");
                                newRace.feet660Left = jsonData.getString("left18ET");
                                newRace.mph1320Left = jsonData.getString("left14MPH");
                                newRace.feet1320Left = jsonData.getString("left14ET");
                                newRace.diffLeft = jsonData.getString("leftDiff");
                                newRace.winner = jsonData.getString("WINNER");
                                newRace.carNumberRight = jsonData.getString("rightCarId");
                                newRace.dialInRight = jsonData.getString("rightDialin");
                                newRace.reactionRight = jsonData.getString("rightReaction");
                                newRace.feet60Right = jsonData.getString("right60Foot");
                                newRace.feet330Right = jsonData.getString("right330Foot");
                                newRace.mph660Right = jsonData.getString("right18MPH");
                                newRace.feet660Right = jsonData.getString("right18ET");
                                newRace.feet1000Right = jsonData.getString("right1000FT");
                                newRace.mph1320Right = jsonData.getString("right14MPH");
                                newRace.feet1320Right = jsonData.getString("right14ET");
                                newRace.diffRight = jsonData.getString("rightDiff");
                                newRace.temp = jsonData.getString("temp");
                                newRace.pressure = jsonData.getString("pressure");
                                newRace.da = jsonData.getString("da");
                                newRace.rh = jsonData.getString("rh");
                                newRace.className = jsonData.getString("className");
                                newRace.roundInfo = jsonData.getString("roundInfo");
                                newRace.runInfo = jsonData.getString("runInfo");
                                // With a filter, a race is kept only when one lane carries exactly
                                // the filter text: filter "742" keeps a 742 against 518 race and
                                // drops 518 against 611. totalRaces grows with each kept race, so
                                // paging can reach the shifted entries.
                                if (carFilter.equals("")) {
                                    insertRaceData(newRace);
                                    totalRaces++;
                                } else {
                                    if (newRace.carNumberLeft.equals(carFilter) || newRace.carNumberRight.equals(carFilter)) {
                                        // Only keep races of the filtered car.
                                        insertRaceData(newRace);
                                        totalRaces++;
                                    }
                                }
                                // The slide-in runs only while the user is on key "0", so browsing
                                // older races is not interrupted, and a filter of three or more
                                // characters starting with "NT" gets no slide.
                                if (!carFilter.equals("")) {
                                    if (carFilter.length()>2) {
                                        if (!carFilter.substring(0, 2).equals("NT")) {
                                            // Hops to the UI thread because SwipeUpSlip starts
                                            // animations and changes views.
                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (currentRaceIndex == 0) {
                                                        SwipeUpSlip();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currentRaceIndex == 0) {
                                                    SwipeUpSlip();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentRaceIndex == 0) {
                                                SwipeUpSlip();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // We got an error here. Check for a new key.
                                checkNewKey();
                            }
                        }
                    }
                });
            } catch (MqttException ex) {
                System.err.println("Exception whilst subscribing");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs PostDeviceToken, which RetrieveTrackUrls starts after the registration URL is known.
     */
    void postAndroidRegistration(){
        // Register the device token with the server.
        PostDeviceToken postDeviceToken = new PostDeviceToken();
        postDeviceToken.execute();
    }

    /**
     * Moves to the next higher key: with totalRaces 5, index 3 can go to 4 but 4 cannot go
     * further. The slip drops by its height plus 100 px in 300 ms, the index changes and the race
     * renders when that ends, then the slip comes in from above.
     */
    public void swipeDown() {
        if (currentRaceIndex<totalRaces-1) {
            // Calculate vertical movement: View height + 100px margin
            float verticalOffset = timesheetBackground.getHeight() + 100;
            // Create animation from 0 to verticalOffset (moves view down)
            ValueAnimator animator = ValueAnimator.ofFloat(0, verticalOffset);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float currentValue = (float) animation.getAnimatedValue();
                    // We translate along the Y axis
                    timesheetBackground.setTranslationY(currentValue);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // render the new details
                    currentRaceIndex++;
                    // The index is advanced only when the first animation ends, so the race read
                    // here matches the new index.
                    final lastRaceData lastRace = allRaces.get(String.valueOf(currentRaceIndex));
                    showRace(lastRace);
                    // Create animation from -verticalOffset to 0 (moves view down from the top)
                    ValueAnimator animator2 = ValueAnimator.ofFloat(-verticalOffset, 0);
                    animator2.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator2.setDuration(300);
                    animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float currentValue = (float) animation.getAnimatedValue();
                            // We translate along the Y axis
                            timesheetBackground.setTranslationY(currentValue);
                        }
                    });
                    animator2.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    /**
     * Mirror of swipeDown towards key "0": blocked at index 0, the slip leaves upward and returns
     * from below.
     */
    public void swipeUp() {
        if (currentRaceIndex>0) {
            // Calculate vertical movement: View height + 100px margin
            float verticalOffset = timesheetBackground.getHeight() + 100;
            // Create animation from 0 to -verticalOffset (moves view up)
            ValueAnimator animator = ValueAnimator.ofFloat(0, -verticalOffset);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float currentValue = (float) animation.getAnimatedValue();
                    // We translate along the Y axis
                    timesheetBackground.setTranslationY(currentValue);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // render the new details
                    currentRaceIndex--;
                    final lastRaceData lastRace = allRaces.get(String.valueOf(currentRaceIndex));
                    showRace(lastRace);
                    // Create animation from verticalOffset to 0 (moves view up from the bottom)
                    ValueAnimator animator2 = ValueAnimator.ofFloat(verticalOffset, 0);
                    animator2.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator2.setDuration(300);
                    animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float currentValue = (float) animation.getAnimatedValue();
                            // We translate along the Y axis
                            timesheetBackground.setTranslationY(currentValue);
                        }
                    });
                    animator2.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    /**
     * Slides the main layout right by 75 % of its width in 500 ms (810 px on a 1080 px width);
     * onSwipeRight placed the weather panel at X 0 first. moveLayoutLeft runs the same distance
     * back.
     */
    private void moveLayoutRight() {
        // Calculate horizontal movement: 75% of mainLayout width
        float horizontalOffset = mainLayout.getWidth() * 0.75f ;
        // Create animation from 0 to horizontalOffset (moves view to the right)
        ValueAnimator animator = ValueAnimator.ofFloat(0, horizontalOffset);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                mainLayout.setTranslationX(currentValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Reverses moveLayoutRight, from 75 % of the width back to 0, over the same 500 ms.
     */
    private void moveLayoutLeft() {
        // Calculate horizontal movement: 75% of mainLayout width
        float horizontalOffset = mainLayout.getWidth() * 0.75f;
        // Create animation from horizontalOffset to 0 (moves view back to the left)
        ValueAnimator animator = ValueAnimator.ofFloat(horizontalOffset,0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                mainLayout.setTranslationX(currentValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Two animations run at once: the filter panel's translation goes from the full width to 0 in
     * 300 ms, while the main layout moves from 0 to -75 % of the width in 500 ms (-810 px on a
     * 1080 px width).
     */
    private void moveLayoutLeftOut() {
        // Full width of the main layout.
        final float horizontalOffset = mainLayout.getWidth();

        // Create animation from horizontalOffset to 0 (slides the filter layout in from the right)
        ValueAnimator animator = ValueAnimator.ofFloat(horizontalOffset,0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                filterLayout.setTranslationX(currentValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();

        // Calculate horizontal movement: 75% of mainLayout width
        float horizontalOffset2 = mainLayout.getWidth() * 0.75f ;
        // Create animation from 0 to -horizontalOffset2 (moves view to the left)
        ValueAnimator animator2 = ValueAnimator.ofFloat(0, -horizontalOffset2);
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());
        animator2.setDuration(500);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                mainLayout.setTranslationX(currentValue);
            }
        });
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator2.start();
    }

    /**
     * Closing counterpart: the main layout returns from -70 % of the width to 0, and the filter
     * panel's translation runs from 0 to +70 %, both in 500 ms; on a 1080 px width that is 756 px.
     */
    private void moveLayoutRightOut() {
        // Calculate horizontal movement: 70% of mainLayout width
        float horizontalOffset = mainLayout.getWidth() * 0.7f;
        // Create animation from -horizontalOffset to 0 (moves main layout back to the right)
        ValueAnimator animator = ValueAnimator.ofFloat(-horizontalOffset,0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                mainLayout.setTranslationX(currentValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();

        // Create animation from 0 to horizontalOffset (moves filter layout to the right)
        ValueAnimator animator2 = ValueAnimator.ofFloat(0, horizontalOffset);
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());
        animator2.setDuration(500);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float) animation.getAnimatedValue();
                // We translate along the X axis
                filterLayout.setTranslationX(currentValue);
            }
        });
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator2.start();
    }

    // Put a new race at index 0 and shift the others up by one.
    void insertRaceData(lastRaceData newRace) {
        HashMap<String, lastRaceData> tempRaces = new HashMap<>();
        tempRaces.clear();
        tempRaces.put("0", newRace);
        for (int i = 0; i < allRaces.size(); i++) {
            tempRaces.put(String.valueOf(i + 1), allRaces.get(String.valueOf(i)));
        }
        // The same map object is cleared and refilled rather than replaced.
        allRaces.clear();
        allRaces.putAll(tempRaces);
    }

    /**
     * Posts the device token as JSON to the registration URL. Any HTTP status counts as done; only
     * an exception gives null, which leads to the network-error toast.
     */
    class PostDeviceToken extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(globalVars.registerAndroidUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept","application/json");
                JSONObject json = new JSONObject();
                try {
                    json.put("raceusername", "YOUR_RACE_USERNAME");
                    json.put("racepassword", "YOUR_RACE_PASSWORD");
                    json.put("deviceId", globalVars.androidToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON body is written before getResponseCode, which sends the request and
                // waits for the status.
                OutputStreamWriter out = new   OutputStreamWriter(urlConnection.getOutputStream());
                out.write(json.toString());
                out.flush();
                out.close();
                return String.valueOf(urlConnection.getResponseCode());
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (result == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //Time to retrieve the weather info.
    class RetrieveWeatherUrls extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(globalVars.weatherUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                // Each GET task in this file sends the app's version name in this custom header
                // and asks for JSON.
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Reads the whole body line by line, appending "\n" after each line.
                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    // The connection is disconnected whether reading succeeded or threw.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONArray jsonArray = new JSONArray(Json);
                // Only the first element of the array is used.
                JSONObject jsonData2 = jsonArray.getJSONObject(0);
                globalVars.dewPoint = jsonData2.getString("dewPoint");
                globalVars.temperature = jsonData2.getString("temperature");
                globalVars.pressure = jsonData2.getString("pressure_in");
                globalVars.rh = jsonData2.getString("relativeHumidity");
                globalVars.da = jsonData2.getString("densityAltitude");
                showWeatherInfo();
            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //Time to retrieve the streaming URL's
    class RetrieveStreamingUrls extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(globalVars.streamingUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONObject jsonData2 = new JSONObject(Json);
                String streamingHbr = jsonData2.getString("hbr");
                String streamingLbr = jsonData2.getString("lbr");
                globalVars.hbrStreamUrl = streamingHbr;
                globalVars.lbrStreamUrl = streamingLbr;

                // Weather is fetched after the stream URLs, so one track-URL reply ends up
                // refreshing both.
                retrieveWeatherURLs();

            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }


    //Time to retrieve the track Messages.
    class RetrieveTracMessages extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(globalVars.trackMessagesUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONArray jsonArray = new JSONArray(Json);
                // The previous list is dropped before parsing, so a reply that fails partway
                // leaves only the messages read so far.
                allTrackMessages.clear();
                for (int i=0; i<jsonArray.length(); i++) {
                    trackMessageData newMessage = new trackMessageData();
                    JSONObject jsonElement = new JSONObject(jsonArray.get(i).toString());
                    newMessage.expirationDate = jsonElement.getInt("expireDate");
                    newMessage.messageEnglish = jsonElement.getString("messageEnglish");
                    newMessage.messageFrench = jsonElement.getString("messageFrench");
                    allTrackMessages.add(newMessage);
                }
                if (allTrackMessages.size()>0) {
                    // get the first message.
                    trackMessageData newMessage = allTrackMessages.get(0);
                    // now let's compare the expiration date with the current date.
                    if (System.currentTimeMillis()/1000 < newMessage.expirationDate) {
                        // Only "en" and "fr" set new text; for any other language the bar still
                        // expands with whatever text it already held.
                        String languageToLoad  = Locale.getDefault().getLanguage();
                        if (languageToLoad.equals("en")){
                            scrollTrackMessage.setText(newMessage.messageEnglish);
                        }
                        else if (languageToLoad.equals("fr")){
                            scrollTrackMessage.setText(newMessage.messageFrench);
                        }
                        ViewGroup.LayoutParams params = trackMessageLayout.getLayoutParams();
                        params.height = previousTrackMessageHeight;
                        trackMessageLayout.setLayoutParams(params);
                        trackMessageLayout.setVisibility(View.VISIBLE);
                    } else {
                        scrollTrackMessage.setText("");
                        ViewGroup.LayoutParams params = trackMessageLayout.getLayoutParams();
                        params.height = 0;
                        trackMessageLayout.setLayoutParams(params);
                        trackMessageLayout.setVisibility(View.INVISIBLE);
                    }

                } else {
                    scrollTrackMessage.setText("");
                    ViewGroup.LayoutParams params = trackMessageLayout.getLayoutParams();
                    params.height = 0;
                    trackMessageLayout.setLayoutParams(params);
                    trackMessageLayout.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //Time to retrieve the track URL's and keys
    class RetrieveTrackUrls extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(Constants.trackUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONObject jsonData2 = new JSONObject(Json);
                String lastSingleRace = jsonData2.getString("lastsinglerace");
                String lastRaceURL    = jsonData2.getString("lastrace");
                String carLastRaceURL = jsonData2.getString("carlastrace");
                String carLastRaceNoTimeURL = jsonData2.getString("carlastracenotime");
                String streamingURL = jsonData2.getString("streamingUrl");
                String trackingURL   = jsonData2.getString("trackingUrl");
                String weatherURL    = jsonData2.getString("weatherUrl");
                String androidRegistrationURL    = jsonData2.getString("androidRegistrationUrl");
                String trackMessagesUrl  = jsonData2.getString("trackMessageUrl");
                String leftLaneImageUrl  = jsonData2.getString("leftLaneImageUrl");
                String rightLaneImageUrl  = jsonData2.getString("rightLaneImageUrl");
                String weatherSponsorImageUrl  = jsonData2.getString("weatherSponsorImageUrl");
                String streamingSponsorImageUrl  = jsonData2.getString("streamingSponsorImageUrl");
                String weatherSponsorUrl  = jsonData2.getString("weatherSponsorUrl");
                String streamingSponsorUrl  = jsonData2.getString("streamingSponsorUrl");
                String leftLaneWebUrl  = jsonData2.getString("leftLaneWebUrl");
                String rightLaneWebUrl  = jsonData2.getString("rightLaneWebUrl");
                String trainingVideoEnUrl  = jsonData2.getString("trainingVideoEnUrl");
                String trainingVideoFrUrl  = jsonData2.getString("trainingVideoFrUrl");
                String notimeEncryptionKey  = jsonData2.getString("encryptionKey");
                String notimeIVKey  = jsonData2.getString("ivKey");
                globalVars.lastsinglerace = lastSingleRace;
                globalVars.lastrace = lastRaceURL;
                globalVars.carlastrace = carLastRaceURL;
                globalVars.notimecarlastrace = carLastRaceNoTimeURL;
                globalVars.streamingUrl = streamingURL;
                globalVars.trackingUrl   = trackingURL;
                // Both stream fields start as the single streaming URL so the radio has an address
                // before RetrieveStreamingUrls refines them.
                globalVars.lbrStreamUrl = streamingURL;
                globalVars.hbrStreamUrl = streamingURL;
                globalVars.weatherUrl    = weatherURL;
                globalVars.registerAndroidUrl = androidRegistrationURL;
                globalVars.trackMessagesUrl   = trackMessagesUrl;
                globalVars.leftLaneImageUrl   = leftLaneImageUrl;
                globalVars.rightLaneImageUrl   = rightLaneImageUrl;
                globalVars.leftLaneWebUrl   = leftLaneWebUrl;
                globalVars.rightLaneWebUrl   = rightLaneWebUrl;
                globalVars.weatherSponsorImageUrl = weatherSponsorImageUrl;
                globalVars.weatherSponsorUrl   = weatherSponsorUrl;
                globalVars.streamingSponsorImageUrl = streamingSponsorImageUrl;
                globalVars.streamingSponsorUrl   = streamingSponsorUrl;
                globalVars.trainingVideoEnUrl   = trainingVideoEnUrl;
                globalVars.trainingVideoFrUrl   = trainingVideoFrUrl;
                globalVars.notimeEncryptionKey  = notimeEncryptionKey;
                globalVars.notimeIvKey  = notimeIVKey ;

                // Races are loaded here because the race URLs have only just become known.
                if (!carFilter.equals("")) {
                    RetrieveCarRace retrieveCarRace = new RetrieveCarRace();
                    retrieveCarRace.execute();
                } else {
                    loadLastRaceData();
                }
                // Glide loads each sponsor image in the background and places it into its button.
                Glide.with(MainActivity.this).load(globalVars.leftLaneImageUrl).into(leftLaneImageButton);
                Glide.with(MainActivity.this).load(globalVars.rightLaneImageUrl).into(rightLaneImageButton);
                Glide.with(MainActivity.this).load(globalVars.weatherSponsorImageUrl).into(weatherImageButton);
                Glide.with(MainActivity.this).load(globalVars.streamingSponsorImageUrl).into(streamingImageButton);
                retrieveStreamingURLs();
                postAndroidRegistration();
            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Retrieve the track information (track name, manager, time zone, footer note) and derive the encryption key.
    class RetrieveTrackManager extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                URL url = new URL(Constants.trackmanagerURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String trackName = jsonData.getString("trackname");
                String trackManager = jsonData.getString("trackmanager");
                String localTimezone = jsonData.getString("localtimezone");
                globalVars.footerNote = jsonData.getString("footernote");
                String key = trackName + String.format("%02d", (Integer.valueOf(localTimezone)/86400) % 100) + trackManager;
                key = key.substring(0,16);
                // Track URLs are fetched again only when the key changed, since every other reply
                // is encrypted with it; an unchanged key leaves the stored URLs as they are.
                if (!globalVars.getEncryptonKey().equals(key)){
                    globalVars.setEncryptionKey(key);
                    retrieveTrackURLs();
                }
                globalVars.setEncryptionKey(key);
            } catch (Exception e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Retrieve the races of the no-time car
    class RetrieveNoTimeCarRace extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                //Display progress dialog while the information is being retrieved from the server.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress = new ProgressDialog(MainActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.waitloading));
                        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                        if (weAreActive) {
                            progress.show();
                        }
                    }
                });
                URL url = new URL(globalVars.notimecarlastrace+globalVars.noTimeCarQrCode);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                if (progress!=null){
                    progress.dismiss();
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONArray jsonArray = new JSONArray(Json);
                // The old list is cleared before parsing, so a failure partway leaves only the
                // races read so far.
                allRaces.clear();
                currentRaceIndex = 0;
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonElement = jsonArray.getJSONObject(i);
                    String raceIndex = String.valueOf(currentRaceIndex);
                    lastRaceData newRace = new lastRaceData();
                    newRace.raceDate = jsonElement.getString("raceDate");
                    newRace.carNumberLeft = jsonElement.getString("carNumberLeft");
                    // Both lanes read the same "treeSetup" key.
                    newRace.treeSetupLeft = jsonElement.getString("treeSetup");
                    newRace.dialInLeft = jsonElement.getString("dialInLeft");
                    newRace.reactionLeft = jsonElement.getString("reactionLeft");
                    newRace.feet60Left = jsonElement.getString("feet60Left");
                    newRace.feet330Left = jsonElement.getString("feet330Left");
                    newRace.feet1000Left = jsonElement.getString("feet1000Left");
                    newRace.mph660Left = jsonElement.getString("mph660Left");
                    newRace.feet660Left = jsonElement.getString("feet660Left");
                    newRace.mph1320Left = jsonElement.getString("mph1320Left");
                    newRace.feet1320Left = jsonElement.getString("feet1320Left");
                    newRace.diffLeft = jsonElement.getString("diffLeft");
                    newRace.winner = jsonElement.getString("winner");
                    newRace.treeSetupRight = jsonElement.getString("treeSetup");
                    newRace.carNumberRight = jsonElement.getString("carNumberRight");
                    newRace.dialInRight = jsonElement.getString("dialInRight");
                    newRace.reactionRight = jsonElement.getString("reactionRight");
                    newRace.feet60Right = jsonElement.getString("feet60Right");
                    newRace.feet330Right = jsonElement.getString("feet330Right");
                    newRace.mph660Right = jsonElement.getString("mph660Right");
                    newRace.feet660Right = jsonElement.getString("feet660Right");
                    newRace.feet1000Right = jsonElement.getString("feet1000Right");
                    newRace.mph1320Right = jsonElement.getString("mph1320Right");
                    newRace.feet1320Right = jsonElement.getString("feet1320Right");
                    newRace.diffRight = jsonElement.getString("diffRight");
                    newRace.temp = jsonElement.getString("temp");
                    newRace.pressure = jsonElement.getString("pressure");
                    newRace.da = jsonElement.getString("da");
                    newRace.rh = jsonElement.getString("rh");
                    newRace.className = jsonElement.getString("className");
                    newRace.roundInfo = jsonElement.getString("roundInfo");
                    newRace.runInfo = jsonElement.getString("runInfo");
                    // Change all the difference to zero seconds.
                    newRace.diffRight = "0.000";
                    newRace.diffLeft = "0.000";
                    // Remove all timing information from other car.
                    if (newRace.carNumberLeft.equals(globalVars.noTimeCar)) {
                        newRace.dialInRight = "0.00";
                        newRace.reactionRight = "0.000";
                        newRace.feet60Right = "0.000";
                        newRace.feet330Right = "0.000";
                        newRace.mph660Right = "0.00";
                        newRace.feet660Right = "0.000";
                        newRace.feet1000Right = "0.000";
                        newRace.mph1320Right = "0.00";
                        newRace.feet1320Right = "0.000";
                    }
                    if (newRace.carNumberRight.equals(globalVars.noTimeCar)) {
                        newRace.dialInLeft = "0.00";
                        newRace.reactionLeft = "0.000";
                        newRace.feet60Left = "0.000";
                        newRace.feet330Left = "0.000";
                        newRace.mph660Left = "0.00";
                        newRace.feet660Left = "0.000";
                        newRace.feet1000Left = "0.000";
                        newRace.mph1320Left = "0.00";
                        newRace.feet1320Left = "0.000";
                    }
                    // Entries go in server order under "0", "1" and so on, with currentRaceIndex
                    // as the counter.
                    allRaces.put(raceIndex, newRace);
                    currentRaceIndex++;
                }

                // Key "0" is drawn, totalRaces takes the count and the index returns to 0. Broker
                // settings are requested only if no topic has been received yet.
                if (jsonArray.length()>0) {
                    final lastRaceData lastRace = allRaces.get("0");
                    showRace(lastRace);
                    totalRaces = currentRaceIndex;
                    currentRaceIndex = 0;
                    if (subscriptionTopic == "") {
                        loadSecrets();
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progress!=null){
                                progress.dismiss();
                            }
                        }
                    });
                } else {
                    // The filter is reset before reloading, so the unfiltered list is what the
                    // user sees next.
                    carFilter = "";
                    loadLastRaceData();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            carFilterEditText.setText("");
                            if (progress!=null){
                                progress.dismiss();
                            }
                            String text = getResources().getString(R.string.carnotfound);
                            Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                            entryTitle.setText(R.string.entry_title);
                            entryTitle.setBackgroundColor(Color.parseColor("#00000000"));
                        }
                    });
                }
            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Retrieve the races of the filtered car
    class RetrieveCarRace extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                //Display progress dialog while the information is being retrieved from the server.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress = new ProgressDialog(MainActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.waitloading));
                        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                        if (weAreActive) {
                            progress.show();
                        }
                    }
                });
                URL url = new URL(globalVars.carlastrace+carFilter);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                if (progress!=null){
                    progress.dismiss();
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONArray jsonArray = new JSONArray(Json);
                // Clearing first means a reply that fails partway leaves only the races read so
                // far.
                allRaces.clear();
                currentRaceIndex = 0;
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonElement = jsonArray.getJSONObject(i);
                    String raceIndex = String.valueOf(currentRaceIndex);
                    lastRaceData newRace = new lastRaceData();
                    newRace.raceDate = jsonElement.getString("raceDate");
                    newRace.carNumberLeft = jsonElement.getString("carNumberLeft");
                    newRace.treeSetupLeft = jsonElement.getString("treeSetup");
                    newRace.dialInLeft = jsonElement.getString("dialInLeft");
                    newRace.reactionLeft = jsonElement.getString("reactionLeft");
                    newRace.feet60Left = jsonElement.getString("feet60Left");
                    newRace.feet330Left = jsonElement.getString("feet330Left");
                    newRace.feet1000Left = jsonElement.getString("feet1000Left");
                    newRace.mph660Left = jsonElement.getString("mph660Left");
                    newRace.feet660Left = jsonElement.getString("feet660Left");
                    newRace.mph1320Left = jsonElement.getString("mph1320Left");
                    newRace.feet1320Left = jsonElement.getString("feet1320Left");
                    newRace.diffLeft = jsonElement.getString("diffLeft");
                    newRace.winner = jsonElement.getString("winner");
                    newRace.treeSetupRight = jsonElement.getString("treeSetup");
                    newRace.carNumberRight = jsonElement.getString("carNumberRight");
                    newRace.dialInRight = jsonElement.getString("dialInRight");
                    newRace.reactionRight = jsonElement.getString("reactionRight");
                    newRace.feet60Right = jsonElement.getString("feet60Right");
                    newRace.feet330Right = jsonElement.getString("feet330Right");
                    newRace.mph660Right = jsonElement.getString("mph660Right");
                    newRace.feet660Right = jsonElement.getString("feet660Right");
                    newRace.feet1000Right = jsonElement.getString("feet1000Right");
                    newRace.mph1320Right = jsonElement.getString("mph1320Right");
                    newRace.feet1320Right = jsonElement.getString("feet1320Right");
                    newRace.diffRight = jsonElement.getString("diffRight");
                    newRace.temp = jsonElement.getString("temp");
                    newRace.pressure = jsonElement.getString("pressure");
                    newRace.da = jsonElement.getString("da");
                    newRace.rh = jsonElement.getString("rh");
                    newRace.className = jsonElement.getString("className");
                    newRace.roundInfo = jsonElement.getString("roundInfo");
                    newRace.runInfo = jsonElement.getString("runInfo");
                    allRaces.put(raceIndex, newRace);
                    currentRaceIndex++;
                }
                // An empty list is treated as an unknown car: the filter is dropped and the
                // unfiltered list loaded.
                if (jsonArray.length()>0) {
                    final lastRaceData lastRace = allRaces.get("0");
                    showRace(lastRace);
                    totalRaces = currentRaceIndex;
                    currentRaceIndex = 0;
                    if (subscriptionTopic == "") {
                        loadSecrets();
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progress!=null){
                                progress.dismiss();
                            }
                        }
                    });
                } else {
                    carFilter = "";
                    loadLastRaceData();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            carFilterEditText.setText("");
                            if (progress!=null){
                                progress.dismiss();
                            }
                            String text = getResources().getString(R.string.carnotfound);
                            Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                            entryTitle.setText(R.string.entry_title);
                            entryTitle.setBackgroundColor(Color.parseColor("#00000000"));
                        }
                    });
                }
            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Retrieve the last races
    class RetrieveLastRace extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            try {
                //Display progress dialog while the information is being retrieved from the server.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress = new ProgressDialog(MainActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.waitloading));
                        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                        if (weAreActive) {
                            progress.show();
                        }
                    }
                });
                URL url = new URL(globalVars.lastrace);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version",
                        getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try {
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    bufReader.close();
                    return sb.toString();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // There was an error connecting.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if(response == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(response);
                String Json = jsonData.getString("json");
                Json = AESUtils.decrypt(Json, globalVars.getEncryptonKey());
                JSONArray jsonArray = new JSONArray(Json);
                allRaces.clear();
                currentRaceIndex = 0;
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonElement = jsonArray.getJSONObject(i);
                    String raceIndex = String.valueOf(currentRaceIndex);
                    lastRaceData newRace = new lastRaceData();
                    newRace.raceDate = jsonElement.getString("raceDate");
                    newRace.carNumberLeft = jsonElement.getString("carNumberLeft");
                    newRace.treeSetupLeft = jsonElement.getString("treeSetup");
                    newRace.dialInLeft = jsonElement.getString("dialInLeft");
                    newRace.reactionLeft = jsonElement.getString("reactionLeft");
                    newRace.feet60Left = jsonElement.getString("feet60Left");
                    newRace.feet330Left = jsonElement.getString("feet330Left");
                    newRace.feet1000Left = jsonElement.getString("feet1000Left");
                    newRace.mph660Left = jsonElement.getString("mph660Left");
                    newRace.feet660Left = jsonElement.getString("feet660Left");
                    newRace.mph1320Left = jsonElement.getString("mph1320Left");
                    newRace.feet1320Left = jsonElement.getString("feet1320Left");
                    newRace.diffLeft = jsonElement.getString("diffLeft");
                    newRace.winner = jsonElement.getString("winner");
                    newRace.treeSetupRight = jsonElement.getString("treeSetup");
                    newRace.carNumberRight = jsonElement.getString("carNumberRight");
                    newRace.dialInRight = jsonElement.getString("dialInRight");
                    newRace.reactionRight = jsonElement.getString("reactionRight");
                    newRace.feet60Right = jsonElement.getString("feet60Right");
                    newRace.feet330Right = jsonElement.getString("feet330Right");
                    newRace.mph660Right = jsonElement.getString("mph660Right");
                    newRace.feet660Right = jsonElement.getString("feet660Right");
                    newRace.feet1000Right = jsonElement.getString("feet1000Right");
                    newRace.mph1320Right = jsonElement.getString("mph1320Right");
                    newRace.feet1320Right = jsonElement.getString("feet1320Right");
                    newRace.diffRight = jsonElement.getString("diffRight");
                    newRace.temp = jsonElement.getString("temp");
                    newRace.pressure = jsonElement.getString("pressure");
                    newRace.da = jsonElement.getString("da");
                    newRace.rh = jsonElement.getString("rh");
                    newRace.className = jsonElement.getString("className");
                    newRace.roundInfo = jsonElement.getString("roundInfo");
                    newRace.runInfo = jsonElement.getString("runInfo");
                    allRaces.put(raceIndex, newRace);
                    currentRaceIndex++;
                }
                final lastRaceData lastRace = allRaces.get("0");
                showRace(lastRace);
                totalRaces = currentRaceIndex;
                currentRaceIndex = 0;
                // Also starts a track-message load, so the bar can appear without waiting for the
                // next timer tick.
                loadTrackMessages();
                if (subscriptionTopic == "") {
                    loadSecrets();
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                checkNewKey();
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progress!=null){
                            progress.dismiss();
                        }
                        String text = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Retrieve the secrets
    class RetrieveSecretCodes extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) { // connected to the internet
                if (activeNetwork.isConnectedOrConnecting()) {
                    // do nothing
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            String text = "Network communication error!";
                            Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String text = "Network communication error!";
                        Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            // Skipped entirely when onPreExecute has already cancelled the task.
            if (!isCancelled()) {
                try {
                    URL url = new URL(globalVars.trackingUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("X-Dynogeeks-Version",
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    urlConnection.setRequestProperty("Accept", "application/json");
                    try {
                        BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;

                        while ((line = bufReader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        bufReader.close();
                        return sb.toString();

                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            String text = "Network communication error!";
                            Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            }
            return null;
        }

        protected void onPostExecute(String response) {
            if (!isCancelled()) {
                if(response == null) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            String text = "Network communication error!";
                            Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                    return;
                }
                try {
                    JSONObject jsonData = new JSONObject(response);
                    String Json = jsonData.getString("json");
                    Json = AESUtils.decrypt(Json,globalVars.getEncryptonKey());
                    JSONObject jsonData2 = new JSONObject(Json);
                    // Broker user, password, server URI and race topic; setupMQTT reads these
                    // straight after.
                    mqttUser = jsonData2.getString("nameinfo");
                    mqttPassword = jsonData2.getString("activemqsecret");
                    serverUri = jsonData2.getString("secureUrl2");
                    subscriptionTopic = jsonData2.getString("urltopic");
                    subscriptionTopicTrackMessages = jsonData2.getString("messageTopic");
                    setupMQTT();

                } catch (Exception e) {
                    checkNewKey();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            String text = "Network communication error!";
                            Toast.makeText(MainActivity.this,text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Decides how to start the radio: on Wi-Fi it starts the high bit-rate stream at once; on any
     * other connection it first shows a mobile-data notice and starts the low bit-rate stream only
     * if the user accepts. With no active network, or one not yet connecting, it only shows a
     * notice.
     */
    private void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.isConnectedOrConnecting()) {
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    // connected to wifi
                    Log.d(TAG, "Connected through WIFI.");
                    usingCellularData = false;
                    prepareRadio();

                } else {
                    Log.d(TAG, "Connected through Cellular.");
                    usingCellularData = true;
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Information about your internet connection!");
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setMessage("I detected your phone is connected to the internet using your cellular mobile data service. Our streaming service consumes about 15 MBytes per hour. We're not responsible for extra data fees that may occur using our application.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "I accept",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    prepareRadio();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Declining re-enables the speaker button so the user can try
                                    // again.
                                    speakerImageButton.setEnabled(true);
                                }
                            });
                    alertDialog.show();
                }
            } else {
                Log.d(TAG, "No internet connection.");
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Internet connection not detected!");
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setMessage("I haven't detected an internet connection. You need to have access to the internet to receive data from our servers.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        } else {
            Log.d(TAG, "No internet connection.");
            speakerImageButton.setEnabled(true);
            speakerImageButton.setImageResource(R.drawable.speakersmalloff);
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Information about your internet connection!");
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage("Your device is not connected to the internet. This app needs to have a permanent connection to the internet to receive the radio streaming and racingslip data.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Builds the media from the stream URL that usingCellularData selects, takes a full Wi-Fi lock
     * so the Wi-Fi radio stays on while streaming, and starts playback.
     */
    private void prepareRadio(){
        Media media;
        if (!usingCellularData) {
            Log.d(TAG, "Using High Bit Rate Stream");
            media = new Media(mLibVLC, Uri.parse(globalVars.hbrStreamUrl));
        } else {
            Log.d(TAG, "Using Low Bit Rate Stream");
            media = new Media(mLibVLC, Uri.parse(globalVars.lbrStreamUrl));

        }
        WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = myWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"RacingSlips_lock");
        wifiLock.acquire();

        mMediaPlayer.setMedia(media);
        media.release();

        mMediaPlayer.setRate(1.0f);
        media.addOption(":network-caching=5000");
        mMediaPlayer.play();
        speakerImageButton.setImageResource(R.drawable.speakersmallon);
        // Setting the listener here replaces any earlier listener on the shared radio player.
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch(event.type) {
                    //Handle VLC event
                    case MediaPlayer.Event.EndReached:
                        Log.d(TAG, "End Reached");
                        mMediaPlayer.stop();
                        speakerImageButton.setImageResource(R.drawable.speakersmalloff);
                        wifiLock.release();
                        wifiLock=null;
                        checkInternetConnection();
                        break;
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "Playing");
                        break;
                    case MediaPlayer.Event.Stopped:
                        speakerImageButton.setImageResource(R.drawable.speakersmalloff);
                        Log.d(TAG, "Stopped");
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        Log.d(TAG, "Encountered Error");
                        speakerImageButton.setImageResource(R.drawable.speakersmalloff);
                        break;
                    case MediaPlayer.Event.TimeChanged:
                        break;
                    case MediaPlayer.Event.PositionChanged:
                        break;
                    case MediaPlayer.Event.Vout:
                        break;
                    case MediaPlayer.Event.Buffering:
                        Log.d(TAG, "Buffering..." + event.getBuffering());
                        // The speaker button is re-enabled once buffering passes 95 %.
                        if (event.getBuffering()> 95.0f){
                            speakerImageButton.setEnabled(true);
                        }
                        break;
                    case MediaPlayer.Event.Opening:
                        Log.d(TAG, "Opening");
                        break;
                    case MediaPlayer.Event.MediaChanged:
                        break;
                    case MediaPlayer.Event.ESAdded:
                        break;
                    case MediaPlayer.Event.ESDeleted:
                        break;
                    case MediaPlayer.Event.ESSelected:
                        break;
                    case MediaPlayer.Event.LengthChanged:
                        break;
                    case MediaPlayer.Event.SeekableChanged:
                        break;
                    case MediaPlayer.Event.PausableChanged:
                        break;
                    case 1280: // Started
                        Log.d(TAG, "Started");
                        break;
                }
            }
        });
    }

    /**
     * Asks for both storage permissions. The explanation dialog appears only when the system says
     * a rationale is due for both; otherwise the request goes out directly, and with both already
     * granted it shares at once. The answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE.
     */
    private void requestPermissionAndContinue() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle("Please Allow External storage access");
                alertBuilder.setMessage("Accept the app to access your storage access in order to save your screenshots");
                alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ,Manifest.permission.READ_EXTERNAL_STORAGE
                                }, PERMISSION_REQUEST_CODE);
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
                Log.e("", "permission denied, show dialog");
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ,Manifest.permission.READ_EXTERNAL_STORAGE
                        }, PERMISSION_REQUEST_CODE);
            }
        } else {
            //share image to user if allowed
            shareImage();
        }
    }

    /**
     * Shares only when every requested permission was granted; a denial ends silently. Other
     * request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (permissions.length > 0 && grantResults.length > 0) {
                    Boolean allAllowed = true;
                    for (int i = 0; i<grantResults.length; i++) {
                        if (grantResults[i]!= PackageManager.PERMISSION_GRANTED) {
                            allAllowed = false;
                        }
                    }
                    if (allAllowed) {
                        //share image to user if allowed
                        shareImage();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Only the write permission is tested here. A screenshot of the main layout is stored as a PNG
     * and offered through a chooser; any failure, including a zero-size layout, is caught and only
     * printed.
     */
    private void shareImage() {
        // CHECK FOR PERMISSION TO WRITE TO SDCARD
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionAndContinue();
        } else {
            try {
                // Take a screenshot of the main layout and store it.
                Uri uri = storeImage(takescreenshot(getWindow().findViewById(R.id.mainLayout)));
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, "Time Slip at Maple Raceway.");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                // Lets the receiving app read the content URI that FileProvider issued.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share TimeSlip from Maple Raceway!"));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as PNG (lossless, so the quality value 100 has no effect) and returns a
     * FileProvider URI whose authority is the package name plus ".provider", which has to match
     * the provider declared for the app. A null file returns null; write errors are only logged,
     * and the URI is built either way.
     */
    private Uri storeImage(Bitmap imageData) {
        // get absolute path
        File outputFile = getOutputMediaFile();
        if (outputFile == null) {
            Log.d(TAG,
                    "Error creating media file, check storage permissions: ");
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            imageData.compress(Bitmap.CompressFormat.PNG, 100 , fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
        return FileProvider.getUriForFile(MainActivity.context,
                MainActivity.context.getApplicationContext().getPackageName() + ".provider", outputFile);
    }

    /**
     * Deletes the whole timeslips folder first, so only the latest screenshot is kept, then
     * recreates the folder and names the file with the epoch seconds, as in
     * "MI_TIMESLIP_1700000000.png". Returns null when the folder cannot be created.
     */
    private File getOutputMediaFile() {
        // get the file storage link
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory()
                        + "/Android/data/"
                        + getApplicationContext().getPackageName()
                        + "/Files/timeslips");

        // clean previous timeslip files from the local storage if available.
        try {
            // A missing folder or a failed delete is caught, and the method goes on to create the
            // folder.
            FileUtils.deleteDirectory(mediaStorageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files/timeslips");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        long tsLong = System.currentTimeMillis() / 1000;
        String ts = String.valueOf(tsLong);

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "MI_TIMESLIP_" + ts + ".png");
        // If file is found, delete it
        if (mediaFile.exists()) {
            if (mediaFile.delete()) {
                System.out.println("file Deleted");
            } else {
                System.out.println("file not Deleted");
            }
        }
        return mediaFile;
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of the view's current size; a view with zero width
     * or height makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap takescreenshot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }
}
