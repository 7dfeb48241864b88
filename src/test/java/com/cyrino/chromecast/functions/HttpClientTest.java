/*
 * Exercises HttpClient against a local TestServer. fetchText posts its parameters as a form body
 * and sends the JSON headers and user agent it is given, but not a Range header. It answers
 * "error" when the status fails or when an http request is redirected to https. openConnection
 * follows an http redirect to the media and gives null for a failing status.
 */
package com.cyrino.chromecast.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyrino.chromecast.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void fetchTextPostsParamsAndSendsHeadersButNotRange() throws Exception {
        try (TestServer server = new TestServer()) {
            // The echo route joins the method, body, User-Agent, Referer and Range with "|" so one
            // string checks all five.
            server.route("/echo", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply = exchange.getRequestMethod() + "|" + body + "|"
                        + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
                        + exchange.getRequestHeaders().getFirst("Referer") + "|"
                        + exchange.getRequestHeaders().getFirst("Range");
                TestServer.reply(exchange, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
            });
            HashMap<String, String> params = new HashMap<>();
            params.put("DeviceNo", "7");
            String answer = new HttpClient().fetchText(server.url("/echo"), params,
                    "{\"Referer\":\"http://a/\",\"Range\":\"bytes=0-\"}", "TestAgent");
            // Traced: parameters were given, so the method is POST, the body is "DeviceNo=7", and
            // Range comes back as null because it was dropped. trim allows for trailing whitespace
            // in the answer.
            assertEquals("POST|DeviceNo=7|TestAgent|http://a/|null", answer.trim());
        }
    }

    @Test
    public void fetchTextAnswersErrorOnFailureStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            server.route("/missing", exchange -> TestServer.reply(exchange, 404, "text/plain", new byte[0]));
            // A 404 with an empty body gives the literal "error", not an empty string.
            assertEquals("error", new HttpClient().fetchText(server.url("/missing"), null, null, null));
            // A redirect to https is not followed from http: its page is not the content asked for.
            server.route("/secure", exchange -> {
                // Redirects to an https address on port 1 on the same host.
                exchange.getResponseHeaders().set("Location", "https://127.0.0.1:1/secure");
                TestServer.reply(exchange, 302, "text/html", "<a>moved</a>".getBytes(StandardCharsets.UTF_8));
            });
            assertEquals("error", new HttpClient().fetchText(server.url("/secure"), null, null, null));
        }
    }

    @Test
    public void openConnectionFollowsRedirectsAndGivesNullOtherwise() throws Exception {
        try (TestServer server = new TestServer()) {
            server.text("/media.mp4", "video/mp4", "0123456789");
            server.route("/moved", exchange -> {
                exchange.getResponseHeaders().set("Location", server.url("/media.mp4"));
                // The redirect itself has no content type and an empty body; the content type
                // checked later comes from the target.
                TestServer.reply(exchange, 302, null, new byte[0]);
            });
            server.route("/gone", exchange -> TestServer.reply(exchange, 410, null, new byte[0]));
            HttpURLConnection c = new HttpClient().openConnection(server.url("/moved"), null, null, null);
            try (InputStream in = c.getInputStream()) {
                // The connection returned is already at the target, so its type is the mp4's, not
                // the redirect's.
                assertEquals("video/mp4", c.getContentType());
                assertEquals("0123456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Disconnected only after the body has been read.
            c.disconnect();
            // 410 Gone gives null instead of a connection.
            assertNull(new HttpClient().openConnection(server.url("/gone"), null, null, null));
        }
    }
}
