/*
 * Checks that choosing the web player option opens WebPlayer with the page URL, the extra headers,
 * the user agent and the title taken from the dispatch. The loading indicator is then driven by
 * calling the installed WebViewClient's page callbacks directly.
 */
package com.cyrino.chromecast.playertype;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrino.chromecast.R;
import com.cyrino.chromecast.functions.PlaybackActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {

    @Test
    public void playsThePageWithItsHeadersAndUserAgent() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1:8090/watch?v=1";
        // The URL is only recorded by ShadowWebView, never fetched, so no server is needed.
        PlaybackActions.dispatchAction(from, "webplayer", "true", "7", "Film", url, null, "{\"Cookie\":\"a=1\"}", "TestAgent");
        // WebPlayer is built from the activity intent the dispatch queued on the calling activity.
        WebPlayer player = Robolectric.buildActivity(WebPlayer.class, shadowOf(from).getNextStartedActivity()).setup().get();
        WebView web = player.findViewById(R.id.web_player_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The cookie JSON given to the dispatch arrives as an additional HTTP header on the load.
        assertEquals("a=1", shadow.getLastAdditionalHttpHeaders().get("Cookie"));
        assertEquals("TestAgent", web.getSettings().getUserAgentString());
        assertEquals("Film", player.getTitle().toString());

        View loading = player.findViewById(R.id.web_player_loading);
        WebViewClient client = shadow.getWebViewClient();
        // Calling the client directly stands in for the page lifecycle: the indicator shows on
        // start and hides on finish.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
