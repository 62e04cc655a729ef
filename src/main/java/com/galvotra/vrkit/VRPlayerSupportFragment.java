/*
 * Hosts a WebView player page and drives it in both directions through JavaScript messages.
 * Setters and commands go through call and callJavascript, which post a GalvoTra.api.sendMessage
 * script to the main thread. Page events come back through the GalvoTraBridge interface into
 * receiveMessage, which updates the cached fields and notifies the attached
 * OnVRPlayerInteractionListener. Rotation-vector sensor readings are forwarded to the page as
 * deviceorientation messages once the content reports it has loaded. The view must be created
 * before load is called, because initInstances sets both mWebView and applicationContext, and
 * nothing is sent to the page while contentID is 0.
 */
package com.galvotra.vrkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A {@link Fragment} that plays VR content in a WebView.
 * The containing activity or parent fragment may implement
 * {@link OnVRPlayerInteractionListener} to receive player events.
 */
public final class VRPlayerSupportFragment extends Fragment implements SensorEventListener {

    /**
     * Set in performOnAttach and cleared in onDetach, so every notification checks it for null
     * first.
     */
    private OnVRPlayerInteractionListener mListener;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * A value of 0 means no content is loaded; call and listen return without sending anything
     * while it is 0, and unload puts it back to 0.
     */
    private Integer contentID = 0;
    /**
     * Cleared by reset and otherwise only written while building the page markup in load and
     * loadAd.
     */
    private String middlemanURL = "";

    /**
     * Set after the first "initialize" message has registered the event listeners, so a repeated
     * "initialize" does not register them twice; reset clears it for the next load.
     */
    private Boolean         hooked = false;
    private FrameLayout     mWebViewContainer   =   null;
    private WebView         mWebView            =   null;

    /**
     * The mode fields hold the values the page last reported, and the setters for cardboard and
     * expand only send a request, so the getters change only when the page answers.
     */
    private Mode            _cardboard          =   Mode.OFF;
    private Mode            _interface          =   Mode.ON;
    private Mode            _expand             =   Mode.OFF;
    /**
     * Sent to the page with the other defaults on "initialize", so volume starts at 1.0 unless the
     * page later reports a different value.
     */
    private Double          _audio              =   1.0D;

    /**
     * A snapshot of _playing taken in onPause, kept separately because the pause it triggers makes
     * the page send "paused", which sets _playing to false before onResume runs.
     */
    private Boolean         _activityPlaying    =   false;

    /**
     * These stay null until the page reports them and reset clears them on each load, so callers
     * must treat null as not yet known.
     */
    private Quality         _quality    = null;
    private Double          _duration   = null;
    private Double          _progress   = null;
    private Double          _buffer     = null;
    private Double          _seek       = null;
    private Double          _latitude   = null;
    private Double          _longitude  = null;
    private Boolean         _playing    = false;

    /**
     * Needed by the ServerSelectionHelper calls in load and loadAd, so those methods rely on
     * initInstances having run.
     */
    private Context applicationContext = null;
    /**
     * Set by the "loaded" message and cleared by reset; onSensorChanged forwards nothing until it
     * is true.
     */
    private boolean _isLoaded = false;

    /**
     * Filled from R.string.empty_html the first time any load method runs, so that unload can show
     * the empty page later.
     */
    private String _EMPTY_HTML = null;

    public VRPlayerSupportFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment VRPlayerSupportFragment.
     */
    public static VRPlayerSupportFragment newInstance() {

        // The arguments bundle is empty; no settings travel through it.
        VRPlayerSupportFragment fragment = new VRPlayerSupportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is used here, so the fragment must already be attached; the sensor is
        // registered in onResume and released in onPause.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vrplayer, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        // Runs on every view creation, so a recreated view gets a fresh WebView with the bridge
        // attached again.
        initInstances(view);
        return view;
    }

