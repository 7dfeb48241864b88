/*
 * Reads four extras, sets the title from the name, configures the WebView and loads the address
 * once with the parsed headers. A loading view shows from page start to page finish, and the
 * lifecycle methods forward pause, resume and destroy to the WebView.
 */
package com.cyrino.chromecast.playertype;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.NetworkUtils;

import java.util.Map;

/**
 * Plays a media page in a WebView. The extras are those of the other players (MediaNo, MediaName,
 * MediaUrl, MediaType, PlayerControl, Headers as JSON object text, UserAgent); the page is loaded
 * with the headers, and the user agent replaces the WebView's own when given.
 */
public class WebPlayer extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_player);

        String mediaName = getIntent().getStringExtra("MediaName");
        String mediaUrl = getIntent().getStringExtra("MediaUrl");
        String headers = getIntent().getStringExtra("Headers");
        String userAgent = getIntent().getStringExtra("UserAgent");
        if (mediaName != null) {
            setTitle(mediaName);
        }

        // Parsed once and sent with the first load only; pages the WebView navigates to later do
        // not get these headers.
        final Map<String, String> headerMap = NetworkUtils.parseHeaders(headers);

        final View loading = findViewById(R.id.web_player_loading);
        webView = findViewById(R.id.web_player_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // An empty user agent counts as absent, so the WebView keeps its default.
        if (userAgent != null && !userAgent.equals("")) {
            settings.setUserAgentString(userAgent);
        }
        webView.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(mediaUrl, headerMap);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's own processing while the activity is not shown; onResume restarts
        // it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
