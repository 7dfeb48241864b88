/*
 * Launch screen that decides which page the web browser should open and then hands it to Main.
 * Until a consent flag is stored, it shows a privacy dialog, and accepting that dialog sets the
 * flag and restarts this activity. Once consent is given and both storage permissions are granted,
 * it builds startUrl from preferences, from the launching intent's data or shared text, or from a
 * bundled offline page. It then posts the device and user identifiers to a start endpoint on a
 * background thread. The reply is handled on the UI thread, where it refreshes the stored device
 * identity and ad settings and either opens the browser or first shows an update dialog.
 */
package com.cyrino.chromecast.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.TextView;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Page handed to Main. It is set in onCreate before the network thread starts and is read by
     * openBrowser after the reply arrives.
     */
    private  String startUrl = "";
    /**
     * Device identity loaded from preferences, sent to the start endpoint, and replaced by the
     * values in its reply.
     */
    private  String deviceHash = "";
    /**
     * Stays 0 when no DeviceNo has been stored yet.
     */
    private  long deviceNo = 0;

    private SharedPreferences prefs;
    /**
     * Shared by onCreate and the network reply callback; its changes persist only when apply is
     * called.
     */
    private  SharedPreferences.Editor prefsEditor;
    /**
     * Filled from the start response and read by the update dialog's buttons.
     */
    private String updateServer, updateMessage;
    private boolean needsUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Mode 0 opens the "DB" preferences file privately to this app.
        prefs = getSharedPreferences("DB", 0);
        prefsEditor = prefs.edit();
        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        // Writing the value back stores the default true explicitly on a fresh install.
        boolean isUseDarkTheme = prefs.getBoolean("UseDarkTheme", true);
        prefsEditor.putBoolean("UseDarkTheme", isUseDarkTheme);
        prefsEditor.apply();

        // Consent gate. The flag keyed by the R.style.ThemeOverlay_AppCompat string is only set by
        // restartSplash, so until the privacy dialog is accepted every launch ends in
        // showPrivacyDialog.
        if(prefs.getBoolean(getString(R.style.ThemeOverlay_AppCompat), false) == true) {

            AppUtils.setup(this);

            // Both read and write storage permissions must be granted; otherwise
            // PermissionSettings is started and this activity finishes without any network call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // Start URL precedence: the built-in site URL, overridden by a stored HomePage,
                // then by LastWebSite when OpenLastWebSite is on (default true). Later steps can
                // override it again.
                startUrl = prefs.getString("HomePage", getString(R.string.app_site_url));

                if (prefs.getBoolean("OpenLastWebSite", true)) {
                    startUrl = prefs.getString("LastWebSite", startUrl);
                }

                // Intent data and shared text are used only when online; offline, the bundled
                // asset page replaces whatever the preferences chose.
                if ((AppUtils.isOnline(this))) {
                    Intent intent = getIntent();
                    // A launch carrying a Uri is rebuilt piece by piece from its parts.
                    if (intent.getData() != null) {

                        String scheme = intent.getData().getScheme();
                        String host = intent.getData().getHost();
                        int port = intent.getData().getPort();
                        String path = intent.getData().getPath();
                        String query = intent.getData().getQuery();

                        if ((scheme != null && !(scheme.equals("")))) {
                            startUrl = scheme + "://";
                        }
                        if ((host != null && !(host.equals("")))) {
                            startUrl = startUrl + host;
                        }
                        if (port > 0) {
                            startUrl = startUrl + ":" + port;
                        }
                        if (path != null && !(path.equals(""))) {
                            startUrl = startUrl + path;
                        }
                        if (query != null && !(query.equals(""))) {
                            startUrl = startUrl + "?" + query;
                        }

                    } else {
                        // Otherwise the shared EXTRA_TEXT is searched for an http or https URL; if
                        // nothing matches, startUrl keeps its preference value.
                        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (url != null && !(url.equals(""))) {
                            Pattern MY_PATTERN = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                            Matcher m = MY_PATTERN.matcher(url);
                            // The break after the first assignment means only the first match is
                            // used.
                            while (m.find()) {
                                startUrl = m.group(0);
                                break;
                            }
                        }
                    }
                } else {
                    // The offline page name embeds a string resource, giving index_X.html for a
                    // resource value X.
                    startUrl = "file:///android_asset/index_" + getString(R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize) + ".html";
                }

                // Network work runs off the main thread; everything that shows dialogs or finishes
                // the activity is posted back with runOnUiThread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Request parameters: the stored device identity plus the token and user
                        // id from AppUtils.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("DeviceNo", String.valueOf(deviceNo));
                        params.put("DeviceHash", deviceHash);
                        params.put("Token", AppUtils.getToken(Splash.this));
                        params.put("UserID", AppUtils.getUserId(Splash.this));

                        HttpClient httpClient = new HttpClient();
                        // The endpoint URL is two string resources joined with /start.php.
                        final String response = httpClient.fetchText(getString(R.style.Base_ThemeOverlay_AppCompat) + getString(R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar) + "/start.php", params, null, null);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty reply or the literal "error" goes straight to
                                // openBrowser. So does any exception in parsing, such as a missing
                                // or mistyped JSON field that makes getBoolean or getString throw,
                                // so the user still reaches the browser.
                                if (!(response.equals("")) && (!(response.equals("error")))) {
                                    try {
                                        JSONObject _resultList = new JSONObject(response);
                                        needsUpdate = _resultList.getBoolean("updateStatus");
                                        updateServer = _resultList.getString("updateServer");
                                        updateMessage = _resultList.getString("updateMessage");

                                        // The server's DeviceNo and DeviceHash replace the local
                                        // values and are saved for the next launch's request.
                                        deviceNo = _resultList.getLong("DeviceNo");
                                        deviceHash = _resultList.getString("DeviceHash");

                                        prefsEditor.putLong("DeviceNo", deviceNo);
                                        prefsEditor.putString("DeviceHash", deviceHash);

                                        // When ads have been removed, AdsCount is set to 0 and
                                        // both ad toggles are forced off, but the publisher and
                                        // unit ids are still stored. Both branches read those id
                                        // keys from the reply, so a missing key throws either way.
                                        if (prefs.getBoolean("isRemoveAds", false) == false)  {
                                            prefsEditor.putInt("AdsCount", _resultList.getInt("AdsCount"));
                                            prefsEditor.putString("AdMobPublisherId", _resultList.getString("AdMobPublisherId"));
                                            prefsEditor.putBoolean("AdMobBannerAds", _resultList.getBoolean("AdMobBannerAds"));
                                            prefsEditor.putString("AdMobBannerAdUnitId", _resultList.getString("AdMobBannerAdUnitId"));
                                            prefsEditor.putBoolean("AdMobInterstitialAds", _resultList.getBoolean("AdMobInterstitialAds"));
                                            prefsEditor.putString("AdMobInterstitialAdUnitId", _resultList.getString("AdMobInterstitialAdUnitId"));
                                        } else {
                                            prefsEditor.putInt("AdsCount", 0);
                                            prefsEditor.putString("AdMobPublisherId", _resultList.getString("AdMobPublisherId"));
                                            prefsEditor.putBoolean("AdMobBannerAds", false);
                                            prefsEditor.putString("AdMobBannerAdUnitId", _resultList.getString("AdMobBannerAdUnitId"));
                                            prefsEditor.putBoolean("AdMobInterstitialAds", false);
                                            prefsEditor.putString("AdMobInterstitialAdUnitId", _resultList.getString("AdMobInterstitialAdUnitId"));
                                        }

                                        // Applied before deciding what to open, so the new
                                        // settings are queued for storage even if the update
                                        // dialog then ends the activity.
                                        prefsEditor.apply();

                                        // The reply can arrive after the activity has started
                                        // finishing; in that case no dialog is shown and nothing
                                        // is opened.
                                        if (!isFinishing()) {
                                            if (needsUpdate == false) {
                                                openBrowser();
                                            } else {
                                                // Update prompt: the positive button opens
                                                // updateServer in an external viewer when it is
                                                // non-empty, otherwise it continues to the browser.
                                                // The negative button and cancelling both just
                                                // finish.
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Splash.this);
                                                alertDialog.setTitle(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge);
                                                alertDialog.setMessage(updateMessage);
                                                alertDialog.setCancelable(true);
                                                alertDialog.setPositiveButton(getString(R.style.ThemeOverlay_AppCompat_Dialog),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!(updateServer.equals(""))) {
                                                                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateServer));
                                                                    startActivity(myIntent);
                                                                    finish();
                                                                } else {
                                                                    openBrowser();
                                                                }
                                                            }
                                                        });
                                                alertDialog.setNegativeButton(getString(R.style.ThemeOverlay_AppCompat_DayNight_ActionBar),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        });
                                                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                                alertDialog.show();
                                            }
                                        }

                                    } catch (Exception ex) {
                                        openBrowser();
                                    }
                                } else {
                                    openBrowser();
                                }
                            }
                        });

                    }
                });

                // onCreate returns at once; the activity stays open until the reply callback opens
                // the browser or finishes it.
                t.start();
            } else {
                startActivity(new Intent(this, PermissionSettings.class));
                finish();
            }
        } else {
            showPrivacyDialog();
        }
    }

    /**
     * Hands startUrl on twice: a broadcast to the package-scoped WebBrowserGo action, and a Main
     * launch with the same WebUrl extra, after which the activity finishes. Because it does
     * nothing once the activity is finishing, repeated calls cannot start Main twice.
     */
    private void openBrowser() {
        if (!(isFinishing())) {

            Intent i = new Intent();
            i.setAction(getPackageName() + ".receiver.WebBrowserGo");
            i.putExtra("WebUrl", startUrl);
            sendBroadcast(i);

            Intent intent = new Intent(this, Main.class);
            intent.putExtra("WebUrl", startUrl);
            startActivity(intent);
            finish();

        }
    }

    /**
     * Stores the consent flag and relaunches Splash, so onCreate runs again and takes the
     * consented path. It uses its own editor rather than the field.
     */
    private void restartSplash() {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(R.style.ThemeOverlay_AppCompat), true);
        prefsEditor.apply();

        Intent i = new Intent(this, Splash.class);
        startActivity(i);
        finish();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: accepting calls restartSplash,
     * while declining finishes without storing consent.
     */
    private void showPrivacyDialog() {
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartSplash();
            }
        };

        DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.style.ThemeOverlay_AppCompat_DayNight))
                .setView(R.layout.dialog_message)
                .setPositiveButton(getString(R.style.Theme_AppCompat_Light_NoActionBar), positiveClick)
                .setNegativeButton(getString(R.style.Theme_AppCompat_NoActionBar), negativeClick);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The message view is looked up only after show, since the dialog's views are created by
        // then; if it is absent, the text and links are skipped.
        TextView message = alertDialog.findViewById(com.connectsdk.R.id.message);
        if (message != null) {
            message.setText(getString(R.style.ThemeOverlay_AppCompat_ActionBar));

            // Turns the two named phrases in the message into links to the privacy and terms pages
            // under a base URL taken from resources.
            addLink(message, getString(R.style.ThemeOverlay_AppCompat_Dark), getString(R.style.Base_ThemeOverlay_AppCompat_Dialog) + "/privacy/android");
            addLink(message, getString(R.style.ThemeOverlay_AppCompat_Dark_ActionBar), getString(R.style.Base_ThemeOverlay_AppCompat_Dialog) + "/terms/android");
        }
    }

    private void addLink(TextView message, String text, final String url) {
        // Every match of the text links to the given url
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String matchedText) {
                return url;
            }
        };
        // The text is compiled as a regular expression, so characters such as . or ( in it act as
        // regex syntax, not as literals.
        Pattern pattern = Pattern.compile(text);
        Linkify.addLinks(message, pattern, null, null, transformFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