    /**
     * Wires the WebView, installs the JavaScript bridge and shows the empty page, then notifies
     * the listener that the player fragment is ready.
     */
    public void initInstances(View rootView) {
        mWebViewContainer   =   rootView.findViewById(R.id.webViewContainer);
        mWebView = rootView.findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //a debuggable build lets the WebView be debugged, this enables viewing JS logic from Google Chrome
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Both the bridge callbacks and the injected sendMessage scripts need JavaScript.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Allows playback that starts from a script sent by play() instead of from a tap on the
        // page.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebViewClient(new CustomWebViewClient(getActivity()));
        mWebView.setWebChromeClient(new WebChromeClient());

        // The name must match the GalvoTraBridge identifier in the script that listen injects, and
        // destroyWebView removes the interface by the same name.
        mWebView.addJavascriptInterface(this, "GalvoTraBridge");

        // The string is read here, while the fragment is attached, and only the load itself is
        // deferred to the posted runnable.
        final String html = getString(R.string.empty_html);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Html.fromHtml(...).toString() turns entity escapes in the resource into plain
                // characters and drops any real tags before the markup is loaded.
                mWebView.loadData(Html.fromHtml(html).toString(), "text/html; charset=utf-8", "utf-8");
            }
        });

        // The application context is kept instead of the activity, and it lives on after the
        // activity goes away.
        applicationContext = this.getActivity().getApplicationContext();

        if (mListener != null) {
            mListener.onVRPlayerFragmentCreated();
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down the WebView together with its view hierarchy so that no page keeps running
        // after the view is gone.
        destroyWebView();
        mWebView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mWebView    =   null;
        super.onDestroy();
    }

    /**
     * Empties the container first so the WebView is detached, then stops the page, frees its
     * resources and finally destroys it; destroy is the last call made on the instance.
     */
    private void destroyWebView() {
        if(mWebViewContainer != null){
            mWebViewContainer.removeAllViews();
        }
        if (mWebView == null) {
            return;
        }
        mWebView.clearHistory();

        mWebView.clearCache(true);

        // Loading a blank page stops the current content and its media before the WebView is
        // paused and destroyed.
        mWebView.loadUrl("about:blank");

        mWebView.onPause();
        mWebView.removeAllViews();
        mWebView.destroyDrawingCache();

        // Removes the bridge before destroy so the page can no longer call back into this
        // fragment.
        mWebView.removeJavascriptInterface("GalvoTraBridge");

        mWebView.destroy();

        // Null out the reference so that you don't end up re-using it.
        mWebView = null;
    }

    @Override
    public void onPause() {
        // The sensor stops before playback is paused, and the playing state is recorded so that
        // onResume can decide whether to restart playback.
        mSensorManager.unregisterListener(this);
        _activityPlaying     =   _playing;

        if (_activityPlaying) {
            // pause() only sends a request; the page's "paused" reply later sets _playing to
            // false, while the snapshot above keeps the earlier value.
            pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered again on every resume; the sensor is the one looked up in onCreate.
        mSensorManager.registerListener(this, mSensor, 0);

        if (_activityPlaying) {
            // Restarts playback only when it was running at the last onPause, for example after
            // the app returns from the background mid-video.
            play();
        }

        super.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only rotation-vector events are expected, since that is the sensor registered in
        // onResume.
        if(event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }

        // Skips all work until the page reports "loaded", so no orientation messages reach a page
        // that is not ready.
        if(!_isLoaded) {
            return;
        }

        float[] rotationMatrix = new float[9];
        float[] eventValues = new float[4];
        // The first two vector components are negated and the last two kept before the rotation
        // matrix is built, which inverts rotation about those two axes.
        eventValues[0] = -event.values[0];
        eventValues[1] = -event.values[1];
        eventValues[2] = event.values[2];
        eventValues[3] = event.values[3];

        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, eventValues);
        // getOrientation fills azimuth, pitch and roll in radians, in that order, from the 3x3
        // matrix.
        SensorManager.getOrientation(rotationMatrix, orientation);

        // Azimuth is shifted by π and negated; for example an azimuth of 0 gives alpha = -180
        // degrees, and π/2 gives -270.
        double alpha = -Math.toDegrees(orientation[0] + Math.PI);
        double beta = Math.toDegrees(orientation[1]);
        double gamma = -Math.toDegrees(orientation[2]);
        int o = 0;

        // Converts the display rotation to degrees for the page: ROTATION_0 keeps 0, ROTATION_90
        // gives 90, ROTATION_180 gives 180, and ROTATION_270 gives -90 instead of 270.
        switch(((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                o = 90;
                break;
            case Surface.ROTATION_180:
                o = 180;
                break;
            case Surface.ROTATION_270:
                o = -90;
                break;
        }

        // Locale.US keeps the decimal point as '.' so the numbers stay valid JavaScript literals
        // on any device locale; %f prints six decimals, for example alpha: -180.000000.
        callJavascript("GalvoTra.api.sendMessage('deviceorientation', "+String.format(Locale.US, "{alpha: %f, beta: %f, gamma: %f, orientation: %d}",alpha, beta, gamma, o)+", document.getElementsByTagName('iframe')[0], false)");
    }

    /**
     * Called by the page through the bridge, so the call is first moved to the main thread; the
     * listener is told only when the state actually changes.
     */
    @JavascriptInterface
    public void expand() {
        if (postedToMainThread(this::expand)) return;
        if (_expand != Mode.ON) {
            _expand = Mode.ON;

            if (mListener != null) {
                mListener.onVRPlayerExpanded();
            }
        }
    }

    /**
     * Mirrors expand: it runs again on the main thread and notifies the listener only on a change
     * from ON to OFF.
     */
    @JavascriptInterface
    public void collapse() {
        if (postedToMainThread(this::collapse)) return;
        if (_expand != Mode.OFF) {
            _expand = Mode.OFF;

            if (mListener != null) {
                mListener.onVRPlayerCollapsed();
            }
        }
    }

    /**
     * Called by the page with an event name and its value encoded as JSON text; it updates the
     * matching field and notifies the listener, with every step running on the main thread.
     */
    @JavascriptInterface
    public void receiveMessage(String type, String data) {
        if (postedToMainThread(() -> receiveMessage(type, data))) return;
        try {
            switch (type) {
                case "initialize": {
                    // Listeners must be registered before the stored settings are pushed, so the
                    // page's replies to those settings come back through the bridge.
                    if (!hooked) {
                        listen("loaded");
                        listen("started");
                        listen("paused");
                        listen("ended");
                        listen("skipped");
                        listen("duration");
                        listen("progress");
                        listen("buffered");
                        listen("seeked");
                        listen("cardboard");
                        listen("audio");
                        listen("quality");
                        listen("expanded");
                        listen("collapsed");
                        listen("latitude");
                        listen("longitude");
                        listen("switched");
                        listen("fallbackExpand");
                        listen("fallbackCollapse");
                        // Pushes the fragment's current interface, cardboard and volume settings
                        // so the page starts in the state the app set before or between loads.
                        call("interface", _interface.getText());
                        call("cardboard", _cardboard.getText());
                        call("audio", _audio);
                        hooked = true;
                    }

                    break;
                }

                case "loaded": {
                    _isLoaded = true;
                    // data is expected to be a JSON object; any other JSON value makes
                    // getJSONObject return null, and the get that follows then throws, which the
                    // outer catch logs.
                    JSONObject jsonObject = getJSONObject(data);

                    if (jsonObject.get("quality") != null) {
                        _cardboard = Mode.fromString((String) jsonObject.get("cardboard"));

                        if (mListener != null) {
                            mListener.onVRPlayerLoaded((Integer) jsonObject.get("maxQuality"), Quality.fromInteger((Integer) jsonObject.get("quality")), _cardboard);
                        }
                    }

                    break;
                }

                case "started": {
                    // _playing is what onPause snapshots to decide whether to resume playback
                    // later.
                    _playing = true;

                    if (mListener != null) {
                        mListener.onVRPlayerStarted();
                    }

                    Log.d("DEVICE_PARAMS", "GETTING CardBoardDevice.DeviceParams");
                    // When device parameters are available, the inter-lens and screen-to-lens
                    // distances are sent to the page each time playback starts.
                    CardBoardDevice.DeviceParams dp = CardBoardDeviceConfiguration.getInstance()
                            .getDeviceParams();

                    if (dp != null) {
                        Log.d("DEVICE_PARAMS", "Use stereoSeperation => " + dp.getInterLensDistance());
                        call("stereoSeparation", dp.getInterLensDistance());

                        Log.d("DEVICE_PARAMS", "Use stereoFocalLength => " + dp.getScreenToLensDistance());
                        call("stereoFocalLength", dp.getScreenToLensDistance());
                    }

                    break;
                }

                case "paused": {
                    // Cleared here so that a pause requested by onPause is not mistaken for active
                    // playback afterwards.
                    _playing = false;

                    if (mListener != null) {
                        mListener.onVRPlayerPaused();
                    }

                    break;
                }

                case "ended": {
                    if (mListener != null) {
                        mListener.onVRPlayerEnded();
                    }

                    break;
                }

                case "skipped": {
                    if (mListener != null) {
                        mListener.onVRPlayerSkipped();
                    }

                    break;
                }

                case "duration": {
                    try {
                        // For data "12.5", getObject returns the Double 12.5, its text "12.5"
                        // parses back to 12.5; when parsing fails, the field keeps its earlier
                        // value, and the listener is still told that value if it is not null.
                        _duration = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_duration != null && mListener != null) {
                        mListener.onVRPlayerDurationChanged(_duration);
                    }

                    break;
                }

                case "progress": {
                    try {
                        _progress = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_progress != null && mListener != null) {
                        mListener.onVRPlayerProgressChanged(_progress);
                    }

                    break;
                }

                case "buffered": {
                    try {
                        _buffer = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_buffer != null && mListener != null) {
                        mListener.onVRPlayerBufferChanged(_buffer);
                    }

                    break;
                }

                case "seeked": {
                    try {
                        _seek = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_seek != null && mListener != null) {
                        mListener.onVRPlayerSeekChanged(_seek);
                    }

                    break;
                }

                case "cardboard": {
                    // The cast expects a JSON string; a value of any other type throws, and the
                    // outer catch logs it without updating the field.
                    _cardboard = Mode.fromString((String)getObject(data));

                    if (_cardboard != null && mListener != null) {
                        mListener.onVRPlayerCardboardChanged(_cardboard);
                    }

                    break;
                }

                case "audio": {
                    try {
                        _audio = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_audio != null && mListener != null) {
                        mListener.onVRPlayerVolumeChanged(_audio);
                    }

                    break;
                }

                case "quality": {
                    // The cast expects a whole JSON number; a value such as 2.5 arrives as a
                    // Double, the cast throws, and the outer catch logs it.
                    _quality = Quality.fromInteger((Integer)getObject(data));

                    if (_quality != null && mListener != null) {
                        mListener.onVRPlayerQualityChanged(_quality);
                    }

                    break;
                }

                // Handled the same way as "expanded", so the listener hears a single expand
                // whichever of the two messages arrives first.
                case "fallbackExpand": {
                    if (_expand != Mode.ON) {
                        _expand = Mode.ON;

                        if (mListener != null) {
                            mListener.onVRPlayerExpanded();
                        }
                    }

                    break;
                }

                case "expanded": {
                    if (_expand != Mode.ON) {
                        _expand = Mode.ON;

                        if (mListener != null) {
                            mListener.onVRPlayerExpanded();
                        }
                    }

                    break;
                }

                case "fallbackCollapse": {
                    if (_expand != Mode.OFF) {
                        _expand = Mode.OFF;

                        if (mListener != null) {
                            mListener.onVRPlayerCollapsed();
                        }
                    }

                    break;
                }

                case "collapsed": {
                    if (_expand != Mode.OFF) {
                        _expand = Mode.OFF;

                        if (mListener != null) {
                            mListener.onVRPlayerCollapsed();
                        }
                    }

                    break;
                }

                case "latitude": {
                    try {
                        _latitude = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_latitude != null && mListener != null) {
                        mListener.onVRPlayerLatitudeChanged(_latitude);
                    }

                    break;
                }

                case "longitude": {
                    try {
                        _longitude = Double.parseDouble(getObject(data).toString());
                    } catch (Exception ex) {

                    }

                    if (_longitude != null && mListener != null) {
                        mListener.onVRPlayerLongitudeChanged(_longitude);
                    }

                    break;
                }

                case "switched": {
                    // The second listener argument is always null here; only the "scene" entry of
                    // the object is read.
                    JSONObject jsonObject = getJSONObject(data);

                    if (mListener != null) {
                        mListener.onVRPlayerSwitched((String) jsonObject.get("scene"), null);
                    }

                    break;
                }
            }
        } catch (Exception e) {
            // A malformed message is logged and dropped, so one bad event never breaks later ones.
            Log.d("VRPlayer", "Error: " + e.getMessage());
        }
    }

    // The page calls the bridge on the WebView's own thread; the call is made again on the main thread.
    private boolean postedToMainThread(Runnable bridgeCall) {
        // On the main thread the method continues directly; otherwise the same call is posted to
        // run again there, and the caller returns at once because true is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(bridgeCall);
        return true;
    }

    /**
     * Clears the state of the previous content, then builds the page from the template with the
     * content id and the server URLs and loads it on the main thread.
     */
    public void    load(final Integer contentID) {
        // reset clears hooked and _isLoaded, so the new page's "initialize" and "loaded" messages
        // register listeners and enable sensor forwarding again.
        reset();
        this.contentID    = contentID;
        // Caches the empty page now, while resources are reachable, for unload to use later.
        if(_EMPTY_HTML == null || _EMPTY_HTML.isEmpty()) {
            _EMPTY_HTML = getString(R.string.empty_html);
        }
        final String html = getString(R.string.middleman_html)
                .replace("{CONTENTID}", contentID.toString())
                .replace("{CONTENT_URL}", ServerSelectionHelper.getContentUrl(applicationContext))
                .replace("{SCRIPT_URL}", ServerSelectionHelper.getScriptUrl(applicationContext));
        if(!ServerSelectionHelper.isDefaultServer(applicationContext)) {
            Log.i("Server", "Using " + ServerSelectionHelper.getServerName(applicationContext) + " Server");
        }

        // The runnable checks mWebView because the view may be destroyed before it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadDataWithBaseURL("blarg://ignored", Html.fromHtml(html).toString(), "text/html; charset=utf-8", "utf-8", null);
                }
            }
        });
    }

    /**
     * Loads the content through the given middleman URL; the URL is kept in middlemanURL and
     * substituted into the template along with the id and script URL.
     */
    public void load(final Integer contentID, String middlemanURL) {
        reset();
        this.contentID = contentID;
        if(_EMPTY_HTML == null || _EMPTY_HTML.isEmpty()) {
            _EMPTY_HTML = getString(R.string.empty_html);
        }
        this.middlemanURL = middlemanURL;
        final String html = getString(R.string.middleman_html)
                .replace("{MIDDLEMAN}", this.middlemanURL)
                .replace("{CONTENTID}", contentID.toString())
                .replace("{SCRIPT_URL}", ServerSelectionHelper.getScriptUrl(applicationContext));
        if(!ServerSelectionHelper.isDefaultServer(applicationContext)) {
            Log.i("Server", "Using " + ServerSelectionHelper.getServerName(applicationContext) + " Server");
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadDataWithBaseURL("blarg://ignored", Html.fromHtml(html).toString(), "text/html; charset=utf-8", "utf-8", null);
                }
            }
        });
    }

    protected void loadAd(final Integer ad) {
        reset();
        // Storing the ad number as contentID makes it non-zero, so call and listen work for the ad
        // page just as for content.
        contentID = ad;
        if(_EMPTY_HTML == null || _EMPTY_HTML.isEmpty()) {
            _EMPTY_HTML = getString(R.string.empty_html);
        }

        middlemanURL = "https://" + ServerSelectionHelper.getAdHost(applicationContext) + "/servead/" + ad + "?ad=true&slotID=ado-ad&forceExpandCollapse=false";
        final String html = getString(R.string.middleman_html)
                .replace("{MIDDLEMAN}", middlemanURL)
                .replace("{CONTENTID}", "ad")
                .replace("{SCRIPT_URL}", ServerSelectionHelper.getScriptUrl(applicationContext));
        if(!ServerSelectionHelper.isDefaultServer(applicationContext)) {
            Log.i("Server", "Using " + ServerSelectionHelper.getServerName(applicationContext) + " Server");
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadDataWithBaseURL("blarg://ignored", Html.fromHtml(html).toString(), "text/html; charset=utf-8", "utf-8", null);
                }
            }
        });
    }

    /**
     * Clears the state and shows the empty page; setting contentID to 0 stops call and listen
     * until the next load.
     */
    public void unload() {
        reset();
        contentID = 0;

        // Falls back to an empty string when no load has cached the empty page yet.
        final String html = _EMPTY_HTML != null ? _EMPTY_HTML : "";

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Below JELLY_BEAN_MR2 clearView is used; otherwise the cached empty page is
                    // loaded, and any failure, such as a destroyed WebView, is logged.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mWebView.clearView();
                    } else {
                        mWebView.loadData(Html.fromHtml(html).toString(), "text/html; charset=utf-8", "utf-8");
                    }
                } catch (Exception e) {
                    Log.d("VRPlayer", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a message to the page's GalvoTra.api.sendMessage, aimed at the first iframe in the
     * document, and does nothing while no content is loaded.
     */
    private void call(String type, Object data) {
        if (contentID == 0) {
            return;
        }

        try {
            // Strings are wrapped in double quotes, other values use toString and null becomes the
            // literal null; for example call("audio", 0.5) sends sendMessage('audio', 0.5, ...)
            // and call("switch", "a") sends sendMessage('switch', "a", ...).
            String binder   =   "GalvoTra.api.sendMessage('" + type + "', " + (data != null ? (data instanceof String ? "\"" + data + "\"" : data.toString()) : "null") + ", document.getElementsByTagName('iframe')[0], true)";

            callJavascript(binder);

        } catch (Exception error) {

        }
    }

    /**
     * The playing state changes only when the page answers with "started" or "paused".
     */
    public void play() {
        call("play", null);
    }

    public void pause() {
        call("pause", null);
    }

    public void skip() {
        call("skip", null);
    }

    /**
     * Any value other than ON, including null, sends "collapse".
     */
    public void setExpand(Mode expand) {
        if (expand == Mode.ON) {
            call("expand", null);
        } else {
            call("collapse", null);
        }
    }

    public Mode     getExpand() {
        return _expand;
    }

    public void back() {
        call("back", null);
    }

    /**
     * Only sends the request; getCardboard changes once the page reports "cardboard".
     */
    public void     setCardboard(Mode cardboard) {
        call("cardboard", cardboard.getText());
    }

    public Mode     getCardboard() {
        return _cardboard;
    }

    public void     setVolume(Double value) {
        call("audio", value);
    }

    public Double   getVolume() {
        return _audio;
    }

    public void     setQuality(Quality value) {
        // Sends the number from value.getValue(), the same kind of value the "quality" handler
        // reads back.
        call("quality", value.getValue());
    }

    public Quality     getQuality() {
        return _quality;
    }

    public void setInterface(Mode value) {
        // Unlike the other setters, this stores the value too, so it is sent again on the next
        // "initialize" even if nothing is loaded now.
        _interface  =   value;

        call("interface", value.getText());
    }

    public Mode getInterface() {
        return _interface;
    }

    public Double getDuration() {
        return _duration;
    }

    public Double getProgress() {
        return _progress;
    }

    public Double getBuffer() {
        return _buffer;
    }

    public void setSeek(Double seek) {
        // The page reports the new position with "seeked", which is what getSeek returns.
        call("seek", seek);
    }

    public Double getSeek() {
        return _seek;
    }

    public void    setLatitude(Double latitude) {
        call("latitude", latitude);
    }

    public Double getLatitude() {
        return _latitude;
    }

    public void    setLongitude(Double longitude) {
        call("longitude", longitude);
    }

    public Double getLongitude() {
        return _longitude;
    }

    public void enable(Feature feature) {
        // Sends the text form of the feature, and disable uses the same form.
        call("enable", feature.getText());
    }

    public void disable(Feature feature) {
        call("disable", feature.getText());
    }

    public void switchScene(String key) {
        call("switch", key);
    }

    public void sendMessage(String key, Object data) {
        // Passes any message type straight to call, so it sends nothing while contentID is 0.
        call(key, data);
    }

    public void setIdle(Mode value) {
        if (value == Mode.ON) {
            // The script text is sent as a string under the "runscript" message type.
            sendMessage("runscript", "MobileMonetizer.shouldRunEmptyLoop=true;");
        } else {
            sendMessage("runscript", "MobileMonetizer.shouldRunEmptyLoop=false;");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        performOnAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        performOnAttach(activity);
    }

    /**
     * Both onAttach overloads lead here; once a listener is set, later calls return early and keep
     * it.
     */
    private void performOnAttach(Context context) {
        if (mListener != null) {
            return;
        }

        if (context instanceof OnVRPlayerInteractionListener) {
            mListener = (OnVRPlayerInteractionListener) context;
        }

        // Within one call a parent fragment that implements the interface takes precedence over
        // the context.
        if (getParentFragment() != null && getParentFragment() instanceof OnVRPlayerInteractionListener) {
            mListener = (OnVRPlayerInteractionListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that late bridge messages after detaching notify nobody.
        mListener   =   null;
    }

    /**
     * Clears every value reported by the previous content, together with hooked and _isLoaded, so
     * getters return null until the new page reports again.
     */
    private void reset() {
        _quality    = null;
        _duration   = null;
        _progress   = null;
        _buffer     = null;
        _seek       = null;
        _latitude   = null;
        _longitude  = null;
        _playing    = false;
        middlemanURL    = "";
        hooked  =   false;
        _isLoaded = false;
    }

    /**
     * Registers a page-side callback for one event type that forwards it to
     * GalvoTraBridge.receiveMessage with its value turned into JSON text, scoped to the element
     * with id 'ado-' plus contentID.
     */
    private void listen(String key) {
        if (contentID == 0) {
            return;
        }

        // For contentID 42 and key "progress", the script registers on
        // document.getElementById('ado-42').
        String binder   =   "GalvoTra.api.receiveMessage('" + key + "', function(type, value, iframe) { GalvoTraBridge.receiveMessage(type, JSON.stringify(value)); }, document.getElementById('ado-" + contentID.toString() + "'));";

        this.callJavascript(binder);
    }

    /**
     * Always posts to the main thread, so scripts run in the order they were requested, and each
     * is dropped if the WebView is already gone when its turn comes.
     */
    private void callJavascript(final String binder) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Below KITKAT the script runs as a javascript: URL, since evaluateJavascript is
                // not available there; the result is never read.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if(mWebView != null) {
                        mWebView.loadUrl("javascript:" + binder);
                    }
                } else {
                    if(mWebView != null) {
                        mWebView.evaluateJavascript(binder, null);
                    }
                }
            }
        });
    }

    // The value is wrapped in an object so that any JSON value, not only objects, can be parsed.
    private JSONObject getJSONObject(String value) {
        // Wrapping lets the lenient org.json parser accept any JSON value; for example
        // "{\"scene\":\"a\"}" yields that object, while "5" yields an Integer, the cast fails and
        // null is returned.
        try {
            return (JSONObject) new JSONObject("{data:" + value + "}").get("data");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the parsed value as org.json types it, for example "5" gives Integer 5, "2.5" gives
     * a Double and "\"on\"" gives the String on; parse errors give null.
     */
    private Object getObject(String value) {
        try {
            return new JSONObject("{data:" + value + "}").get("data");
        } catch (Exception ex) {
            return null;
        }
    }
}
