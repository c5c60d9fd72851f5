/*
 * Robolectric tests of the app's WebViewClient, driven the way the page and the WebView engine
 * would drive it. Setup launches the activity and signals page-finished by hand, after which the
 * test holds the page's end of the bridge channel. call() posts a JSON request there and finds the
 * direct answer by its uid, and progressOf() polls for the later status messages. The local web
 * services answer from ShadowjniInterface's in-memory records, so a later request in the same test
 * reads what an earlier one stored.
 */
package commerce.kleegroup.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import commerce.kleegroup.com.kleecommerceefcore.KleeDisconnected;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KleeWbvwClientTest {
    private Activity activity;
    private WebView view;
    private WebViewClient client;
    /**
     * The second port of the first channel the WebView created, used as the page's end: whatever
     * the app posts on the channel arrives here.
     */
    private RoboWebMessagePort page;
    /**
     * Gives each call its own uid, c1, c2 and so on, so its answers can be told apart from those
     * of earlier calls.
     */
    private int uid;

    @Before
    public void startAndFinishPage() throws Exception {
        activity = StartApp.launch();
        view = StartApp.webView(activity);
        client = shadowOf(view).getWebViewClient();
        // Robolectric's WebView never finishes a page on its own; the channel read on the next
        // line is expected to come from this call.
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        page = shadowOf(view).getCreatedPorts().get(0)[1];
    }

    // The page's side of the bridge: sends a call and gives back the app's direct answer, null
    // for "rejected".
    private JSONObject call(String function, String... fields) throws Exception {
        JSONObject message = new JSONObject().put("uid", "c" + ++uid).put("function", function);
        // Extra fields come as name/value pairs, e.g. call("GetVariable", "varName", "Mode") adds
        // varName Mode next to the uid and the function.
        for (int i = 0; i < fields.length; i += 2) message.put(fields[i], fields[i + 1]);
        page.postMessage(new WebMessage(message.toString()));
        List<String> answers = page.getReceivedMessages();
        // Scans newest first with no lower bound, so the answer must already be there when
        // postMessage returns; with no match the index falls below zero and get throws.
        for (int i = answers.size() - 1; ; i--) {
            // The rejection is a bare string, not JSON, so it has to be checked before parsing.
            if (answers.get(i).equals("rejected")) return null;
            JSONObject answer = new JSONObject(answers.get(i));
            if (answer.get("uid").equals(message.get("uid"))) return answer;
        }
    }

    // The later messages of a call, up to its last one (done or cancelled).
    private List<JSONObject> progressOf(JSONObject answer) throws Exception {
        // Status messages come from a worker thread, so this polls up to 100 times, 50 ms apart
        // (about five seconds), and stops once the newest one isn't progress.
        for (int wait = 0; wait < 100; wait++) {
            List<JSONObject> messages = new ArrayList<>();
            for (String text : page.getReceivedMessages()) {
                JSONObject message = new JSONObject(text);
                if (message.get("uid").equals(answer.get("uid")) && message.has("status")) messages.add(message);
            }
            if (!messages.isEmpty() && !messages.get(messages.size() - 1).getString("status").equals("progress")) return messages;
            Thread.sleep(50);
        }
        throw new AssertionError("no last message");
    }

    private void install(String user, String password) throws Exception {
        // ShadowjniInterface stores the user and password before it reports done, so once this
        // returns a login with that pair succeeds.
        List<JSONObject> steps = progressOf(call("Install", "user", user, "password", password));
        assertEquals("done", steps.get(steps.size() - 1).getString("status"));
    }

    private JSONObject androidPost(String url, String headers, String body) throws Exception {
        // The answer's data holds the web response: its status and its body in base64, which
        // body(JSONObject) decodes.
        return call("AndroidPost", "url", url, "headers", headers, "body", body).getJSONObject("data");
    }

    private static String body(JSONObject posted) throws Exception {
        return new String(Base64.getDecoder().decode(posted.getString("body")));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void localFilesComeFromAssetsOrWebPath() throws Exception {
        String interfaces = asset("KCInterface.js") + "\n\n" + asset("kleeXhrRequest.js") + "\n\n";

        WebResourceResponse entry = StartApp.fetch(view, "http://127.0.0.2/");
        assertEquals("text/html", entry.getMimeType());
        assertEquals(asset("index.html"), body(entry));
        WebResourceResponse script = StartApp.fetch(view, "kchttp://app/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals(Integer.toString((interfaces + asset("app.js")).length()), script.getResponseHeaders().get("Content-Length"));
        assertEquals(interfaces + asset("app.js"), body(script));
        assertEquals(asset("app.js"), body(StartApp.fetch(view, "http://127.0.0.2/app.js")));
        assertEquals(404, StartApp.fetch(view, "http://127.0.0.2/missing.html").getStatusCode());
        assertEquals(404, StartApp.fetch(view, "http://127.0.0.2/caf%C3%A9.html").getStatusCode());
        // null means the client doesn't intercept, so other hosts are left to the WebView's own
        // loading.
        assertNull(StartApp.fetch(view, "http://elsewhere.example.com/index.html"));

        Path root = Files.createTempDirectory("web");
        Files.createDirectories(root.resolve("web/css"));
        Files.writeString(root.resolve("web/css/page.css"), "p {}");
        Files.writeString(root.resolve("secret.txt"), "secret");
        // webPath is static, so the finally block clears it before the tests that run after this
        // one.
        KleeDisconnected.webPath = root.resolve("web").toString();
        try {
            WebResourceResponse css = StartApp.fetch(view, "http://127.0.0.2/css/page.css");
            assertEquals("text/css", css.getMimeType());
            assertEquals("p {}", body(css));
            // The file exists, but the path climbs out of webPath through .., and the answer is
            // 404.
            assertEquals(404, StartApp.fetch(view, "http://127.0.0.2/css/../../secret.txt").getStatusCode());
        } finally {
            KleeDisconnected.webPath = null;
        }
    }

    private static String asset(String name) throws IOException {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes());
    }

    @Test
    public void localWebServicesLogInAndKeepRecords() throws Exception {
        String form = "password=secret&username=anna";
        // With no account yet, ShadowjniInterface's login returns 4 and the client answers 412, in
        // plain text as the Accept header asks.
        JSONObject login = androidPost("http://127.0.0.2/v1/auth", "{\"Accept\":\"text/plain\"}", form);
        assertEquals(412, login.getInt("status"));
        assertEquals("Activation", body(login));

        install("anna", "secret");
        login = androidPost("http://127.0.0.2/v1/token", "{}", form);
        assertEquals(200, login.getInt("status"));
        assertTrue(body(login).contains("access_token"));
        assertEquals(200, androidPost("http://127.0.0.2/v1/token", "{}", "username=anna&password=secret").getInt("status"));

        JSONObject stored = androidPost("http://127.0.0.2/v1/customer2/12", "{}", "{\"name\":\"Dupont\"}");
        assertEquals(200, stored.getInt("status"));
        // The record was stored under v1/customer2 and is read here through v1.1/customer; the
        // stub keys records by path alone, so the fields query changes nothing.
        WebResourceResponse read = StartApp.fetch(view, "http://127.0.0.2/v1.1/customer/12?fields=name");
        assertEquals(200, read.getStatusCode());
        assertEquals("application/json", read.getMimeType());
        assertEquals("{\"name\":\"Dupont\"}", body(read));

        androidPost("http://127.0.0.2/internal/settings", "{}", "{\"theme\":\"dark\"}");
        assertEquals("{\"theme\":\"dark\"}", body(StartApp.fetch(view, "http://127.0.0.2/internal/settings")));
        // v2 paths reach the v1 record, as the product case further down shows; nothing is stored
        // for 13, so the stub's 404 comes through.
        assertEquals(404, StartApp.fetch(view, "http://127.0.0.2/v2/customer2/13").getStatusCode());
    }

    @Test
    public void loginStatusFollowsTheNativeResult() throws Exception {
        JSONObject activation = androidPost("http://127.0.0.2/v1/auth", "{\"Accept\":\"application/json\"}", "password=x&username=anna");
        assertEquals(412, activation.getInt("status"));
        assertEquals("{\"mode\":\"Activation\"}", body(activation));
        // With no Accept header the activation answer can't be chosen: no response at all.
        assertEquals(404, androidPost("http://127.0.0.2/v1/auth", "{}", "password=x&username=anna").getInt("status"));

        install("anna", "secret");
        // With the account installed, a wrong password makes the stub return 2, which the client
        // turns into 401.
        JSONObject wrong = androidPost("http://127.0.0.2/v1/auth", "{}", "password=wrong&username=anna");
        assertEquals(401, wrong.getInt("status"));
        // Credentials may come in the headers JSON instead of the form; a success then has an
        // empty body.
        JSONObject jsonLogin = androidPost("http://127.0.0.2/v1/auth", "{\"username\":\"anna\",\"password\":\"secret\"}", "");
        assertEquals(200, jsonLogin.getInt("status"));
        assertEquals("", body(jsonLogin));
        assertEquals(200, StartApp.fetch(view, "http://127.0.0.2/v1/logout").getStatusCode());
    }

    @Test
    public void onlyV11PathsRenameServices() throws Exception {
        // Under v1.1 the sku service maps to prd-case, so the record is read back at
        // v1/prd-case/7.
        androidPost("http://127.0.0.2/v1.1/sku/7", "{}", "{\"case\":6}");
        assertEquals("{\"case\":6}", body(StartApp.fetch(view, "http://127.0.0.2/v1/prd-case/7")));
        androidPost("http://127.0.0.2/v1/product/8", "{}", "{\"id\":8}");
        // product under v1.1 doesn't reach the record stored under v1, while the v2 path does.
        assertEquals(404, StartApp.fetch(view, "http://127.0.0.2/v1.1/product/8").getStatusCode());
        assertEquals("{\"id\":8}", body(StartApp.fetch(view, "http://127.0.0.2/v2/product/8")));
    }

    @Test
    public void linksOutsideTheAppOpenOutside() throws Exception {
        // Makes data.example.com a data host whose links, like those of the app's own host, stay
        // in the WebView; any other host is handed to the system.
        call("SetVariable", "varName", "DataSourceProvider", "varValue", "data.example.com");
        assertFalse(client.shouldOverrideUrlLoading(view, StartApp.request("http://127.0.0.2/page2.html", "GET", Map.of())));
        assertFalse(client.shouldOverrideUrlLoading(view, StartApp.request("https://data.example.com/x", "GET", Map.of())));
        assertTrue(client.shouldOverrideUrlLoading(view, StartApp.request("https://other.example.org/", "GET", Map.of())));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example.org/", opened.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }

    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Target origin of the app's last postWebMessage call; this shadow keeps only that and
         * does nothing with the message.
         */
        private Uri targetOrigin;

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            this.targetOrigin = targetOrigin;
        }
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void bridgeAnswersThePageCalls() throws Exception {
        assertEquals(Uri.parse("http://127.0.0.2"), ((ShadowPostingWebView) Shadow.extract(view)).targetOrigin);
        // The stub's version is a fixed text, so only that it isn't empty is checked.
        assertFalse(call("GetVersion").getString("data").isEmpty());
        assertTrue(call("SetVariable", "varName", "Mode", "varValue", "offline").getBoolean("data"));
        assertEquals("offline", call("GetVariable", "varName", "Mode").getString("data"));

        JSONObject installing = call("Install", "user", "anna", "password", "secret");
        // The direct answer only says the install started; its outcome comes in the status
        // messages.
        assertTrue(installing.getBoolean("data"));
        List<JSONObject> steps = progressOf(installing);
        assertEquals("progress", steps.get(0).getString("status"));
        assertEquals("done", steps.get(steps.size() - 1).getString("status"));

        String record = "{\"name\":\"Martin\"}";
        // PostData answers with the stored body, and GetData on the same URL reads that record
        // back.
        assertEquals(record, call("PostData", "url", "http://127.0.0.2/v1/contact2/4", "headers", "{}", "body", record).getString("data"));
        assertEquals(record, call("GetData", "url", "http://127.0.0.2/v1/contact2/4", "headers", "{}", "body", "").getString("data"));
        assertTrue(call("Synchronise").getBoolean("data"));
        assertTrue(call("CancelSync").getBoolean("data"));
        // An unknown function gets the bare rejected reply, which call() turns into null.
        assertNull(call("Unknown"));

        // The content is base64; the saved file must hold its decoded text.
        call("SaveBlobToFile", "filename", "list.csv", "mimetype", "text/csv", "content", "YSxi");
        // Saving starts an activity for result titled with the filename; answering it with a file
        // URI makes the app write the bytes there.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("list.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = File.createTempFile("list", ".csv");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("a,b", Files.readString(saved.toPath()));
    }
}
