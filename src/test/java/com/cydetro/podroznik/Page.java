/*
 * Each Page owns one activity controller and a running callback id. restart() replaces the
 * controller while app storage stays. call() posts a message and then polls for the script that
 * answers it.
 */
package com.cydetro.podroznik;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page's part: starts MainActivity under Robolectric and posts plugin calls to androidBridge. */
class Page {
    private ActivityController<MainActivity> app;
    /**
     * Incremented on every call, so each reply is matched by its own callbackId.
     */
    private int callbackId;

    Page() { start(); }

    private void start() {
        // A device has a WebView; Robolectric has none until it is given one.
        PackageInfo web = new PackageInfo();
        web.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(web);
        // setup() takes the activity through create, start and resume, so the bridge and WebView
        // exist once the constructor returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The activity is finished and started again on the same app storage. */
    void restart() {
        // The old activity is torn down before a new one is built, so the new one goes through a
        // full start.
        app.pause().stop().destroy();
        start();
    }

    /** An installed patch: files/latki/ID holding index.html and .jv-ok. */
    File patch(String id) throws Exception {
        // Writes the files directly instead of going through install. The h1 holds the id, so
        // served() shows which patch answers, and .jv-ok marks the patch as installed.
        File dir = new File(bridge().getContext().getFilesDir(), "latki/" + id);
        dir.mkdirs();
        Files.writeString(new File(dir, "index.html").toPath(), "<head></head><h1>" + id + "</h1>");
        Files.writeString(new File(dir, ".jv-ok").toPath(), "{}");
        return dir;
    }

    Bridge bridge() { return app.get().getBridge(); }

    /** Posts a call such as {pluginId:'JvPatch',methodName:'status',options:{}} and returns the script of the reply. */
    String call(String json) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject(json).put("type", "message").put("callbackId", id);
        WebView webView = bridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Polls for up to 20 seconds, every 5 ms, running queued main-looper tasks so the plugin's
        // reply gets evaluated; the reply is the last evaluated script that carries this
        // callbackId.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
        }
        throw new AssertionError("no reply to " + json);
    }

    /** The reply to a call: {success, data} or {success: false, error: {message}}. */
    JSONObject reply(String json) throws Exception {
        String js = call(json);
        // The reply script wraps the JSON in a call, so the text between the first ( and the last
        // ) is the reply object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The index.html that the WebView is served now. */
    String served() throws Exception {
        // Runs pending main-looper tasks first, so a switch made by apply or reset with now is
        // already in place.
        ShadowLooper.idleMainLooper();
        WebResourceRequest request = new WebResourceRequest() {
            // Asks for index.html under the bridge's local URL, which its local server answers as
            // it would for the WebView.
            public Uri getUrl() { return Uri.parse(bridge().getLocalUrl() + "/index.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        try (InputStream in = bridge().getLocalServer().shouldInterceptRequest(request).getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
