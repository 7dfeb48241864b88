package com.cyrino.chromecast.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.HttpClient;
import com.cyrino.chromecast.functions.NetworkUtils;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity {

    /**
     * Read from preferences in onCreate (0 if missing) and sent to the clear-data endpoint
     * together with deviceHash (empty string if missing).
     */
    private long deviceNo;
    private String deviceHash;

    /**
     * One editor shared by every listener in this activity. Most writes use apply(), which updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private SharedPreferences.Editor editor;

    /**
     * Stays null when the publisher id is empty, which is why the clear-data worker checks it
     * before resetting consent.
     */
    private ConsentInformation consentInfo;
    /**
     * Assigned only inside the publisher-id branch, so nothing outside that branch may use it.
     */
    private Button clearDataButton;

    private EditText homePageField;
    private Button saveHomeButton;

    private CheckBox allowPopup;
    private CheckBox autoConnect;
    private CheckBox detectMediaQuality;
    private CheckBox disableMediaHistory;
    private CheckBox disableWebHistory;
    private CheckBox hideMediaInfo;
    private CheckBox openLastWebSite;
    private CheckBox useExternalStorage;
    private CheckBox useProxy;

    /**
     * Like clearDataButton, found and wired only when a publisher id exists.
     */
    private CheckBox personalizedAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        deviceNo = sharedPreferences.getLong("DeviceNo", 0);
        deviceHash = sharedPreferences.getString("DeviceHash", "");

        // setTheme must run before setContentView; otherwise the layout would inflate with the
        // default theme and the stored choice would not show.
        if(sharedPreferences.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.DarkAppTheme);
        }

        setContentView(R.layout.activity_settings);

        AppUtils.applyWindowStyle(true,getWindow());

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        homePageField = findViewById(R.id.homePageField);
        // setText runs before the TextWatcher is added, so it does not fire onTextChanged while
        // saveHomeButton is still null.
        homePageField.setText(sharedPreferences.getString("HomePage", getString(R.string.url_default)));
        homePageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the button's enabled state is updated here; nothing is saved until the
                // button is pressed. For example, "example.com" matches Patterns.WEB_URL and
                // enables saving, while "example" does not.
                if (Patterns.WEB_URL.matcher(s.toString()).matches()) {
                    saveHomeButton.setEnabled(true);
                }else {
                    saveHomeButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        saveHomeButton = findViewById(R.id.saveHomeButton);
        saveHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = homePageField.getText().toString();
                if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    // setText fires the TextWatcher, which can enable the button again. The
                    // disable at the end of this handler must therefore come after it.
                    homePageField.setText(url);
                    editor.putString("HomePage", url);
                    editor.apply();
                }else if (URLUtil.isValidUrl("http://"+url) && Patterns.WEB_URL.matcher("http://"+url).matches()) {
                    homePageField.setText(getString(R.string.placeholder,url));
                    editor.putString("HomePage", "http://"+url);
                    editor.apply();
                }
                // Runs for every outcome, so after a save or a rejected entry the button stays
                // disabled until the user edits the field again.
                saveHomeButton.setEnabled(false);
            }
        });

        allowPopup = findViewById(R.id.allowPopup);
        // These defaults (false here, true for AutoConnect, DetectMediaQuality and
        // OpenLastWebSite) match the values written by reset-all, so a missing key and a reset key
        // look the same.
        allowPopup.setChecked(sharedPreferences.getBoolean("AllowPopup", false));
        allowPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("AllowPopup", isChecked);
                editor.apply();
            }
        });

        autoConnect = findViewById(R.id.autoConnect);
        autoConnect.setChecked(sharedPreferences.getBoolean("AutoConnect", true));
        autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("AutoConnect", isChecked);
                editor.apply();
            }
        });

        detectMediaQuality = findViewById(R.id.detectMediaQuality);
        detectMediaQuality.setChecked(sharedPreferences.getBoolean("DetectMediaQuality", true));
        detectMediaQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("DetectMediaQuality", isChecked);
                editor.apply();
            }
        });

        disableMediaHistory = findViewById(R.id.disableMediaHistory);
        disableMediaHistory.setChecked(sharedPreferences.getBoolean("DisableMediaHistory", false));
        disableMediaHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("DisableMediaHistory", isChecked);
                editor.apply();
            }
        });

        disableWebHistory = findViewById(R.id.disableWebHistory);
        disableWebHistory.setChecked(sharedPreferences.getBoolean("DisableWebHistory", false));
        disableWebHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("DisableWebHistory", isChecked);
                editor.apply();
            }
        });

        hideMediaInfo = findViewById(R.id.hideMediaInfo);
        hideMediaInfo.setChecked(sharedPreferences.getBoolean("HideMediaInfo", false));
        hideMediaInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("HideMediaInfo", isChecked);
                editor.apply();
            }
        });

        openLastWebSite = findViewById(R.id.openLastWebSite);
        openLastWebSite.setChecked(sharedPreferences.getBoolean("OpenLastWebSite", true));
        openLastWebSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("OpenLastWebSite", isChecked);
                editor.apply();
            }
        });

        // An empty publisher id skips all consent and clear-data wiring. Those views then keep
        // whatever visibility the layout gives them.
        String publisherId = sharedPreferences.getString("AdMobPublisherId", getString(R.string.adMobId));
        if(!publisherId.equals("")) {

            // Wrapped in an array because requestConsentInfoUpdate takes a list of publisher ids.
            final String[] publisherIds = {publisherId};

            clearDataButton = findViewById(R.id.clearDataButton);
            clearDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The HTTP calls run on a new thread because Android does not allow
                            // network access on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String,String> fields = new HashMap<>();
                                    fields.put("DeviceNo", String.valueOf(deviceNo));
                                    fields.put("DeviceHash", deviceHash);
                                    fields.put("Token", AppUtils.getToken(Settings.this));
                                    fields.put("UserID", AppUtils.getUserId(Settings.this));
                                    HttpClient httpClient = new HttpClient();
                                    // The endpoint is built from the primary server URL, the REST
                                    // path and "/cleardata.php". The device fields, token and user
                                    // id are sent with the request.
                                    String response = httpClient.fetchText(getString(R.string.url_primary_server) + getString(R.string.url_rest_api) + "/cleardata.php",fields,null,null);
                                    // Retry on the secondary server
                                    if(response.equals("error")) {
                                        httpClient = new HttpClient();
                                        response = httpClient.fetchText(getString(R.string.url_secondary_server) + getString(R.string.url_rest_api) + "/cleardata.php",fields,null,null);
                                    }
                                    // Any response other than "ok" leaves the preferences
                                    // untouched and shows the user nothing.
                                    if(response.equals("ok")) {
                                        // clear() removes every key in "DB", including DeviceNo,
                                        // DeviceHash and UseDarkTheme, so the next launch starts
                                        // with defaults.
                                        editor.clear();
                                        // commit() writes synchronously and returns whether it
                                        // succeeded, so the restart only happens once the wipe is
                                        // on disk.
                                        if(editor.commit()) {
                                            if(consentInfo != null) {
                                                // Setting the status back to UNKNOWN means consent
                                                // is treated as not yet given after the restart.
                                                consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
                                            }
                                            Intent intent = new Intent(Settings.this, SleepMode.class);
                                            // CLEAR_TASK together with NEW_TASK removes this
                                            // activity and the rest of the task, so SleepMode
                                            // becomes the only screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }).start();
                        }
                    };
                    // Only the positive button has a listener; choosing no just closes the dialog.
                    AppUtils.showAlertDialog(Settings.this, getString(R.string.alertDialogTheme), getString(R.string.confirm_clear_data), getString(android.R.string.yes), onClickListener, getString(android.R.string.no), null);
                }
            });

            personalizedAds = findViewById(R.id.personalizedAds);

            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // The controls appear only when the location is EEA or unknown and consent is
                    // already known. Because UNKNOWN is excluded here, the switch only needs the
                    // two remaining statuses.
                    if(consentInfo.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                personalizedAds.setChecked(true);
                                break;
                            case NON_PERSONALIZED:
                                personalizedAds.setChecked(false);
                                break;
                        }
                        clearDataButton.setVisibility(View.VISIBLE);
                        personalizedAds.setVisibility(View.VISIBLE);
                        personalizedAds.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Prevents opening the consent dialog while the activity is
                                // closing.
                                if(!isFinishing()) {
                                    List<AdProvider> adProviders = consentInfo.getAdProviders();
                                    if(adProviders != null) {
                                        // After the dialog reports back, the checkbox is reset
                                        // from the stored consent status rather than from its own
                                        // click toggle.
                                        NetworkUtils.showConsentDialog(Settings.this, adProviders, consentInfo, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                switch (consentInfo.getConsentStatus()) {
                                                    case PERSONALIZED:
                                                        personalizedAds.setChecked(true);
                                                        break;
                                                    case NON_PERSONALIZED:
                                                        personalizedAds.setChecked(false);
                                                        break;
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }else {
                        clearDataButton.setVisibility(View.GONE);
                        personalizedAds.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) { }
            });
        }

        CheckBox useDarkTheme = findViewById(R.id.useDarkTheme);
        // Not included in reset-all, so a reset leaves the theme unchanged.
        useDarkTheme.setChecked(sharedPreferences.getBoolean("UseDarkTheme", false));
        useDarkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("UseDarkTheme", isChecked);
                editor.apply();
                // The theme is applied only in onCreate, so the app restarts through Splash to
                // rebuild every screen with the new theme. The apply() above has already updated
                // the in-memory preferences that the new activities read.
                Intent intent = new Intent(Settings.this, Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        useExternalStorage = findViewById(R.id.useExternalStorage);
        useExternalStorage.setChecked(sharedPreferences.getBoolean("UseExternalStorage", false));
        useExternalStorage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("UseExternalStorage", isChecked);
                editor.apply();
            }
        });

        useProxy = findViewById(R.id.useProxy);
        useProxy.setChecked(sharedPreferences.getBoolean("UseProxy", false));
        useProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("UseProxy", isChecked);
                editor.apply();
            }
        });

        Button clearCache = findViewById(R.id.clearCache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Settings.this);
                builder.setTitle(getString(R.string.clear_cache_title));
                builder.setMessage(getString(R.string.clear_cache_message));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // The action is the package name plus ".receiver.WebBrowserClearData", so
                        // only receivers registered for that exact action react; this screen does
                        // no clearing itself.
                        intent.setAction(getPackageName()+".receiver.WebBrowserClearData");
                        sendBroadcast(intent);
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                builder.create().show();
            }
        });

        Button resetAll = findViewById(R.id.resetAll);
        resetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Settings.this);
                builder.setTitle(getString(R.string.reset_all_title));
                builder.setMessage(getString(R.string.reset_all_message));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setChecked calls the checkbox's own listener only when the state
                        // actually changes. The explicit put after each call makes sure every key
                        // is written even when the box was already in its default state.
                        allowPopup.setChecked(false);
                        editor.putBoolean("AllowPopup", allowPopup.isChecked());
                        autoConnect.setChecked(true);
                        editor.putBoolean("AutoConnect", autoConnect.isChecked());
                        detectMediaQuality.setChecked(true);
                        editor.putBoolean("DetectMediaQuality", detectMediaQuality.isChecked());
                        disableMediaHistory.setChecked(false);
                        editor.putBoolean("DisableMediaHistory", disableMediaHistory.isChecked());
                        disableWebHistory.setChecked(false);
                        editor.putBoolean("DisableWebHistory", disableWebHistory.isChecked());
                        hideMediaInfo.setChecked(false);
                        editor.putBoolean("HideMediaInfo", hideMediaInfo.isChecked());
                        openLastWebSite.setChecked(true);
                        editor.putBoolean("OpenLastWebSite", openLastWebSite.isChecked());
                        useExternalStorage.setChecked(false);
                        editor.putBoolean("UseExternalStorage", useExternalStorage.isChecked());
                        useProxy.setChecked(false);
                        editor.putBoolean("UseProxy", useProxy.isChecked());
                        // Like the save handler, this setText can enable the save button through
                        // the TextWatcher, which is why saveHomeButton is disabled afterwards.
                        homePageField.setText(getString(R.string.url_default));
                        editor.putString("HomePage", getString(R.string.url_default));
                        // These keys have no control on this screen: the last web site goes back
                        // to the default URL, and the transcode key and status are cleared.
                        editor.putString("LastWebSite",  getString(R.string.url_default));
                        editor.putString("TranscodeDeviceKey", "");
                        editor.putBoolean("TranscodeStatus", false);
                        editor.apply();
                        saveHomeButton.setEnabled(false);
                        Toast.makeText(Settings.this, getString(R.string.reset_all_done), Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                builder.create().show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves the same as the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Just closes this activity and returns to the one underneath, with no separate up
        // navigation.
        finish();
    }
}
