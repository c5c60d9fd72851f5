/*
 * Serves the app's local pages and web service calls natively, keeps navigation on the local host
 * or the configured data source, and gives the page a message channel for calling native
 * functions. Requests to the local host or a kchttp scheme go to KleeDisconnected.DispatchWSCall,
 * falling back to LocalFileCall when that returns null. After every page load a new WebMessage
 * channel is created and one end is posted to the page as "channelinit". The page then sends JSON
 * messages naming a function and a uid, and each reply echoes that uid. Install and sync report
 * progress later through SyncCallBackClass, which turns XML from the native library into JSON
 * posted on the same port.
 */
package commerce.kleegroup.com;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import commerce.kleegroup.com.iklib.jniInterface;
import commerce.kleegroup.com.kleecommerceefcore.KleeDisconnected;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KleeWbvwClient extends WebViewClient {
    /**
     * Returning null lets the WebView load the request itself; any exception, such as a null
     * scheme or host, also ends in null.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resp = null;

        try {
            // startsWith("http") matches https as well; the kchttp scheme is handled whatever its
            // host.
            if ((request.getUrl().getScheme().startsWith("http") && request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")) || request.getUrl().getScheme().startsWith("kchttp")) {
                var entryset = request.getRequestHeaders().entrySet();
                JSONObject headers = new JSONObject();
                for (var entry : entryset)
                    headers.put(entry.getKey(), entry.getValue());

                // Request headers are passed as a JSON object string, and the body is always empty
                // because WebResourceRequest exposes none.
                resp = KleeDisconnected.DispatchWSCall(request.getUrl(), headers.toString(), "", request.getMethod());

                if (resp == null) {
                    resp = KleeDisconnected.LocalFileCall(request, view.getContext());
                }
            }
        }
        catch (Exception ignored) {}

        return resp;
    }

    /**
     * The DataSourceProvider preference is read on every navigation. Matching hosts stay in the
     * WebView (false). Everything else, including URLs without a host, is handed to an external
     * ACTION_VIEW activity, and true is returned even when that launch fails, so the WebView never
     * loads it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String dsp = PreferenceManager.getDefaultSharedPreferences(view.getContext())
                .getString("DataSourceProvider", "");

        if (request.getUrl().getHost() != null && (request.getUrl().getHost().equalsIgnoreCase("127.0.0.2") || request.getUrl().getHost().equalsIgnoreCase(dsp))) {
            return false;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
            catch (Exception ignored) {}

            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // channel[0] stays here to receive messages; channel[1] is transferred to the page at the
        // end of this method.
        final WebMessagePort[] channel = view.createWebMessageChannel();
        channel[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                super.onMessage(port, message);
                try {
                    JSONObject jsMsg = new JSONObject(message.getData());
                    JSONObject res = new JSONObject();
                    // A message without uid throws here, and the catch replies "rejected".
                    res.put("uid", jsMsg.get("uid"));

                    switch (jsMsg.getString("function")) {
                        case "GetVersion":
                            res.put("data", jniInterface.K_GetVersion());
                            break;
                        case "GetVariable":
                            res.put("data", jniInterface.K_GetConfigVariable(jsMsg.getString("varName")));
                            break;
                        case "SetVariable":
                            jniInterface.K_SetConfigVariable(jsMsg.getString("varName"), jsMsg.getString("varValue"));
                            res.put("data", true);
                            break;
                        // Install and Synchronise reply "true" at once. Progress arrives later as
                        // separate messages carrying the same uid, through the callback object and
                        // the method name "syncCallback" handed to the native library.
                        case "Install":
                            final String user = jsMsg.getString("user");
                            final String password = jsMsg.getString("password");
                            String channelUid = jsMsg.getString("uid");
                            jniInterface.K_InstallDB(user, password, new SyncCallBackClass(channelUid, port), "syncCallback");
                            res.put("data", true);
                            break;
                        case "Synchronise":
                            String channelUidSync = jsMsg.getString("uid");
                            jniInterface.K_Replicate(new SyncCallBackClass(channelUidSync, port), "syncCallback");
                            res.put("data", true);
                            break;
                        case "CancelSync":
                            jniInterface.K_CancelSync();
                            res.put("data", true);
                            break;
                        // The function name picks POST or GET. If DispatchWSCall returns null, the
                        // reply holds only the uid and no data.
                        case "PostData", "GetData":
                            WebResourceResponse value = KleeDisconnected.DispatchWSCall(Uri.parse(jsMsg.getString("url")), jsMsg.getString("headers"), jsMsg.getString("body"),
                                    jsMsg.getString("function").equals("PostData") ? "POST" : "GET");

                            if (value != null)
                                res.put("data", new String(value.getData().readAllBytes()));

                            break;
                        // The reply is posted as soon as the create-document screen is launched,
                        // before the user picks a destination. The Base64 content is decoded and
                        // written only when a Uri comes back. A cancel delivers an empty array and
                        // writes nothing, and write errors are swallowed.
                        case "SaveBlobToFile":
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(jsMsg.getString("mimetype"));
                            intent.putExtra(Intent.EXTRA_TITLE, jsMsg.getString("filename"));

                            ((MainEFCoreActivity)(view.getContext())).startActivityForResult(intent,
                                    ((MainEFCoreActivity)(view.getContext())).SetFilepathCallback((Uri[] uri) -> {
                                        if (uri.length > 0) {
                                            try (ParcelFileDescriptor pfd = view.getContext().getContentResolver().openFileDescriptor(uri[0], "w");
                                                 FileOutputStream stream = new FileOutputStream(pfd.getFileDescriptor())) {
                                                byte[] content = Base64.getDecoder().decode(jsMsg.getString("content"));
                                                stream.write(content);
                                            }
                                            catch (Exception ignored) {}
                                        }
                                    }));
                            break;
                        case "AndroidPost":
                            // Wraps status, headers and a Base64 body. A null response becomes
                            // status 404 with an empty body and no headers key.
                            WebResourceResponse wbrsRes = KleeDisconnected.DispatchWSCall(Uri.parse(jsMsg.getString("url")), jsMsg.getString("headers"), jsMsg.getString("body"), "POST");
                            if (wbrsRes != null) {
                                JSONObject encapsulated = new JSONObject();
                                encapsulated.put("status", wbrsRes.getStatusCode());
                                JSONObject headers = new JSONObject();
                                if (wbrsRes.getResponseHeaders() != null)
                                    for (String key : wbrsRes.getResponseHeaders().keySet())
                                        headers.put(key, wbrsRes.getResponseHeaders().get(key));

                                encapsulated.put("headers", headers);
                                // The buffer is sized by available() and filled by a single read
                                // call.
                                byte[] buffer = new byte[wbrsRes.getData().available()];
                                wbrsRes.getData().read(buffer);
                                encapsulated.put("body", Base64.getEncoder().encodeToString(buffer));
                                res.put("data", encapsulated);
                            }
                            else
                            {
                                JSONObject encapsulated = new JSONObject();
                                encapsulated.put("status", 404);
                                encapsulated.put("body", "");
                                res.put("data", encapsulated);
                            }
                            break;
                        default:
                            // Unknown functions fall into the catch, so they get the same
                            // "rejected" reply as any failure in the branches above.
                            throw new Exception();
                    }
                    port.postMessage(new WebMessage(res.toString()));
                }
                catch (Exception ignored) {
                    port.postMessage(new WebMessage("rejected"));
                }
            }
        });

        // The target origin limits delivery to a page loaded from the local host; the port travels
        // with the "channelinit" message.
        view.postWebMessage(new WebMessage("channelinit", new WebMessagePort[]{channel[1]}), Uri.parse("http://127.0.0.2"));
    }

    /**
     * Binds one request's uid to its port so that native progress callbacks reach the page message
     * that started them.
     */
    private static class SyncCallBackClass {
        private final String uid;
        private final WebMessagePort port;

        public SyncCallBackClass(String _uid, WebMessagePort _port)
        {
            uid = _uid;
            port = _port;
        }

        /**
         * The message is parsed as XML, and each child of the root becomes a JSON key holding its
         * text. For example, <r><step>2</step><msg>ok</msg></r> gives {"uid":…, "step":"2",
         * "msg":"ok"}; a repeated child name keeps only the last value. On any error the trace is
         * printed and nothing is posted.
         */
        public void syncCallback(String message)
        {
            try {
                Thread.sleep(100);

                JSONObject msgjs = new JSONObject();
                msgjs.put("uid", uid);

                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                org.w3c.dom.Document document = documentBuilder.parse(new InputSource(new StringReader(message)));
                NodeList nodes = document.getFirstChild().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++)
                    msgjs.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());

                port.postMessage(new WebMessage(msgjs.toString()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
