/*
 * Runs an in-app WebView browser that watches each resource request as a page loads, answering
 * filtered URLs with an empty body and collecting media and subtitle links that can then be played
 * locally, downloaded or cast. Requests enter interceptRequest, which classifies each URL and
 * passes candidates to addMediaFromUrl on background threads; that method probes the link, expands
 * HLS master playlists into their variants and prepends DetailEntry items to mItems, with
 * mediaUrls preventing duplicates. A one-second timer started in onResume shows the cast bar with
 * the item count, and resetPageState empties the lists before each navigation. Device discovery
 * and connection run through Connect SDK listeners that keep the chosen device in a static field
 * of CastCommunicationService. Banner and interstitial ads load only after a consent check.
 */
package com.cyrino.chromecast.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.DetailEntry;
import com.cyrino.chromecast.adapter.DetailListAdapter;
import com.cyrino.chromecast.adapter.SubtitleInfo;
import com.cyrino.chromecast.functions.AdBlockFilter;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.CastLauncher;
import com.cyrino.chromecast.functions.CustomWebView;
import com.cyrino.chromecast.functions.HttpClient;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.functions.PlaybackActions;
import com.cyrino.chromecast.functions.RegexExtractor;
import com.cyrino.chromecast.functions.SleepModeDialog;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.playertype.PopupPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends AppCompatActivity {
	/**
	 * URL loaded by the home button; read from the "HomePage" preference in onCreate and again on
	 * every resume, so a value changed in another screen or through the set-home menu action is
	 * used the next time the activity comes to the front.
	 */
	private String homePage;
	/**
	 * Per-device user agent read in initCastSession from the "CastUserAgent-" preference for the
	 * connected device; when it is non-null and a device is connected, embed pages are fetched
	 * with it instead of currentUserAgent, so the links found match what the receiver will send.
	 */
	private String castUserAgent;
	private String defaultUserAgent;
	private String mobileUserAgent;
	/**
	 * Agent last applied to the WebView by setUserAgent; every collected media and subtitle link
	 * stores it, so later playback or download requests present the same agent as the page that
	 * exposed the link.
	 */
	private String currentUserAgent;
	/**
	 * Poster image for the current page, reset to "" by resetPageState and filled by the embed
	 * extraction thread in interceptRequest; passed to CastLauncher.castMedia when the user casts
	 * an item.
	 */
	private String thumbnailUrl;
	/**
	 * Created in onResume and cancelled and nulled in onPause, so at most one refresh timer is
	 * running while the activity is in the foreground.
	 */
	private Timer refreshTimer;
	private android.app.AlertDialog pickerDialog;
	private AlertDialog pairingDialog;
	private AlertDialog pairingCodeDialog;
	private DevicePicker devicePicker;
	private DiscoveryManager discoveryManager;
	private RelativeLayout urlBar;
	private EditText urlEditText;
	private TextView titleView;
	private FrameLayout progressContainer;
	private ProgressBar progressBar;
	private CustomWebView webView;
	private RelativeLayout castBar;
	private TextView castCount;
	private SharedPreferences prefs;
	private AdBlockFilter filter;
	/**
	 * Number of resumes between interstitial shows, read from "AdsCount" with a default of 5; a
	 * value of 0 or less turns the countdown in onResume off entirely.
	 */
	private int adInterval;
	private ConsentInformation consentInfo;
	private String bannerAdUnitId;
	private String interstitialAdUnitId;
	private AdView bannerAdView;
	private InterstitialAd interstitialAd;
	private RelativeLayout adContainer;
	private int sdkVersion;
	private boolean blockAds;
	/**
	 * Starts true and is not changed in this class; while true, the timer hides the cast bar on
	 * hosts containing "youtube" and interceptRequest skips its watch-page lookup branch.
	 */
	private boolean youtubeDisabled = true;
	/**
	 * Countdown to the next interstitial, decremented once per resume. Starting at 1, the first
	 * resume takes it to 0 and the second can show a loaded ad; after a show it is set to
	 * adInterval and then decremented, e.g. 5 becomes 4. If no ad is ready it keeps falling below
	 * 0 and every later resume tries again.
	 */
	private int resumesUntilAd = 1;
	private boolean bannerAds = false;
	private boolean interstitialAds = false;
	/**
	 * Cached result of isCastConnected, kept so background extraction threads can choose
	 * castUserAgent without querying the device object themselves.
	 */
	private boolean castConnected = false;
	/**
	 * Set by updateCastIcon: true when a device is connected or discovery has found at least one
	 * device. handleCastButton uses it to choose between showing the picker and restarting
	 * discovery.
	 */
	private boolean castAvailable = false;
	private boolean desktopMode = false;
	private boolean menuVisible = true;
	/**
	 * True from a touch down until 500 ms after the touch up; handleUrlOverride uses it to let
	 * external app launches through only when a navigation follows a real tap on the page.
	 */
	private boolean recentlyTouched = false;
	private boolean titleShown = true;
	private boolean playStoreAvailable = false;
	/**
	 * Count of external launches refused because no tap preceded them, capped at 3. Once it
	 * reaches 3, even tapped launches are refused until resetPageState sets it back to 0 on the
	 * next navigation.
	 */
	private int blockedLaunches = 0;
	/**
	 * Scroll offset the bottom bar compares against; set to Integer.MAX_VALUE right after the bar
	 * is shown and to 0 right after it is hidden, so the following scroll event becomes the new
	 * baseline.
	 */
	private int lastScrollY = 0;
	private boolean bottomBarVisible = true;
	private boolean darkTheme = false;
	/**
	 * Menu items captured in onCreateOptionsMenu; they stay null until the menu is first built,
	 * which is why the progress callback, updateCastIcon and the intro chain check them before
	 * use.
	 */
	private MenuItem openItem = null;
	private MenuItem refreshItem = null;
	private MenuItem castItem = null;
	/**
	 * Detected streams, newest first (added at index 0). Copy-on-write lists are used because
	 * addMediaFromUrl threads append while the UI timer and the cast-bar dialog read them.
	 */
	private List<DetailEntry> mItems = new CopyOnWriteArrayList<>();
	/**
	 * Normalized URLs already queued for probing; addIfAbsent makes the duplicate check and the
	 * insert one atomic step, so two threads seeing the same link start only one probe.
	 */
	private CopyOnWriteArrayList<String> mediaUrls = new CopyOnWriteArrayList<>();
	private List<SubtitleInfo> subtitles = new CopyOnWriteArrayList<>();
	/**
	 * Raw subtitle URLs already recorded; addSubtitle relies on addIfAbsent in the same way to
	 * keep one SubtitleInfo per URL.
	 */
	private CopyOnWriteArrayList<String> subtitleUrls = new CopyOnWriteArrayList<>();
	/**
	 * One shared listener attached to whichever device becomes
	 * CastCommunicationService.connectedDevice; the cleanup paths remove it by identity, so the
	 * same instance must be used everywhere.
	 */
	private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
		@Override
		public void onDeviceReady(ConnectableDevice connectableDevice) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastDeviceID", connectableDevice.getId());
			editor.apply();
			// Both dialogs exist before any callback can fire because setupDevicePicker runs in
			// onCreate and discovery is started two seconds later.
			if (pairingDialog.isShowing()) { pairingDialog.dismiss(); } if (pairingCodeDialog.isShowing()) { pairingCodeDialog.dismiss(); }
			String appId = null;
			if (connectableDevice.getServiceByName("webOS TV") != null) {
				appId = getString(R.style.Base_V21_Theme_AppCompat);
			} else if (connectableDevice.getServiceByName("Chromecast") != null) {
				// Sets the global receiver application ID from a resource before reading it back,
				// so the launch below uses the same ID CastService now holds.
				CastService.setApplicationID(getString(R.style.Base_ThemeOverlay_AppCompat_Light));
				appId = CastService.getApplicationID();
			} else if (connectableDevice.getServiceByName("AirPlay") != null) {
				appId = "http://www.example.com/";
			}
			if (appId == null) {
				initCastSession();
			} else {
				WebAppLauncher launcher = connectableDevice.getCapability(WebAppLauncher.class);
				if (launcher != null) {
					launcher.launchWebApp(appId, false, new WebAppSession.LaunchListener() {
						@Override
						public void onSuccess(WebAppSession webAppSession) { initCastSession(); }
						@Override
						public void onError(ServiceCommandError serviceCommandError) { }
					});
				}
			}
		}
		// Stops the communication service and drops the static device reference, detaching this
		// listener and any others, so isCastConnected reports false and the icon returns to its
		// searching or idle state.
		@Override
		public void onDeviceDisconnected(ConnectableDevice connectableDevice) {
			if (pairingDialog.isShowing()) { pairingDialog.dismiss(); } if (pairingCodeDialog.isShowing()) { pairingCodeDialog.dismiss(); }
			stopService(new Intent(Main.this, CastCommunicationService.class));
			if (CastCommunicationService.connectedDevice != null) {
				CastCommunicationService.connectedDevice.removeListener(deviceListener);
				CastCommunicationService.connectedDevice.getListeners().clear();
				CastCommunicationService.connectedDevice = null;
			}
			updateCastIcon();
		}
		// FIRST_SCREEN pairing only asks the user to confirm on the TV; PIN_CODE and MIXED need a
		// typed code, which pairingCodeDialog sends through sendPairingKey. Other pairing types
		// show nothing.
		@Override
		public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {
			switch (pairingType) {
				case FIRST_SCREEN:
					pairingDialog.show();
					break;
				case PIN_CODE:
				case MIXED:
					pairingCodeDialog.show();
					break;
				default:
					break;
			}
		}
		@Override
		public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> list, List<String> list1) { }
		// Same teardown as a disconnect, plus an explicit disconnect when the device still reports
		// itself connected, so a half-open connection is not left behind.
		@Override
		public void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {
			stopService(new Intent(Main.this, CastCommunicationService.class));
			if (CastCommunicationService.connectedDevice != null) {
				CastCommunicationService.connectedDevice.removeListener(deviceListener);
				CastCommunicationService.connectedDevice.getListeners().clear();
				if (CastCommunicationService.connectedDevice.isConnected()) {
					CastCommunicationService.connectedDevice.disconnect();
				}
				CastCommunicationService.connectedDevice = null;
			}
			updateCastIcon();
		}
	};
	private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
		// Auto-connects only when "AutoConnect" is on (default true), the device ID equals the
		// stored lastDeviceID and nothing is connected yet. handleCastButton writes "" to
		// lastDeviceID when the user stops casting, which keeps the device from reconnecting on
		// its own. The picker is dismissed so it does not stay open over the automatic choice.
		@Override
		public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
			if (prefs.getBoolean("AutoConnect", true) && prefs.getString("lastDeviceID", "").equals(connectableDevice.getId()) && !isCastConnected()) {
				if (pickerDialog != null) { pickerDialog.dismiss(); }
				CastCommunicationService.connectedDevice = connectableDevice;
				CastCommunicationService.connectedDevice.getListeners().clear();
				CastCommunicationService.connectedDevice.addListener(deviceListener);
				CastCommunicationService.connectedDevice.setPairingType(null);
				CastCommunicationService.connectedDevice.connect();
				// Uses the same connect sequence as a manual pick in setupDevicePicker, ending
				// with pickDevice so the picker records the choice.
				devicePicker.pickDevice(CastCommunicationService.connectedDevice);
			}
			updateCastIcon();
		}
		@Override
		public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) { updateCastIcon(); }
		// Tears down only when the removed device is the connected one, compared by reference;
		// removal of any other device just refreshes the icon.
		@Override
		public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
			if (CastCommunicationService.connectedDevice == connectableDevice) {
				stopService(new Intent(Main.this, CastCommunicationService.class));
				if (CastCommunicationService.connectedDevice != null) {
					CastCommunicationService.connectedDevice.removeListener(deviceListener);
					CastCommunicationService.connectedDevice.getListeners().clear();
					if (CastCommunicationService.connectedDevice.isConnected()) {
						CastCommunicationService.connectedDevice.disconnect();
					}
					CastCommunicationService.connectedDevice = null;
				}
			}
			updateCastIcon();
		}
		@Override
		public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError serviceCommandError) { updateCastIcon(); }
	};
	/**
	 * Registered in onCreate for the package-prefixed "WebBrowserClearData" action and guarded by
	 * the permission from AppUtils.broadcastPermission.
	 */
	BroadcastReceiver clearDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearBrowsingData(context);
		}
	};
	/**
	 * Loads the "WebUrl" extra only when it is an http or https URL; anything else, including a
	 * missing extra, is ignored. The agent is set before loading so the first request already
	 * carries it.
	 */
	BroadcastReceiver loadUrlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String u = intent.getStringExtra("WebUrl");
			if (u != null && URLUtil.isNetworkUrl(u)) {
				updateUserAgentForUrl(u);
				webView.loadUrl(u);
			}
		}
	};

	/**
	 * The seven labels are added in the same order as the switch cases below, so the tapped index
	 * selects the action; reordering one list without the other would run the wrong action. Before
	 * any action the current page is written to media history.
	 */
	private void showPlayOptions(final String t, final DetailEntry e, final boolean useProxy) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(t);
		List<String> items = new ArrayList<>();
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabText_Inverse));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabView_Inverse));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionButton));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_Solid_Inverse));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabBar));
		items.add(getString(R.style.Widget_AppCompat_Light_ActionBar_TabText));
		builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (webView != null) {
					NetworkUtils.saveMediaHistory(prefs, AppUtils.toKey(webView.getUrl()), webView.getTitle(),
							"", NetworkUtils.getCurrentDate(), webView.getUrl());
				}
				switch (i) {
					case 0:
						PlaybackActions.dispatchAction(Main.this, "mainplayer", "true", AppUtils.toKey(e.getUrl()),
								t, e.getUrl(), e.getType(),
								e.getHeaders(), e.getUserAgent());
						break;
					case 1:
						try {
							Intent external = new Intent(Intent.ACTION_VIEW);
							external.setDataAndType(Uri.parse(e.getUrl()), "video/*");
							startActivity(external);
						} catch (Exception ex) {
							PlaybackActions.dispatchAction(Main.this, "mainplayer", "true", AppUtils.toKey(e.getUrl()),
									t, e.getUrl(), e.getType(),
									e.getHeaders(), e.getUserAgent());
						}
						break;
					case 2:
						// useProxy comes from the checkbox in the stream list dialog, and
						// thumbnailUrl is whatever the embed extraction found for this page,
						// possibly "".
						CastLauncher.castMedia(Main.this, t, getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), thumbnailUrl, e.getUrl(), e.getType(),
								null, e.getHeaders(), e.getUserAgent(), useProxy, false, 0);
						break;
					case 3:
						PlaybackActions.dispatchAction(Main.this, "popupplayer", "true",
								AppUtils.toKey(e.getUrl()), t, e.getUrl(), e.getType(),
								e.getHeaders(), e.getUserAgent());
						break;
					case 4:
						PlaybackActions.dispatchAction(Main.this, "backgroundplayer", "false", AppUtils.toKey(e.getUrl()),
								t, e.getUrl(), e.getType(),
								e.getHeaders(), e.getUserAgent());
						break;
					// Copies the raw stream URL; the toast is shown only when the clipboard
					// service was obtained.
					case 5: ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null) {
							ClipData clip = ClipData.newPlainText("WebUrl", e.getUrl());
							clipboard.setPrimaryClip(clip);
							Toast.makeText(Main.this, getString(R.style.Widget_AppCompat_Light_ActionBar_TabBar_Inverse), Toast.LENGTH_SHORT).show();
						}
						break;
					case 6:
						PlaybackActions.dispatchAction(Main.this, "downloadservice", "true",
								AppUtils.toKey(e.getUrl()), t,
								e.getUrl(), e.getType(), e.getHeaders(),
								e.getUserAgent());
						break;
					default:
						break;
				}
			}
		});
		builder.show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle iS) {
		super.onCreate(iS);
		prefs = getSharedPreferences("DB", MODE_PRIVATE);
		darkTheme = prefs.getBoolean("UseDarkTheme", false);
		Fabric.with(this, new Crashlytics());
		if (darkTheme) { setTheme(R.style.AppTheme_Dark); }
		setContentView(R.layout.activity_main);
		AppUtils.applyWindowStyle(true, getWindow());
		ActionBar a = getSupportActionBar();
		if (a != null) {
			a.setDisplayHomeAsUpEnabled(false);
			a.setDisplayShowCustomEnabled(true);
			a.setDisplayShowHomeEnabled(false);
			a.setDisplayShowTitleEnabled(false);
			a.setDisplayUseLogoEnabled(false);
			ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			View c = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
			a.setCustomView(c, p);
			Toolbar pa = (Toolbar) c.getParent();
			// Zero insets let the custom bar view span the whole toolbar width.
			pa.setContentInsetsAbsolute(0, 0);
			titleView = c.findViewById(R.id.title);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { showTitle(false); }
			});
			urlBar = c.findViewById(R.id.url_bar);
			urlEditText = c.findViewById(R.id.url_editbox);
			urlEditText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							resetPageState();
							String u = urlEditText.getText().toString();
							if (URLUtil.isValidUrl(u) && Patterns.WEB_URL.matcher(u).matches()) {
								updateUserAgentForUrl(u);
								webView.loadUrl(u);
							} else if (Patterns.WEB_URL.matcher("http://" + u).matches()) {
								updateUserAgentForUrl("http://" + u);
								webView.loadUrl("http://" + u);
							} else {
								try {
									updateUserAgentForUrl("https://www.google.com/search?q=" + URLEncoder.encode(u, "utf-8"));
									webView.loadUrl("https://www.google.com/search?q=" + URLEncoder.encode(u, "utf-8"));
								} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
							}
							return true;
						}
					}
					return false;
				}
			});
			urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					// Leaving the field switches the bar back to the title view.
					if (!b){
						showTitle(true);
					}
				}
			});
			ImageButton clear = c.findViewById(R.id.clear);
			clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// First tap on the clear button empties the field; a tap on an already empty
					// field hides the URL bar.
					if (urlEditText.getText().toString().equals("")) {
						urlBar.setVisibility(View.GONE);
					} else {
						urlEditText.setText("");
					}
				}
			});
		}
		filter = new AdBlockFilter(this);
		// Ad settings come from preferences with resource defaults; loadAdViews runs only when at
		// least one ad type is enabled.
		adInterval = prefs.getInt("AdsCount", 5);
		bannerAdUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item));
		bannerAds = prefs.getBoolean("AdMobBannerAds", true);
		interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.style.Base_Theme_AppCompat_Dialog_MinWidth));
		interstitialAds = prefs.getBoolean("AdMobInterstitialAds", true);
		if (bannerAds || interstitialAds) {
			loadAdViews();
		}
		// Image loader: low thread priority, LIFO queue so the newest requests load first, a 50
		// MiB disk cache (50 * 1024 * 1024 bytes) and MD5-hashed file names.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(1)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
		// A boolean resource decides which pair of default and mobile agent strings
		// updateUserAgentForUrl will switch between.
		if (getResources().getBoolean(R.color.abc_color_highlight_material)) {
			defaultUserAgent = getString(R.string.chrome_ua);
			mobileUserAgent = getString(R.string.chrome_mobile_ua);
		} else {
			defaultUserAgent = getString(R.string.firefox_ua);
			mobileUserAgent = getString(R.string.firefox_mobile_ua);
		}
		playStoreAvailable = isPlayStoreAvailable();
		sdkVersion = Build.VERSION.SDK_INT;
		blockAds = prefs.getBoolean("BlockAds", true);
		homePage = prefs.getString("HomePage", getString(R.string.home_url));
		castBar = findViewById(R.id.cast_bar);
		castCount = findViewById(R.id.cast_count);
		ImageButton castCloseButton = findViewById(R.id.cast_close);
		castCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopService(new Intent(Main.this, BackgroundPlayer.class));
				stopService(new Intent(Main.this, PopupPlayer.class));
				final List<DetailEntry> entries = new ArrayList<>(mItems);
				final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setView(R.layout.dialog_streamitem_list);
				final AlertDialog dialog = builder.create();
				// The dialog is shown before looking up its views because an AlertDialog's content
				// views are not created until then; otherwise both lookups return null and nothing
				// is wired.
				dialog.show();
				final CheckBox cb = dialog.findViewById(R.id.parse);
				ListView streamList = dialog.findViewById(R.id.stream_list);
				if (cb != null && streamList != null) {
					cb.setChecked(prefs.getBoolean("UseProxy", false));
					DetailListAdapter adapter = new DetailListAdapter(Main.this, entries);
					streamList.setAdapter(adapter);
					if (darkTheme) {
						streamList.setDivider(new ColorDrawable(Color.WHITE));
					} else {
						streamList.setDivider(new ColorDrawable(Color.BLACK));
					}
					streamList.setDividerHeight(2);
					streamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
							JSONArray subtitleList = new JSONArray();
							for (SubtitleInfo s : subtitles) {
								try {
									JSONObject subtitleObject = new JSONObject();
									subtitleObject.put("SubtitleName", s.getName());
									subtitleObject.put("SubtitleUrl", s.getUrl());
									subtitleObject.put("Headers", s.getHeaders());
									subtitleObject.put("UserAgent", s.getUserAgent());
									subtitleList.put(subtitleObject);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("SubtitleList", subtitleList.toString());
							editor.putBoolean("UseProxy", cb.isChecked());
							if (editor.commit()) {
								String t;
								if (webView != null && webView.getTitle() != null) {
									t = webView.getTitle();
								} else {
									t = "";
								}
								showPlayOptions(t, entries.get(i), cb.isChecked());
								dialog.dismiss();
								reloadPage();
							}
						}
					});
				}
			}
		});
		progressContainer = findViewById(R.id.progress_container);
		progressBar = findViewById(R.id.progress);
		// Matches the 0..100 range that WebChromeClient reports in onProgressChanged.
		progressBar.setMax(100);
		String databasePath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
		webView = findViewById(R.id.wv);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSavePassword(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Cookie setup is wrapped so a failure does not stop the rest of onCreate; third-party
		// cookies let embedded players on other hosts keep their sessions.
		try {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				CookieManager.setAcceptFileSchemeCookies(true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.setAcceptThirdPartyCookies(webView, true);
			}
			cookieManager.setAcceptCookie(true);
			cookieManager.removeExpiredCookie();
		} catch (Exception e) { e.printStackTrace(); }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// On KitKat and newer the app cache is enabled in the cache directory; older versions get
		// plugins on, caching off.
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		} else {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAppCacheEnabled(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Script in a file page may not read other files or other origins
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setAllowContentAccess(true);
		}
		// Returns false so the WebView still receives every touch; only recentlyTouched is
		// updated, and it is cleared 500 ms after the finger lifts.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						recentlyTouched = true;
						break;
					case MotionEvent.ACTION_UP:
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								recentlyTouched = false;
							}
						}, 500);
						break;
					default:
						break;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// Every update makes the progress strip visible; at 100 it is hidden and the refresh
			// item shows the done icon. The refresh menu action checks this strip's visibility to
			// decide between stopping and reloading.
			@Override
			public void onProgressChanged(WebView v, int p) {
				progressContainer.setVisibility(View.VISIBLE);
				progressBar.setProgress(p);
				if (p == 100) {
					if (refreshItem != null) {
						refreshItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_done_light, getTheme()));
					}
					progressContainer.setVisibility(View.GONE);
				} else {
					if (refreshItem != null) {
						refreshItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.id.withText, getTheme()));
					}
				}
			}
			// Instead of opening a new window, asks the WebView for the focused link's href
			// through requestFocusNodeHref, trims it to the first http(s) URL the pattern finds,
			// drops it if filtered, and either loads it in this WebView ("AllowPopup") or offers
			// it in a five-second snackbar. Returning false tells the WebView no window was
			// created.
			@Override
			public boolean onCreateWindow(final WebView v, boolean iDP, boolean iUG, Message mes) {
				if (v.getHandler() != null) {
					Message ms = v.getHandler().obtainMessage();
					v.requestFocusNodeHref(ms);
					String u = ms.getData().getString("url");
					if (u != null && !u.equals("")) {
						Pattern p = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
						Matcher m = p.matcher(u);
						if (m.find()) {
							u = m.group(0);
						}
						if (blockAds && filter.isBlocked(u)) {
							return false;
						}
						if (prefs.getBoolean("AllowPopup", false)) {
							v.loadUrl(u);
						} else {
							final String popupUrl = u;
							Snackbar.make(v, getString(R.string.popup_blocked) + "\n" + u, Snackbar.LENGTH_SHORT)
									.setAction(R.string.allow, new View.OnClickListener() {
										@Override
										public void onClick(View view) { v.loadUrl(popupUrl); }
									}).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).setDuration(5000).show();
						}
					}
				}
				return false;
			}
			// Shows the page's alert titled with its host; the dialog cannot be cancelled, so OK
			// is the only way to release the waiting script through confirm.
			@Override
			public boolean onJsAlert(WebView v, String url, String m, final JsResult r) {
				try {
					URL u = new URL(url);
					AlertDialog.Builder ad = new AlertDialog.Builder(Main.this)
							.setTitle(u.getHost()).setMessage(m)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									r.confirm();
								}
							}).setCancelable(false);
					ad.create().show();
				} catch (Exception e) { e.printStackTrace(); }
				return true;
			}
			// OK and Cancel map to confirm and cancel; the dialog is not cancellable, so one of
			// the two is always chosen.
			@Override
			public boolean onJsConfirm(WebView v, String url, String m, final JsResult r) {
				try {
					URL u = new URL(url);
					AlertDialog.Builder ad = new AlertDialog.Builder(Main.this)
							.setTitle(u.getHost()).setMessage(m)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									r.confirm();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									r.cancel();
								}
							}).setCancelable(false);
					ad.create().show();
				} catch (Exception e) { e.printStackTrace(); }
				return true;
			}
			// The prompt view is inflated with the message and default text; OK returns the edited
			// text, while Cancel or a back press both cancel, so the script always gets an answer.
			@Override
			public boolean onJsPrompt(WebView v, String url, String m, String defaultValue, final JsPromptResult r) {
				final LayoutInflater inflater = LayoutInflater.from(Main.this);
				final View promptView = inflater.inflate(R.layout.dialog_js_prompt, v, false);
				((TextView) promptView.findViewById(R.id.message)).setText(m);
				((EditText) promptView.findViewById(R.id.userinput)).setText(defaultValue);
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(Main.this);
					b.setView(promptView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									EditText inputEditText = promptView.findViewById(R.id.userinput);
									String value = inputEditText.getText().toString();
									r.confirm(value);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									r.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									r.cancel();
								}
							});
					b.create().show();
				} catch (Exception e) { e.printStackTrace(); }
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// OK resends the form by sending the resend message to its target; Cancel only closes
			// the dialog.
			@Override
			public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
				AlertDialog.Builder b = new AlertDialog.Builder(Main.this);
				b.setTitle(getString(R.style.Widget_AppCompat_Light_ActionBar_Solid));
				b.setMessage(getString(R.style.Widget_AppCompat_Light_ActionBar));
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						resend.sendToTarget();
					}
				});
				b.setNegativeButton(android.R.string.cancel, null);
				b.create().show();
			}
			// Builds a two-field login form; the trimmed username and password go to proceed,
			// while Cancel or dismissal cancels the request. A BadTokenException, thrown when the
			// window is gone, is caught and printed.
			@Override
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
				try {
					final EditText uInput = new EditText(Main.this);
					final EditText pInput = new EditText(Main.this);
					LinearLayout l = new LinearLayout(Main.this);
					l.setOrientation(LinearLayout.VERTICAL);
					l.addView(uInput);
					l.addView(pInput);
					uInput.setHint(getString(R.style.Base_Widget_AppCompat_Button_Colored));
					pInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pInput.setTransformationMethod(new PasswordTransformationMethod());
					pInput.setHint(getString(R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
					AlertDialog.Builder b = new AlertDialog.Builder(Main.this);
					b.setTitle(getString(R.style.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog));
					b.setView(l);
					b.setCancelable(true);
					b.setPositiveButton(R.style.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							handler.proceed(uInput.getText().toString().trim(), pInput.getText().toString().trim());
						}
					});
					b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) { handler.cancel(); }
					});
					b.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) { handler.cancel(); }
					});
					b.create().show();
				} catch (WindowManager.BadTokenException e) { e.printStackTrace(); }
			}
			// On API 21 and newer the WebView calls the request-based overload below, so this one
			// does work only on older versions. Any exception returns null so the page loads the
			// resource normally.
			@TargetApi(11)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				try {
					if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
						WebResourceResponse response = interceptRequest(url, null, 0);
						if (response != null) {
							return response;
						}
					}
				} catch (Exception e) { return null; }
				return null;
			}
			@TargetApi(21)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				try {
					// Only GET requests are inspected; the request headers are passed on so a
					// Referer can be stored with any media found.
					if (request.getMethod().equals("GET")) {
						WebResourceResponse response = interceptRequest(request.getUrl().toString(), request.getRequestHeaders(), 0);
						if (response != null) {
							return response;
						}
					}
				} catch (Exception e) {	return null; }
				return null;
			}
			// Below Android N this is the only override called, so it delegates; on N and newer
			// the request-based overload handles the URL and this returns false.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (sdkVersion < Build.VERSION_CODES.N) {
					return handleUrlOverride(view, url);
				} else {
					return false;
				}
			}
			@TargetApi(24)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrlOverride(view, request.getUrl().toString());
			}
			// Shows the URL as the title while loading; onPageFinished replaces it with the page
			// title.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateTitleAndUrl(url, null);
			}
			// Records the finished page in web history and remembers it under "LastWebSite".
			@Override
			public void onPageFinished(WebView view, String url) {
				updateTitleAndUrl(url, view.getTitle());
				NetworkUtils.saveWebHistory(prefs, AppUtils.toKey(view.getUrl()),
						view.getTitle(), "",
						NetworkUtils.getCurrentDate(), view.getUrl());
				prefs.edit().putString("LastWebSite", view.getUrl()).apply();
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String u, String uA, String cD, String m, long cL) { }
		});
		// Clears state before the first load; this also requires webView to be assigned already,
		// which it is a few lines above.
		resetPageState();
		String startUrl = getIntent().getStringExtra("WebUrl");
		// Accepts network and asset URLs from the launching intent; an empty or other value leaves
		// the WebView blank.
		if (startUrl != null && !startUrl.equals("") && (URLUtil.isNetworkUrl(startUrl) || URLUtil.isAssetUrl(startUrl))) {
			updateUserAgentForUrl(startUrl);
			webView.loadUrl(startUrl);
		}
		IntentFilter clearData = new IntentFilter();
		clearData.addAction(getPackageName() + ".receiver.WebBrowserClearData");
		// Both receivers require the sender to hold the permission returned by
		// AppUtils.broadcastPermission.
		registerReceiver(clearDataReceiver, clearData, AppUtils.broadcastPermission(this), null);
		IntentFilter loadUrl = new IntentFilter();
		loadUrl.addAction(getPackageName() + ".receiver.WebBrowserGo");
		registerReceiver(loadUrlReceiver, loadUrl, AppUtils.broadcastPermission(this), null);
		final LinearLayout bottomBar = findViewById(R.id.main_bar);
		// Shows the bottom bar when scrolling up and hides it when scrolling down
		webView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedListener() {
			// With a bar height of 100: scrolling from 0 to 150 hides the bar and resets
			// lastScrollY to 0; further down to 300 only records 300; back up to 180 (300 − 180 =
			// 120 ≥ 100) shows it and sets Integer.MAX_VALUE, so the next event, say 170, just
			// records 170 as the baseline. Reaching the top (sy 0) always qualifies for showing.
			@Override
			public void onScrolled(int sx, int sy) {
				if (lastScrollY >= sy && (sy == 0 || lastScrollY - sy >= bottomBar.getHeight())) {
					if (!bottomBarVisible) {
						bottomBarVisible = true;
						bottomBar.setVisibility(View.VISIBLE);
						lastScrollY = Integer.MAX_VALUE;
					} else {
						lastScrollY = sy;
					}
				} else if (sy - lastScrollY >= bottomBar.getHeight()) {
					if (bottomBarVisible) {
						bottomBarVisible = false;
						bottomBar.setVisibility(View.GONE);
						lastScrollY = 0;
					} else {
						lastScrollY = sy;
					}
				}
			}
		});
		// Hides itself and wipes browsing data; the WebView receives the button through
		// setBinLayout.
		ImageButton binButton = findViewById(R.id.restoreCastButton);
		binButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setVisibility(View.GONE);
				clearBrowsingData(Main.this);
			}
		});
		webView.setBinLayout(binButton);
		ImageButton bPrev = findViewById(R.id.action_back);
		bPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { goBack(); }
		});
		ImageButton bBmk = findViewById(R.id.action_bookmark);
		bBmk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (webView != null) {
					Intent i = new Intent(Main.this, Bookmark.class);
					i.putExtra("WebTitle", webView.getTitle());
					i.putExtra("WebUrl", webView.getUrl());
					startActivity(i);
				}
			}
		});
		ImageButton bNext = findViewById(R.id.action_forward);
		bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { goForward(); }
		});
		ImageButton bHome = findViewById(R.id.action_home);
		bHome.setOnClickListener(new View.OnClickListener() {
			// Clears page state and sets the agent for the home URL before loading it.
			@Override
			public void onClick(View view) {
				resetPageState();
				updateUserAgentForUrl(homePage);
				webView.loadUrl(homePage);
			}
		});
		ImageButton mainMenuButton = findViewById(R.id.main_menu);
		mainMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Main.this, Downloads.class);
				startActivity(i);
			}
		});
		if (darkTheme) {
			binButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
			castCloseButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
		}
		// Registers four service and provider pairs. Discovery starts two seconds later and is
		// skipped if the activity is finishing by then.
		DiscoveryManager.init(getApplicationContext());
		discoveryManager = DiscoveryManager.getInstance();
		discoveryManager.addListener(discoveryListener);
		discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
		discoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
		discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
		discoveryManager.registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
		discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
		setupDevicePicker();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (discoveryManager != null && !isFinishing()) {
					discoveryManager.start();
				}
			}
		}, 2000);
		// Walks through tap targets one after another, each callback opening the next. The last
		// three need the menu items; if any is still null the chain stops there and
		// "ShowIntro_Main" is not cleared, so the intro runs again on the next launch. The flag is
		// cleared only after the final target.
		if (prefs.getBoolean("ShowIntro_Main", true)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NetworkUtils.showTapTarget(Main.this, R.id.action_back,
							getString(R.style.TextAppearance_Compat_Notification),
							getString(R.style.TextAppearance_AppCompat_Widget_TextView_SpinnerItem),
							new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {
									NetworkUtils.showTapTarget(Main.this, R.id.action_forward,
											getString(R.style.TextAppearance_Widget_AppCompat_Toolbar_Subtitle),
											getString(R.style.TextAppearance_Widget_AppCompat_ExpandedMenu_Item),
											new Handler.Callback() {
												@Override
												public boolean handleMessage(Message message) {
													NetworkUtils.showTapTarget(Main.this, R.id.action_home,
															getString(R.style.Theme_AppCompat),
															getString(R.style.TextAppearance_Widget_AppCompat_Toolbar_Title),
															new Handler.Callback() {
																@Override
																public boolean handleMessage(Message message) {
																	NetworkUtils.showTapTarget(Main.this, R.id.action_bookmark,
																			getString(R.style.TextAppearance_Compat_Notification_Line2),
																			getString(R.style.TextAppearance_Compat_Notification_Info),
																			new Handler.Callback() {
																				@Override
																				public boolean handleMessage(Message message) {
																					NetworkUtils.showTapTarget(Main.this, R.id.main_menu,
																							getString(R.style.Theme_AppCompat_DayNight),
																							getString(R.style.Theme_AppCompat_CompactMenu),
																							new Handler.Callback() {
																								@Override
																								public boolean handleMessage(Message message) {
																									if (castItem != null && refreshItem != null && openItem != null) {
																										NetworkUtils.showTapTarget(Main.this, openItem.getItemId(),
																												getString(R.style.Theme_AppCompat_DayNight_Dialog_MinWidth),
																												getString(R.style.Theme_AppCompat_DayNight_Dialog_Alert),
																												new Handler.Callback() {
																													@Override
																													public boolean handleMessage(Message message) {
																														NetworkUtils.showTapTarget(Main.this, refreshItem.getItemId(),
																																getString(R.style.Theme_AppCompat_DayNight_Dialog),
																																getString(R.style.Theme_AppCompat_DayNight_DarkActionBar),
																																new Handler.Callback() {
																																	@Override
																																	public boolean handleMessage(Message message) {
																																		NetworkUtils.showTapTarget(Main.this, castItem.getItemId(),
																																				getString(R.style.TextAppearance_Compat_Notification_Title),
																																				getString(R.style.TextAppearance_Compat_Notification_Time),
																																				new Handler.Callback() {
																																					@Override
																																					public boolean handleMessage(Message message) {
																																						SharedPreferences.Editor editor = prefs.edit();
																																						editor.putBoolean("ShowIntro_Main", false);
																																						editor.apply();
																																						return false;
																																					}
																																				});
																																		return false;
																																	}
																																});
																														return false;
																													}
																												});
																									}
																									return false;
																								}
																							});
																					return false;
																				}
																			});
																	return false;
																}
															});
													return false;
												}
											});
									return false;
								}
							});
				}
			}, 500);
		}
	}

	/**
	 * Creates the picker and both pairing dialogs. It must run before discovery starts because
	 * deviceListener calls isShowing on these dialogs without a null check.
	 */
	private void setupDevicePicker() {
		devicePicker = new DevicePicker(this);
		pickerDialog = devicePicker.getPickerDialog(getString(R.style.Platform_V25_AppCompat), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Selections are ignored while a device is connected; otherwise the tapped device
				// becomes the shared connected device, with its old listeners removed before this
				// one is attached.
				if (!isCastConnected()) {
					CastCommunicationService.connectedDevice = (ConnectableDevice) adapterView.getItemAtPosition(i);
					CastCommunicationService.connectedDevice.getListeners().clear();
					CastCommunicationService.connectedDevice.addListener(deviceListener);
					CastCommunicationService.connectedDevice.setPairingType(null);
					CastCommunicationService.connectedDevice.connect();
					devicePicker.pickDevice(CastCommunicationService.connectedDevice);
				}
			}
		});
		pairingDialog = new AlertDialog.Builder(this).setTitle("Pairing with TV").setMessage("Please confirm the connection on your TV")
				.setPositiveButton("Okay", null).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling pairing closes the picker and goes through handleCastButton,
						// which either stops a running service or offers the picker again.
						devicePicker.cancelPicker();
						handleCastButton();
					}
				}).create();
		final EditText pairingCodeInput = new EditText(this);
		pairingCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
		final InputMethodManager iM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pairingCodeDialog = new AlertDialog.Builder(this).setTitle("Enter Pairing Code on TV").setView(pairingCodeInput)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed code is sent only when a device is set; the keyboard is then
						// hidden.
						if (CastCommunicationService.connectedDevice != null) {
							String v = pairingCodeInput.getText().toString().trim();
							CastCommunicationService.connectedDevice.sendPairingKey(v);
							if (iM != null) {
								iM.hideSoftInputFromWindow(pairingCodeInput.getWindowToken(), 0);
							}
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						devicePicker.cancelPicker();
						handleCastButton();
						if (iM != null) {
							iM.hideSoftInputFromWindow(pairingCodeInput.getWindowToken(), 0);
						}
					}
				}).create();
	}

	/**
	 * Three cases: if the communication service is running, it is stopped and lastDeviceID is
	 * cleared so auto-connect will not restore it; if devices are known, the picker opens;
	 * otherwise discovery is restarted after two seconds and an alert is shown. Nothing happens
	 * while finishing, and the icon is refreshed in the other cases.
	 */
	public void handleCastButton() {
		if (!isFinishing()) {
			if (AppUtils.isServiceRunning(this, CastCommunicationService.class)) {
				stopService(new Intent(this, CastCommunicationService.class));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lastDeviceID", "");
				editor.apply();
			} else if (castAvailable) {
				pickerDialog.show();
			} else {
				discoveryManager.stop();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && discoveryManager != null && !isCastConnected()) {
							discoveryManager.start();
						}
					}
				}, 2000);
				AppUtils.showAlertDialog(this, getString(R.style.RtlOverlay_Widget_AppCompat_DialogTitle_Icon),
						getString(R.style.RtlOverlay_Widget_AppCompat_ActionBar_TitleItem), getString(android.R.string.ok),
						null,
						null, null);
			}
			updateCastIcon();
		}
	}

	/**
	 * Resumes the WebView and its timers, rereads the home page, starts the one-second refresh
	 * timer and runs the interstitial countdown described at resumesUntilAd.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
			webView.resumeTimers();
		}
		homePage = prefs.getString("HomePage", getString(R.string.home_url));
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			// The timer thread cannot touch views, so each tick posts its work to the UI thread.
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							if (titleView != null) {
								String t = titleView.getText().toString();
								// The page title is copied into the bar only while the bar is not
								// showing a URL, so a title that arrives after onPageFinished
								// still appears.
								if (!URLUtil.isValidUrl(t)
										&& !Patterns.WEB_URL.matcher(t).matches()) {
									String pageTitle = webView.getTitle();
									if (pageTitle != null && !pageTitle.equals(t)) {
										setTitle(pageTitle);
										titleView.setText(pageTitle);
									}
								}
							}
							try {
								URL u = new URL(webView.getUrl());
								String host = u.getHost();
								if (host.startsWith("www.")) { host = host.substring(4); }
								if (mItems.size() != 0 && !(host.contains("youtube") && youtubeDisabled)) {
									setCastCount(mItems.size());
									setCastBarVisibility(View.VISIBLE);
								} else {
									setCastBarVisibility(View.GONE);
								}
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				});
			}
		}, 1000, 1000);
		// Example with adInterval 5: counter 0, ad loaded → shown, counter reset to 5 and
		// decremented to 4. Counter 0, ad not loaded → decremented to −1 and retried on the next
		// resume.
		if (adInterval > 0) {
			if (resumesUntilAd <= 0 && interstitialAds) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
					resumesUntilAd = adInterval;
				}
			}
			resumesUntilAd--;
		}
	}
	/**
	 * Cancelling and nulling the timer keeps ticks from running in the background and lets
	 * onResume create a fresh one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}
	/**
	 * unregisterReceiver throws if a receiver is not registered, so each call is wrapped.
	 * Discovery is stopped unless the connected device reports its connected service names as
	 * exactly "FireTV"; the manager is then released and nulled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bannerAdView != null) {
			bannerAdView = null;
		}
		if (interstitialAd != null) {
			interstitialAd = null;
		}
		try {
			unregisterReceiver(clearDataReceiver);
		} catch (Exception e) { e.printStackTrace(); }
		try {
			unregisterReceiver(loadUrlReceiver);
		} catch (Exception e) { e.printStackTrace(); }
		if (pickerDialog != null) { pickerDialog.dismiss(); }
		if (CastCommunicationService.connectedDevice != null) {
			CastCommunicationService.connectedDevice.removeListener(deviceListener);
			CastCommunicationService.connectedDevice.getListeners().clear();
		}
		DiscoveryManager.destroy();
		if (discoveryManager != null) {
			discoveryManager.removeListener(discoveryListener);
			if (CastCommunicationService.connectedDevice == null
					|| !CastCommunicationService.connectedDevice.isConnected()
					|| !CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("FireTV")) {
				discoveryManager.stop();
			}
			discoveryManager.onDestroy();
			discoveryManager = null;
		}
	}
	/**
	 * Back first closes URL editing, then steps back when there is an earlier history entry;
	 * otherwise the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int k, KeyEvent event) {
		if (k == KeyEvent.KEYCODE_BACK) {
			if (!titleShown) {
				showTitle(true);
				return true;
			} else if (webView.canGoBack()) {
				WebBackForwardList history = webView.copyBackForwardList();
				if (history.getCurrentIndex() > 0) {
					goBack();
					return true;
				}
			}
		}
		return super.onKeyDown(k, event);
	}
	/**
	 * Items are addressed by position: 0 open, 1 refresh, 2 cast, 6 ad blocking, 7 desktop mode, 9
	 * hidden for premium users. All items follow menuVisible, which showTitle toggles and applies
	 * through invalidateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.string.abc_action_menu_overflow_description, menu);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(menuVisible);
		}
		openItem = menu.getItem(0); refreshItem = menu.getItem(1);
		MenuItem a = menu.getItem(6);
		if (a.isCheckable()) {
			a.setChecked(blockAds);
		}
		MenuItem d = menu.getItem(7);
		if (d.isCheckable()) {
			d.setChecked(desktopMode);
		}
		if (AppUtils.isPremium(this)) {
			menu.getItem(9).setVisible(false);
		}
		castItem = menu.getItem(2);
		updateCastIcon();
		return true;
	}
	/**
	 * Three states: connected, devices found but not connected, and none found. castAvailable is
	 * updated even before the menu exists; the icon is set only once castItem is known.
	 */
	private void updateCastIcon() {
		if (isCastConnected()) {
			castAvailable = true;
			if (castItem != null) { castItem.setIcon(ContextCompat.getDrawable(this, R.id.uniform)); }
		} else if (discoveryManager != null && discoveryManager.getAllDevices().size() > 0) {
			castAvailable = true;
			if (castItem != null) { castItem.setIcon(ContextCompat.getDrawable(this, R.id.useLogo)); }
		} else {
			castAvailable = false;
			if (castItem != null) { castItem.setIcon(ContextCompat.getDrawable(this, R.id.up)); }
		}
	}
	/**
	 * Toggles take the opposite of the current check state. Ad blocking is saved under "BlockAds"
	 * and the page reloads so the filter applies; desktop mode lives only in the field and takes
	 * effect on reload through updateUserAgentForUrl.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.pref_block_ads:
				if (item.isCheckable()) {
					blockAds = !item.isChecked();
					item.setChecked(blockAds);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("BlockAds", blockAds);
					editor.apply();
					reloadPage();
				}
				break;
			case 2131230794:
				AppUtils.showAppInfo(this);
				break;
			case R.id.cast:
				handleCastButton();
				break;
			case R.id.pref_desktop_mode:
				if (item.isCheckable()) {
					desktopMode = !item.isChecked();
					item.setChecked(desktopMode);
					reloadPage();
					break;
				}
			case R.id.send:
				Intent sIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth), null));
				sIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge));
				sIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(sIntent, getString(R.style.Base_TextAppearance_AppCompat_Subhead)));
				break;
			case R.id.more:
				Intent mIntent = new Intent(this, Gallery.class);
				startActivity(mIntent);
				break;
			case R.id.downloads:
				Intent dIntent = new Intent(this, MediaHistory.class);
				startActivity(dIntent);
				break;
			case R.id.rate:
				AlertDialog.Builder b = new AlertDialog.Builder(this)
						.setTitle(getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle))
						.setMessage(getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
								startActivity(marketIntent);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});
				b.show();
				break;
			case R.id.refresh:
				// The refresh item doubles as a stop button while the progress strip is visible.
				if (progressContainer.getVisibility() == View.VISIBLE) {
					webView.stopLoading();
				} else {
					reloadPage();
				}
				break;
			case R.id.reset:
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.alert_set_home_page));
				alert.setMessage(webView.getUrl());
				// Saves the current URL as the home page and updates the field used by the home
				// button.
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						homePage = webView.getUrl();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("HomePage", homePage);
						editor.apply();
						Toast.makeText(Main.this, getString(R.string.home_page_set_hint, homePage), Toast.LENGTH_SHORT).show();
					}
				});
				alert.setNegativeButton(android.R.string.cancel, null);
				alert.create().show();
				break;
			case R.id.settings:
				startActivity(new Intent(this, Settings.class));
				break;
			case R.id.share:
				Intent shIntent = new Intent(Intent.ACTION_SEND);
				shIntent.setType("text/plain");
				shIntent.putExtra(Intent.EXTRA_TEXT, getString(R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored));
				startActivity(Intent.createChooser(shIntent, getString(R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored)));
				break;
			case R.id.sleep:
				SleepModeDialog.showSleepDialog(this, darkTheme);
				break;
			case R.id.bookmarks:
				Intent bmIntent = new Intent(Main.this, WebHistory.class);
				startActivity(bmIntent);
				break;
			case R.id.open:
				showTitle(false);
				break;
			default:
				break;
		}
		return true;
	}

	// Inspects every request: blocks ads and collects media and subtitle links found in the page
	@TargetApi(11)
	private WebResourceResponse interceptRequest(final String url, final Map<String, String> reqHeaders, final int redirectCount) {
		// Checks run in order and the first match wins. Only a filtered URL is answered here, with
		// an empty text/plain body; every other branch returns null so the WebView loads the
		// resource itself. Captcha pages and .ts or .m4s segments pass straight through so
		// segments never become separate items. Network work is pushed to new threads so the load
		// is not held up.
		if (blockAds && filter.isBlocked(url)) {
			return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
		} else if (url.toLowerCase(Locale.ENGLISH).contains("google.com/recaptcha")
				|| url.toLowerCase(Locale.ENGLISH).contains("areyouhuman")
				|| url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)")) {
			return null;
		} else if (url.contains("//href.li/")) {
			return null;
		} else if (url.contains("dailymotion.com")) {
			// && binds tighter than ||, so this matches "live.m3u8", or "proxy" together with
			// ".m3u8" or ".mp4".
			if (url.contains("live.m3u8") || url.contains("proxy") && (url.contains(".m3u8") || url.contains(".mp4"))) {
				addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
			}
			return null;
		} else if (url.contains("vimeo.akamaized.net")) {
			// Rewrites the JSON manifest link into a playlist link, e.g.
			// ".../sep/video/master.json?x=1" becomes ".../video/master.m3u8".
			addMediaFromUrl(url.replace("/sep/", "/")
					.replaceAll("master\\.json.*?$", "master.m3u8"), reqHeaders, currentUserAgent, "");
			return null;
		} else if (url.contains("mycdn.me")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The "type" parameter picks a quality label; the pattern needs a following
					// "&", so a type at the very end of the URL matches nothing and no item is
					// added. Every "ct=<digits>" becomes "ct=0" before the link is queued.
					Pattern p = Pattern.compile("type=(.*?)&");
					Matcher m = p.matcher(url);
					if (m.find()) {
						String qualityTag = "";
						switch (m.group(1)) {
							case "0":
								qualityTag = "240p";
								break;
							case "1":
								qualityTag = "360p";
								break;
							case "2":
								qualityTag = "480p";
								break;
							case "3":
								qualityTag = "720p";
								break;
							case "4":
								qualityTag = "144p";
								break;
							case "5":
								qualityTag = "1080p";
								break;
							default:
								break;
						}
						addMediaFromUrl(url.replaceAll("ct=\\d+", "ct=0"), reqHeaders, currentUserAgent, qualityTag);
					}
				}
			}).start();
			return null;
		} else if (url.contains("ok.ru/videoembed/")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						RegexExtractor extractor = new RegexExtractor();
						// The embed ID is everything after "videoembed/"; the page is fetched with
						// the cast agent when a device is connected, and its thumbnail and video
						// list are extracted from the HTML.
						String id = extractor.extract(url.trim(), "videoembed/(.*?)$", null);
						if (!id.equals("") && !id.equals("error") && !id.equals("notfound")) {
							String t;
							if (castConnected && castUserAgent != null) {
								t = new HttpClient().fetchText("https://ok.ru/videoembed/" + id,
										null, null, castUserAgent);
							} else {
								t = new HttpClient().fetchText("https://ok.ru/videoembed/" + id,
										null, null, currentUserAgent);
							}
							thumbnailUrl = extractor.extractThumbnail(t);
							String videosJson = extractor.extractVideos(t);
							if (!videosJson.equals("") && !videosJson.equals("error") && !videosJson.equals("notfound")) {
								try {
									JSONArray videos = new JSONArray(videosJson);
									for (int i = 0; i < videos.length(); i++) {
										JSONObject video = new JSONObject(videos.getString(i));
										String type = extractor.extract(video.getString("url"), "type=(.*?)&", null);
										if (!mediaUrls.contains("type=" + type)) {
											String qualityTag = "";
											switch (type) {
												case "0":
													qualityTag = "240p";
													break;
												case "1":
													qualityTag = "360p";
													break;
												case "2":
													qualityTag = "480p";
													break;
												case "3":
													qualityTag = "720p";
													break;
												case "4":
													qualityTag = "144p";
													break;
												case "5":
													qualityTag = "1080p";
													break;
												default:
													break;
											}
											if (castConnected && castUserAgent != null) {
												addMediaFromUrl(video.getString("url"), null, castUserAgent, qualityTag);
											} else {
												addMediaFromUrl(video.getString("url"), null, currentUserAgent, qualityTag);
											}
										}
									}
								} catch (Exception e) { e.printStackTrace(); }
							}
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			}).start();
			return null;
		} else if (isSubtitleUrl(url)) {
			addSubtitle(null, url);
			return null;
		} else if (isStaticResource(url)) {
			return null;
		} else if (!youtubeDisabled && url.contains("youtube.com") && url.contains("watch?v=")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The ID is the text between "v=" and the next "&", e.g. "watch?v=abc&t=5"
						// gives "abc". A URL without "v=" throws on the index and the exception is
						// printed.
						String videoId = url.trim().split("v=")[1].split("&")[0];
						if (!videoId.equals("")) {
							String inf = new HttpClient().fetchText("http://ytapi.example/get.php?apikey=YOUR_API_KEY&id=" + videoId, null, null, "");
							if (!inf.equals("error")) {
								try {
									JSONObject root = new JSONObject(inf);
									JSONObject links = new JSONObject(root.getString("link"));

									// Each format key present adds its first URL with the label
									// written beside it.
									if (links.has("17")) {
										JSONArray urls = links.getJSONArray("17");
										addMediaFromUrl(urls.getString(0), null, currentUserAgent, "Mobile");
									}
									if (links.has("36")) {
										JSONArray urls = links.getJSONArray("36");
										addMediaFromUrl(urls.getString(0), null, currentUserAgent, "144p");
									}
									if (links.has("18")) {
										JSONArray urls = links.getJSONArray("18");
										addMediaFromUrl(urls.getString(0), null, currentUserAgent, "360p");
									}
									if (links.has("43")) {
										JSONArray urls = links.getJSONArray("43");
										addMediaFromUrl(urls.getString(0), null, currentUserAgent, "480p");
									}
									if (links.has("22")) {
										JSONArray urls = links.getJSONArray("22");
										addMediaFromUrl(urls.getString(0), null, currentUserAgent, "720p");
									}
								} catch (Exception e) { e.printStackTrace(); }
							}
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			}).start();
			return null;
		} else if (url.contains("videoplayback")
				&& (url.contains("source=youtube") || url.contains("source=yt_otf"))) {
			return null;
		} else if ((url.contains(".bp.blogspot.com") || url.contains(".googleusercontent.com"))
				&& (url.contains("=m") || url.contains("%3dm")
				|| url.contains("%3Dm"))) {
			try {
				// Swaps the size token for three fixed variants labelled 1080p, 720p and 360p,
				// e.g. "...=m18" yields "=m37", "=m22" and "=m18" links. Percent-encoded forms of
				// "=" are matched too, but the replacement always writes a literal "=".
				String fUrl = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37");
				String sUrl = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22");
				String tUrl = url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18");
				addMediaFromUrl(fUrl, reqHeaders, currentUserAgent, "1080p");
				addMediaFromUrl(sUrl, reqHeaders, currentUserAgent, "720p");
				addMediaFromUrl(tUrl, reqHeaders, currentUserAgent, "360p");
			} catch (Exception e) {
				addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
			}
			return null;
		} else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)")) {
			addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
			return null;
		} else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
			addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
			return null;
		} else {
			// Probe the URL to detect media by content type or playlist header
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Opens the URL without following redirects. A 200 response counts as media
					// when its content type is audio, video, HLS, DASH or Smooth Streaming, or
					// when the first chunk read (up to 4096 bytes) starts with "#extm3u" or
					// contains "<mpd ". A 301, 302 or 303 with Location is resolved and classified
					// again by interceptRequest, with redirectCount 0, 1 and 2 allowed, so at most
					// three hops.
					String headersJson = null;
					if (reqHeaders != null) {
						JSONObject headerObject = new JSONObject(reqHeaders);
						headersJson = headerObject.toString();
					}
					HttpURLConnection connection = new HttpClient().openConnectionNoRedirect(url, null, headersJson, currentUserAgent);
					if (connection != null) {
						try {
							int responseCode = connection.getResponseCode();
							String contentType = connection.getContentType();
							String location = connection.getHeaderField("Location");
							String setCookie = connection.getHeaderField("Set-Cookie");
							boolean found = false;
							if (responseCode == HttpURLConnection.HTTP_OK) {
								if (contentType != null && (contentType.startsWith("audio") || contentType.startsWith("video")
										|| contentType.contains("x-mpegurl") || contentType.contains("vnd.apple.mpegurl")
										|| contentType.contains("dash+xml") || contentType.contains("vnd.ms-sstr+xml"))) {
									addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
									found = true;
								}
								if (!found) {
									InputStream input = connection.getInputStream();
									byte[] buffer = new byte[4096];
									ByteArrayOutputStream received = new ByteArrayOutputStream();
									int read = input.read(buffer);
									if (read >= 0) {
										received.write(buffer, 0, read);
										String head = new String(received.toByteArray(), "US-ASCII").trim().toLowerCase();
										if (head.startsWith("#extm3u") || head.contains("<mpd ")) {
											addMediaFromUrl(url, reqHeaders, currentUserAgent, "");
										}
									}
									input.close();
								}
							} else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) && location != null) {
								String redirectUrl = NetworkUtils.resolveUrl(url, location);
								if (!redirectUrl.equals("error") && redirectCount < 3) {
									if (setCookie != null) {
										interceptRequest(redirectUrl, reqHeaders, redirectCount + 1);
									} else {
										interceptRequest(redirectUrl, reqHeaders, redirectCount + 1);
									}
								}
							}
						} catch (Exception e) { e.printStackTrace(); } finally {
							// The connection is released whatever the outcome.
							connection.disconnect();
						}
					}
				}
			}).start();
			return null;
		}
	}

	private Boolean handleUrlOverride(WebView view, String url) {
		String target;
		if (playStoreAvailable && url.startsWith("https://play.google.com/store/apps/details?")) {
			target = url.replace("https://play.google.com/store/apps/details?", "market://details?");
		} else {
			target = url;
		}
		if (target.startsWith("market://")) {
			if (recentlyTouched && blockedLaunches < 3) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					return true;
				} catch (ActivityNotFoundException e2) {
					view.loadUrl(target.replaceFirst("market://", "http://play.google.com/store/apps/"));
					return true;
				}
			} else if (blockedLaunches < 3) {
				blockedLaunches++;
			}
			return true;
		} else if (target.startsWith("https://maps.google.") || target.startsWith("intent://maps.google.")) {
			if (target.contains("intent://")) {
				target = target.replace("intent://", "https://");
				target = target.substring(0, target.contains("#Intent;") ? target.indexOf("#Intent;") : target.length());
			}

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) { e.printStackTrace(); }
			return true;
		} else if (target.startsWith("tel:") || target.startsWith("mailto:")) {
			if (recentlyTouched && blockedLaunches < 3) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
				} catch (ActivityNotFoundException e) { e.printStackTrace(); }
			} else if (blockedLaunches < 3) {
				blockedLaunches++;
			}
			return true;
		} else if (target.startsWith("rtsp://") || target.startsWith("rtmp://")) {
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(Main.this);
				b.setTitle("Unsupported format");
				b.setMessage("Cast device does not support this broadcast format.");
				b.setPositiveButton(android.R.string.ok, null);
				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.create().show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			return true;
		} else if (target.startsWith("http:") || target.startsWith("https:")) {
			// A new page starts, so lists are cleared first; a link that is itself a media file is
			// then queued, and the WebView still loads it.
			resetPageState();
			if ((target.contains(".bp.blogspot.com") || target.contains(".googleusercontent.com"))
					&& (target.contains("=m") || target.contains("%3dm")
					|| target.contains("%3Dm"))) {
				try {
					String fUrl = target.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37");
					String sUrl = target.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22");
					String tUrl = target.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18");
					addMediaFromUrl(fUrl, null, currentUserAgent, "1080p");
					addMediaFromUrl(sUrl, null, currentUserAgent, "720p");
					addMediaFromUrl(tUrl, null, currentUserAgent, "360p");
				} catch (Exception e) {
					addMediaFromUrl(url, null, currentUserAgent, "");
				}
			} else if (target.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)")) {
				addMediaFromUrl(target, null, currentUserAgent, "");
			} else if (target.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
				addMediaFromUrl(target, null, currentUserAgent, "");
			}

			// Shows progress and the target URL at once and sets the agent before the WebView
			// starts the load.
			progressContainer.setVisibility(View.VISIBLE);
			updateTitleAndUrl(target, null);
			updateUserAgentForUrl(target);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * true restores the title view, refills the URL field with the current address, shows the menu
	 * and hides the keyboard; false hides the menu and title, focuses the field and asks for the
	 * keyboard 100 ms later. titleShown records which mode is active for onKeyDown and
	 * updateTitleAndUrl.
	 */
	private void showTitle(boolean s) {
		titleShown = s;
		final InputMethodManager iM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (urlEditText != null && titleView != null) {
			if (s) {
				urlEditText.setText(webView.getUrl());
				menuVisible = true; invalidateOptionsMenu();
				urlBar.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				if (iM != null) {
					iM.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
				}
			} else {
				menuVisible = false; invalidateOptionsMenu();
				urlBar.setVisibility(View.VISIBLE);
				urlEditText.requestFocus();
				titleView.setVisibility(View.GONE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (iM != null) {
							iM.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Recomputes and caches the connection state in castConnected for background threads.
	 */
	private boolean isCastConnected() {
		castConnected = CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected();
		return castConnected;
	}

	// Adds a media link to the list; HLS master playlists are split into their variant streams
	private void addMediaFromUrl(final String url, final Map<String, String> headers,
								 final String userAgent, final String quality) {
		// The link is normalized first, and only the thread that adds it to mediaUrls probes it.
		// The probe gathers cookies and any Referer into a headers JSON, opens the URL (skipping
		// .m3u8 links when "DetectMediaQuality" is off), and sniffs the first chunk. A playlist is
		// read in full and parsed; anything else becomes one entry. With no connection an entry is
		// added only when no quality label was given.
		final String mediaUrl = NetworkUtils.normalizeUrl(url);
		if (mediaUrls.addIfAbsent(mediaUrl)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String urlFileName = URLUtil.guessFileName(mediaUrl, null, null);
					flushCookies();
					JSONObject jsonObject = new JSONObject();
					String cookies = CookieManager.getInstance().getCookie(mediaUrl);
					if (cookies != null) {
						try {
							jsonObject.put("Cookie", cookies);
						} catch (Exception e) { e.printStackTrace(); }
					}
					if (headers != null && headers.get("Referer") != null) {
						try {
							jsonObject.put("Referer", headers.get("Referer"));
						} catch (Exception e) { e.printStackTrace(); }
					}
					String headersJson = "";
					if (jsonObject.length() > 0) {
						headersJson = jsonObject.toString();
					}
					SimpleDateFormat postFormatter = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault());
					String date = postFormatter.format(Calendar.getInstance().getTime());
					HttpURLConnection connection = null;
					if (mediaUrl.contains(".m3u8")) {
						if (prefs.getBoolean("DetectMediaQuality", true)) {
							connection = new HttpClient().openConnection(mediaUrl, null, headersJson, userAgent);
						}
					} else {
						connection = new HttpClient().openConnection(mediaUrl, null, headersJson, userAgent);
					}
					if (connection != null) {
						String contentDisposition = connection.getHeaderField("Content-Disposition");
						String contentLengthText = connection.getHeaderField("Content-Length");
						String contentType = connection.getContentType();
						String fileName = URLUtil.guessFileName(mediaUrl, contentDisposition, contentType);
						if (contentType != null && contentType.equals("application/vnd.apple.mpegurl")) {
							if (fileName.endsWith(".bin")) {
								fileName = fileName.replaceAll("\\.bin$", ".m3u8");
							}
						}
						long contentLength = -1;
						if (contentLengthText != null) {
							try {
								contentLength = Long.parseLong(contentLengthText);
							} catch (Exception e) { e.printStackTrace(); }
						}
						InputStream input = null;
						String streamType = null;
						try {
							input = connection.getInputStream();
							byte[] buffer = new byte[4096];
							ByteArrayOutputStream received = new ByteArrayOutputStream();
							int read;
							boolean sniffing = true;
							boolean isPlaylist = false;
							// Only the first chunk is examined for non-playlists: without
							// "#extm3u" the loop breaks after one read, marking "<mpd " bodies as
							// mpd. Once "#extm3u" is seen, every later chunk is appended until end
							// of stream.
							while ((read = input.read(buffer)) != -1) {
								if (sniffing) {
									received.write(buffer, 0, read);
									String head = new String(received.toByteArray(), "US-ASCII").trim().toLowerCase();
									if (head.startsWith("#extm3u")) {
										streamType = "m3u8";
										isPlaylist = true;
										sniffing = false;
										continue;
									} else if (head.contains("<mpd ")) {
										streamType = "mpd";
									}
								} else if (isPlaylist) {
									received.write(buffer, 0, read);
									continue;
								}
								break;
							}
							if (isPlaylist) {
								String resolution;
								String name;
								String bandwidth;
								boolean consumed;
								int variantCount = 0;
								String streamInf = "";
								// Subtitle renditions from #EXT-X-MEDIA lines are added with URIs
								// resolved against the playlist. A #EXT-X-STREAM-INF line is held
								// until the next non-comment line, which is its variant URI.
								// Labels prefer RESOLUTION, then NAME, QUALITY and BANDWIDTH; a
								// comma is appended so the last attribute also matches. Example:
								// "BANDWIDTH=800000,RESOLUTION=640x360" then "360.m3u8" queues
								// that variant with the label derived from "640x360".
								String[] lines = new String(received.toByteArray(), "US-ASCII").split("\n");
								for (String rawLine : lines) {
									consumed = false;
									String line = rawLine.trim();
									if (line.equals("")) {
										continue;
									}
									if (line.startsWith("#EXT-X-MEDIA:")) {
										Pattern typePattern = Pattern.compile("TYPE=\"?([^,\"]*)\"?");
										Matcher typeMatcher = typePattern.matcher(line);
										if (typeMatcher.find()) {
											if (typeMatcher.group(1).equals("SUBTITLES")) {
												Pattern namePattern = Pattern.compile("NAME=\"?([^,\"]*)\"?");
												Matcher nameMatcher = namePattern.matcher(line);
												Pattern uriPattern = Pattern.compile("URI=\"?([^,\"]*)\"?");
												Matcher uriMatcher = uriPattern.matcher(line);
												if (uriMatcher.find()) {
													String subtitleUrl = NetworkUtils.resolveUrl(mediaUrl, uriMatcher.group(1));
													if (!subtitleUrl.equals("error")) {
														if (nameMatcher.find()) {
															addSubtitle(nameMatcher.group(1), subtitleUrl);
														} else {
															addSubtitle(null, subtitleUrl);
														}
													}
												}
											}
										}
										continue;
									}
									if (line.startsWith("#EXT-X-STREAM-INF:")) {
										consumed = true;
										streamInf = line;
										continue;
									}
									if (!line.startsWith("#") && !streamInf.equals("")) {
										String variantUrl = NetworkUtils.resolveUrl(mediaUrl, line);
										if (!variantUrl.equals("error")) {
											String normalizedUrl = NetworkUtils.normalizeUrl(variantUrl);
											if (!normalizedUrl.equals("")) {
												RegexExtractor extractor = new RegexExtractor();
												resolution = extractor.extract(streamInf + ",", "RESOLUTION=\"?(.*?)\"?,", "0");
												extractor = new RegexExtractor();
												name = extractor.extract(streamInf + ",", "NAME=\"?(.*?)\"?,", "0");
												extractor = new RegexExtractor();
												String qualityName = extractor.extract(streamInf + ",", "QUALITY=\"?(.*?)\"?,", "0");
												extractor = new RegexExtractor();
												bandwidth = extractor.extract(streamInf + ",", "BANDWIDTH=\"?(.*?)\"?,", "0");
												if (!resolution.equals("error") && !resolution.equals("notfound")) {
													variantCount++;
													addMediaFromUrl(normalizedUrl, headers, userAgent, NetworkUtils.resolutionToQuality(resolution));
												} else if (!name.equals("error") && !name.equals("notfound")) {
													variantCount++;
													addMediaFromUrl(normalizedUrl, headers, userAgent, name);
												} else if (!qualityName.equals("error") && !qualityName.equals("notfound")) {
													variantCount++;
													addMediaFromUrl(normalizedUrl, headers, userAgent, qualityName);
												} else if (!bandwidth.equals("error") && !bandwidth.equals("notfound")) {
													variantCount++;
													addMediaFromUrl(normalizedUrl, headers, userAgent, bandwidth);
												}
												consumed = true;
											}
										}
									}
									// Clearing after a variant keeps a later bare URI from reusing
									// the same attributes; when resolving or normalizing fails,
									// the held line is kept.
									if (consumed) {
										streamInf = "";
									}
								}
								// More than one variant adds the master itself as an "Auto" entry;
								// exactly one adds only that variant (through the recursive call);
								// none means a media playlist, so an existing entry with the same
								// URL gets the quality label, or a new one is added.
								if (variantCount > 1) {
									mItems.add(0, new DetailEntry(fileName, mediaUrl, headersJson, userAgent, "Auto", contentLength, streamType, date));
								} else if (variantCount == 0) {
									boolean found = false;
									for (DetailEntry e : mItems) {
										if (e.getUrl().equals(mediaUrl)) {
											if (!quality.equals("")) { e.setQuality(quality); }
											found = true;
										}
									}
									if (!found) {
										mItems.add(0, new DetailEntry(fileName, mediaUrl, headersJson, userAgent, quality, contentLength, streamType, date));
									}
								}
							} else {
								mItems.add(0, new DetailEntry(fileName, mediaUrl, headersJson, userAgent, quality, contentLength, streamType, date));
							}
						} catch (Exception e) { e.printStackTrace();
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (IOException e) { e.printStackTrace(); }
							}
							connection.disconnect();
						}
					} else if (quality.equals("")) {
						mItems.add(0, new DetailEntry(urlFileName, mediaUrl, headersJson, userAgent, quality, -1, null, date));
					}
				}
			}).start();
		}
	}
	/**
	 * Clears items, queued URLs and both subtitle lists together so deduplication starts fresh on
	 * the next page.
	 */
	private void clearMediaLists() {
		mItems.clear(); mediaUrls.clear();
		subtitleUrls.clear(); subtitles.clear();
	}
	private boolean isPlayStoreAvailable() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		if (getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		return true;
	}
	private void setCastCount(int count) {
		castCount.setText(String.valueOf(count));
	}
	private void setCastBarVisibility(int v) {
		castBar.setVisibility(v);
	}

	/**
	 * Sets the agent for the previous entry before navigating so it loads with the matching agent;
	 * nothing happens when there is no earlier entry.
	 */
	private void goBack() {
		if (webView.canGoBack()) {
			WebBackForwardList history = webView.copyBackForwardList();
			if (history.getCurrentIndex() > 0) {
				resetPageState();
				WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
				if (item != null) {
					updateUserAgentForUrl(item.getUrl());
				}
				webView.goBack();
			}
		}
	}
	/**
	 * Writes WebView cookies to storage before they are read for a media request; older versions
	 * use the sync manager created in onCreate.
	 */
	public void flushCookies() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}
	/**
	 * Mirrors goBack for the next history entry.
	 */
	private void goForward() {
		if (webView.canGoForward()) {
			resetPageState();
			WebBackForwardList history = webView.copyBackForwardList();
			WebHistoryItem i = history.getItemAtIndex(history.getCurrentIndex() + 1);
			if (i != null) {
				updateUserAgentForUrl(i.getUrl());
			}
			webView.goForward();
		}
	}

	/**
	 * Does nothing while no page is loaded; otherwise clears state, reapplies the agent for the
	 * current URL (which picks up a desktop-mode change) and reloads.
	 */
	private void reloadPage() {
		String u = webView.getUrl();
		if (u != null) {
			resetPageState();
			updateUserAgentForUrl(u);
			webView.reload();
		}
	}

	/**
	 * Called before every navigation; the WebView must already exist.
	 */
	private void resetPageState() {
		blockedLaunches = 0;
		thumbnailUrl = "";
		clearMediaLists();
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	/**
	 * The URL field is updated only while the title is shown, so typing in it is not overwritten.
	 * The title shows the page title when it is non-empty, else the URL.
	 */
	private void updateTitleAndUrl(String u, String t) {
		if (urlEditText != null && titleView != null) {
			if (titleShown) {
				urlEditText.setText(u);
			}
			if (t != null && !t.equals("")) {
				u = t;
			}
			setTitle(u);
			titleView.setText(u);
		}
	}

	/**
	 * Desktop mode wins over all host rules; the listed hosts get the mobile agent (the youtube
	 * rule needs Honeycomb or newer), and all other URLs the default. It must be called before a
	 * load because the agent applies to later requests.
	 */
	private void updateUserAgentForUrl(String u) {
		if (desktopMode) {
			setUserAgent(getString(R.string.firefox_desktop_ua));
		} else if (u.contains("youtube.com") && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			setUserAgent(mobileUserAgent);
		} else if (u.contains("daserste.de")) {
			setUserAgent(mobileUserAgent);
		} else if (u.contains("vevo.com")) {
			setUserAgent(mobileUserAgent);
		} else {
			setUserAgent(defaultUserAgent);
		}
	}

	/**
	 * Keeps currentUserAgent in step with the WebView so collected links record the agent actually
	 * sent.
	 */
	private void setUserAgent(String userAgent) {
		currentUserAgent = userAgent;
		webView.getSettings().setUserAgentString(userAgent);
	}

	/**
	 * Deduplicates by the raw URL, unlike media links, which are normalized first. The label falls
	 * back to a guessed file name when no name is given, and the headers hold only cookies.
	 */
	private void addSubtitle(String n, String u) {
		if (subtitleUrls.addIfAbsent(u)) {
			String headersJson;
			String cookies = CookieManager.getInstance().getCookie(u);
			if (cookies != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("Cookie", cookies);
					headersJson = jsonObject.toString();
				} catch (Exception e) {
					e.printStackTrace();
					headersJson = "";
				}
			} else {
				headersJson = "";
			}
			String t;
			if (n != null && !n.equals("")) {
				t = n;
			} else {
				t = URLUtil.guessFileName(u, null, null);
			}
			subtitles.add(new SubtitleInfo(t, u, headersJson, currentUserAgent));
		}
	}
	/**
	 * e.g. "a.com/sub.vtt?x=1" and "a.com/sub.srt#t" match; null or empty input returns false.
	 */
	private boolean isSubtitleUrl(String url) {
		return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH)
				.matches("^.*(\\.srt|\\.vtt)(#.*|\\?.*|$)");
	}
	/**
	 * Matches common asset suffixes and a few path endings, allowing a query or fragment after
	 * them, e.g. "a.com/style.css?v=2" matches and "a.com/video.mp4" does not.
	 */
	private boolean isStaticResource(String url) {
		return !TextUtils.isEmpty(url)
				&& url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.css|/css|\\.js|\\.jpg|\\.png"
				+ "|\\.gif|\\.xml|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json"
				+ "|\\.ico|\\.svg|like\\.php.*|sion\\.php.*"
				+ "|ents\\.php.*|_box\\.php|\\.dat|/ping|s\\.google\\.com.*)"
				+ "(#.*|\\?.*|$)");
	}
	/**
	 * Deletes depth-first so a directory is empty before its own delete, and counts every deleted
	 * file and folder. listFiles can return null, and the resulting exception is caught, leaving
	 * the count reached so far.
	 */
	static int deleteFilesRecursively(File directory) {
		int count = 0;
		if (directory == null || !directory.isDirectory()) {
			return count;
		}
		try {
			for (File f : directory.listFiles()) {
				if (f.isDirectory()) {
					count += deleteFilesRecursively(f);
				}
				if (f.delete()) {
					count++;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		return count;
	}
	private void clearCacheDir(Context context) {
		deleteFilesRecursively(context.getCacheDir());
	}

	/**
	 * Removes all cookies and flushes on API 22 and newer; older versions go through the sync
	 * manager. Saved form data is cleared last.
	 */
	private void clearWebData(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
		try {
			WebViewDatabase.getInstance(context).clearFormData();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Empties the saved web history list, then clears the WebView cache, form data, history, the
	 * app cache directory, cookies and the media lists, and reloads the current page.
	 */
	private void clearBrowsingData(Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("WebHistoryListJsonData", "[]");
		editor.apply();
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		clearCacheDir(context);
		clearWebData(context);
		clearMediaLists();
		webView.reload();
		Toast.makeText(this, getString(R.string.action_clear_ok),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty publisher ID skips ads. An UNKNOWN status in the EEA or an unknown region asks for
	 * consent first, loading ads once the dialog reports back; any other status loads at once.
	 * Missing provider data or a failed update retries after 10 seconds unless the activity is
	 * finishing.
	 */
	private void loadAdViews() {
		String publisherId = prefs.getString("AdMobPublisherId", getString(R.style.Base_Theme_AppCompat_DialogWhenLarge));
		if (!publisherId.equals("")) {
			String[] pubs = {publisherId};
			consentInfo = ConsentInformation.getInstance(this);
			consentInfo.requestConsentInfoUpdate(pubs, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus status) {
					if (status == ConsentStatus.UNKNOWN) {
						if (consentInfo.isRequestLocationInEeaOrUnknown()) {
							if (!isFinishing()) {
								List<AdProvider> providers = consentInfo.getAdProviders();
								if (providers != null) {
									NetworkUtils.showConsentDialog(Main.this, providers,
											consentInfo, new Handler.Callback() {
												@Override
												public boolean handleMessage(Message m) {
													loadAds();
													return false;
												}
									});
								} else {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!isFinishing()) {
												loadAdViews();
											}
										}
									}, 10000);
								}
							}
						} else {
							loadAds();
						}
					} else {
						loadAds();
					}
				}
				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								loadAdViews();
							}
						}
					}, 10000);
				}
			});
		}
	}

	/**
	 * The banner container becomes visible only after a successful load, and failures retry every
	 * 10 seconds. interstitialAds is reused as a ready flag: false until loaded, false again after
	 * closing or failing, which onResume checks before showing.
	 */
	private void loadAds() {
		if (bannerAds) {
			adContainer = findViewById(R.id.adView);
			bannerAdView = new AdView(this);
			bannerAdView.setAdSize(AdSize.g);
			bannerAdView.setAdUnitId(bannerAdUnitId);
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bannerAdView != null) {
								AdRequest req = NetworkUtils.buildAdRequest(Main.this);
								bannerAdView.loadAd(req);
							}
						}
					}, 10000);
				}
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adContainer.setVisibility(RelativeLayout.VISIBLE);
				}
			});
			adContainer.addView(bannerAdView);
			AdRequest req = NetworkUtils.buildAdRequest(this);
			bannerAdView.loadAd(req);
		}
		if (interstitialAds) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialAdUnitId);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					interstitialAds = false;
					if (interstitialAd != null) {
						AdRequest req = NetworkUtils.buildAdRequest(Main.this);
						interstitialAd.loadAd(req);
					}
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					interstitialAds = false;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (interstitialAd != null) {
								AdRequest req = NetworkUtils.buildAdRequest(Main.this);
								interstitialAd.loadAd(req);
							}
						}
					}, 10000);
				}
				@Override
				public void onAdLoaded() {
					interstitialAds = true;
				}
			});
			interstitialAds = false;
			AdRequest re = NetworkUtils.buildAdRequest(this);
			interstitialAd.loadAd(re);
		}
	}

	/**
	 * Starts the communication service if needed and reads the agent stored for this device name
	 * ("Unknown" when none). Without one, names containing the matched substring store the default
	 * agent; other devices get CastLauncher.playMedia with the change-agent title, message and a
	 * URL built with AppUtils.getDeviceId, and nothing is stored here.
	 */
	private void initCastSession() {
		if (!AppUtils.isServiceRunning(this, CastCommunicationService.class)) {
			NetworkUtils.startServiceCompat(this, new Intent(this, CastCommunicationService.class));
		}
		updateCastIcon();
		String deviceName = "Unknown";
		if (CastCommunicationService.connectedDevice != null
				&& CastCommunicationService.connectedDevice.getFriendlyName() != null) {
			deviceName = CastCommunicationService.connectedDevice.getFriendlyName();
		}
		castUserAgent = prefs.getString("CastUserAgent-" + AppUtils.toKey(deviceName), null);
		if (castUserAgent == null) {
			if (deviceName.toLowerCase().contains("samsung")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CastUserAgent-" + AppUtils.toKey(deviceName), defaultUserAgent);
				editor.apply();
			} else {
				CastLauncher.playMedia(this, getString(R.string.title_change_ua),
						getString(R.string.msg_change_ua), getString(R.style.Base_ThemeOverlay_AppCompat_Dark) + "sync.png",
						getString(R.style.Base_ThemeOverlay_AppCompat_Dark) + "index.php?id=" + AppUtils.getDeviceId(this),
						null, null, null, null, true, 1);
			}
		}
	}
}
