package commerce.kleegroup.com.kleecommerceefcore;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.RequiresApi;

import commerce.kleegroup.com.iklib.jniInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class KleeDisconnected {

    /**
     * null serves files from the app assets; otherwise files are read from this directory and
     * confined to it by resolveWebFile. An empty string makes the filesystem root the base.
     */
    public static String webPath = null;
    /**
     * Shared static state across all calls: it is reset when the entry point is requested and set
     * once the interface scripts have been injected.
     */
    private static boolean hasInjectDumbJS = false;

    /**
     * Builds a 200 response from the file named by the URL path, or a 404 on any failure. The
     * leading slash is dropped, and an empty path means the entry point, so "/" serves
     * MainActivity.entryPointFilename.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static WebResourceResponse LocalFileCall(WebResourceRequest request, Context context) {
        WebResourceResponse webResourceResponse;
        try {

            String filename = Objects.requireNonNull(request.getUrl().getPath()).substring(1);
            if(filename.isEmpty()) filename = MainActivity.entryPointFilename;
            // A new load of the entry point is a new page, whose first script needs the interface
            // scripts again.
            if(filename.equals(MainActivity.entryPointFilename)) hasInjectDumbJS = false;
            Map<String, String> responseHeaders = new HashMap<>();
            // Strips one leading dot, e.g. ".theme.css" becomes "theme.css". This runs after the
            // entry-point comparison, so the flag reset sees the unstripped name.
            if(filename.startsWith(".")) filename=filename.substring(1);

            InputStream inputStream;
            if(webPath == null) {inputStream = context.getAssets().open(filename); } else {inputStream = new FileInputStream(resolveWebFile(filename));};

            // available() is taken as the file size, and the loop reads until that many bytes have
            // arrived. For example, with size 10, a first read of 6 asks for the remaining 4 at
            // offset 6.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int ksize = size;
            do
            {
                ksize -= inputStream.read(buffer, size - ksize, ksize);
            } while (ksize>0);
            inputStream.close();

            // Any name not matched by the extensions below, the entry point included, is sent as
            // text/html.
            String mimeType = "text/html";
            if(filename.endsWith(".js"))
            {
                mimeType="text/javascript";
                // Injected scripts go first, each followed by a blank line, then the requested
                // file, so they run before that file's own code.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The interface scripts are prepended once per page, to the first script served
                if(!hasInjectDumbJS)
                {
                    InputStream interfaceJsStream = context.getAssets().open("KCInterface.js");
                    size = interfaceJsStream.available();
                    byte[] buffer2 = new byte[size];
                    int ksize2 = size;
                    do
                    {
                        ksize2 -= interfaceJsStream.read(buffer2, size - ksize2, ksize2);
                    } while (ksize2>0);
                    interfaceJsStream.close();

                    stream.write(buffer2);
                    stream.write("\n\n".getBytes());

                    InputStream httpRequestJsStream = context.getAssets().open("kleeXhrRequest.js");
                    size = httpRequestJsStream.available();
                    buffer2 = new byte[size];
                    ksize2 = size;
                    do
                    {
                        ksize2 -= httpRequestJsStream.read(buffer2, size - ksize2, ksize2);
                    } while (ksize2>0);
                    httpRequestJsStream.close();
                    stream.write(buffer2);
                    stream.write("\n\n".getBytes());

                    // Set only after both assets were read; a failed read throws to the 404 path
                    // and leaves the flag false, so the next script tries again.
                    hasInjectDumbJS = true;
                }
                stream.write(buffer);
                buffer = stream.toByteArray();
            }
            else if(filename.endsWith(".css")) mimeType = "text/css";
            else if(filename.endsWith(".png")) mimeType = "image/png";
            else if(filename.endsWith(".svg")) mimeType = "image/svg+xml";

            // The length is taken from the final buffer, so it includes any injected scripts.
            responseHeaders.put("Content-Length",Integer.toString(buffer.length));
            webResourceResponse = new WebResourceResponse(mimeType, "", 200, "OK", responseHeaders, new ByteArrayInputStream(buffer));
        }
        catch (Exception e)
        {
            // Any failure, including a missing file or a path outside webPath, becomes a 404.
            webResourceResponse = new WebResourceResponse("", "", 404, "Not Found", null, null);
        }
        return webResourceResponse;
    }

    /**
     * Canonicalizes the base and the joined path, which resolves "..", and accepts the target only
     * if it lies under the base plus a separator. With webPath "/data/web", "css/a.css" resolves
     * inside, while "../x" becomes "/data/x" and throws. The separator stops "/data/webx/f" from
     * matching "/data/web".
     */
    private static File resolveWebFile(String filename) throws IOException {
        File base = new File(webPath.isEmpty() ? "/" : webPath).getCanonicalFile();
        File target = new File(webPath + "/" + filename).getCanonicalFile();
        String basePath = base.getPath();
        // A root base already ends in the separator, so none is added.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().startsWith(prefix)) {
            throw new FileNotFoundException(filename);
        }
        return target;
    }

    /**
     * Returns null for a path under none of the prefixes or when dispatch throws.
     */
    public static WebResourceResponse DispatchWSCall(Uri path, String body, String query, String method)
    {
        WebResourceResponse response = null;
        try {
            String urlPath = path.getPath();
            // /v1.1/ is tested separately because it does not start with "/v1/".
            if (urlPath.startsWith("/v1/") || urlPath.startsWith("/v2/") || urlPath.startsWith("/v1.1/")) {
                response = DispatchLocalWSCall(path, body, query, method);
            } else if (urlPath.startsWith("/internal/")) {
                response=  DispatchInternalWSCall(path, body, query, method);
            }
        } catch (Exception e){

        }
        return response;
    }

    /**
     * Forwards the full URI with method, query and body to the native service and copies status,
     * Content-Type, headers and body into the response. It has no try block of its own; an
     * exception reaches DispatchWSCall, which returns null.
     */
    static WebResourceResponse DispatchInternalWSCall(Uri path, String body, String query, String method) {
        long httpResponseHandler = jniInterface.K_ExecuteInternalService(path.toString(), method, query, body);

        byte[] responseBody = jniInterface.K_HttpResponse_GetBody(httpResponseHandler);
        int responseStatus = jniInterface.K_HttpResponse_GetStatus(httpResponseHandler);
        String responseContentType = jniInterface.K_HttpResponse_GetHeader(httpResponseHandler, "Content-Type");
        // Headers arrive as one newline-separated string. Lines without a colon are dropped, trim
        // removes any carriage return, and a repeated name keeps its last value.
        String allHeaders = jniInterface.K_HttpResponse_GetFullHeadersString(httpResponseHandler);
        Map<String, String> headers = new HashMap<>();
        if (!allHeaders.isEmpty()) {
            String[] headerLines = allHeaders.split("\n");
            for (String h : headerLines) {
                // A header line splits at its first colon only, so "Date: 10:00" keeps "10:00".
                String[] splitHeaders = h.split(":", 2);
                if (splitHeaders.length == 2) {
                    headers.put(splitHeaders[0].trim(), splitHeaders[1].trim());
                }
            }
        }
        WebResourceResponse resp = new WebResourceResponse(responseContentType, "UTF-8", responseStatus, "--", headers, new ByteArrayInputStream(responseBody));
        // The handle is deleted only after body, status and headers have been copied into Java
        // objects.
        jniInterface.K_HttpResponse_Delete(httpResponseHandler);
        return resp;
    }


    static WebResourceResponse DispatchLocalWSCall(Uri path, String body, String query, String method) {
        WebResourceResponse response = null;
        try {
            String[] pathParts = path.getPath().split("/", 4);

            String webservicename = pathParts[2];
            String subPath = pathParts.length > 3 ? pathParts[3] : "";
            JSONObject json;
            // A non-empty body that is not JSON throws here, so the method returns null.
            if (!body.isEmpty()) {
                json = new JSONObject(body);
            } else {
                json = null;
            }
            if (webservicename.compareTo("auth") == 0 || webservicename.compareTo("token") == 0) {
                String userName = "";
                String password = "";
                int localError = 200;
                byte[] bytes = new byte[0];
                String contentType = "";
                // Query credentials win over the JSON body. Pairs are split on "=" and
                // URL-decoded, e.g. "username=a%40b&password=x" gives user "a@b". A username or
                // password key with no "=" throws, and the call returns null.
                if (!query.isEmpty()) {
                    String vars[] = query.split("\\&");
                    for (String var : vars) {
                        String elt[] = var.split("=");
                        if (elt[0].compareTo("password") == 0) {
                            password = URLDecoder.decode(elt[1], "UTF-8");
                        }
                        if (elt[0].compareTo("username") == 0) {
                            userName = URLDecoder.decode(elt[1], "UTF-8");
                        }
                    }
                } else if (json != null) {
                    password = json.getString("password");
                    userName = json.getString("username");
                }
                // -1, 1 and 3 give 500, 2 and 5 give 401, 6 gives 412, 4 gives 412 with an
                // Activation body, and 0 or any other code stays 200.
                int res = jniInterface.K_LoginUser(userName, password);
                switch (res) {
                    case -1:
                    case 1:
                    case 3:
                        localError = 500;
                        break;
                    case 6:
                        localError = 412;
                        break;
                    case 4:
                        // The JSON form needs an Accept field in the JSON body; a JSON body
                        // without it throws from getString. A query login takes the text/plain
                        // branch.
                        if (json != null && json.getString("Accept").startsWith("application/json")) {
                            bytes = "{\"mode\":\"Activation\"}".getBytes();
                            localError = 412;
                            contentType = "application/json";
                        } else {
                            bytes = "Activation".getBytes();
                            localError = 412;
                            contentType = "text/plain";
                        }
                        break;
                    case 0: // Success
                        // Only query-string logins get a token body; a successful JSON login gets
                        // 200 with an empty body and content type.
                        if (!query.isEmpty()) {
                            String authToken = "{\n" +
                                    "\"access_token\": \"noaccesstokeninlocal\",\n" +
                                    "\"token_type\": \"bearer\",\n" +
                                    "\"expires_in\": \"7200\"\n" +
                                    "}";
                            bytes = authToken.getBytes();
                            localError = 200;
                            contentType = "application/json";
                        }
                        break;
                    case 2:
                    case 5:
                        localError = 401;
                        break;
                    default:
                        break;
                }
                response = new WebResourceResponse(contentType, "UTF-8", localError, "--", null, new ByteArrayInputStream(bytes));
            } else if (webservicename.compareTo("logout") == 0) {
                // The 200 response is built regardless of K_Logout, whose result is ignored.
                response = new WebResourceResponse("xml/hal", "UTF-8", 200, "OK", null, null);
                jniInterface.K_Logout();
            } else {
                // login is served as a GET of user-data, whatever the incoming method.
                if(webservicename.compareTo("login")==0)
                {
                    method = "GET";
                    webservicename = "user-data";
                }
                // /v1.1 requests use the renamed services below, e.g. customer becomes customer2
                // and sku becomes prd-case; other names pass unchanged.
                if(path.getPath().startsWith("/v1.1"))
                {
                    if(webservicename.compareTo("customer")==0) webservicename = "customer2";
                    else if(webservicename.compareTo("product")==0) webservicename = "product2";
                    else if(webservicename.compareTo("order")==0) webservicename = "order2";
                    else if(webservicename.compareTo("order-model")==0) webservicename = "order-model2";
                    else if(webservicename.compareTo("product-catalog")==0) webservicename = "product-catalog2";
                    else if(webservicename.compareTo("planogram")==0) webservicename = "planogram2";
                    else if(webservicename.compareTo("furniture")==0) webservicename = "furniture2";
                    else if(webservicename.compareTo("contact")==0) webservicename = "contact2";
                    else if(webservicename.compareTo("sku")==0) webservicename = "prd-case";
                }
                String addedPath = "kc://MyServices/" + webservicename;
                if (!subPath.isEmpty()) {
                    addedPath += "/" + subPath;
                }

                if (path.getQuery() != null) {
                    addedPath += "?" + path.getEncodedQuery();
                }
                // Passes query as the third argument and does not pass body; the last two
                // arguments are empty strings.
                long httpResponseHandler = jniInterface.K_ExecuteURL(addedPath, method, query, "", "");
                byte[] responseBody = jniInterface.K_HttpResponse_GetBody(httpResponseHandler);
                int responseStatus = jniInterface.K_HttpResponse_GetStatus(httpResponseHandler);
                String responseContentType = jniInterface.K_HttpResponse_GetHeader(httpResponseHandler, "Content-Type");
                String allHeaders = jniInterface.K_HttpResponse_GetFullHeadersString(httpResponseHandler);
                Map<String, String> headers = new HashMap<>();
                if (!allHeaders.isEmpty()) {
                    String[] headerLines = allHeaders.split("\n");
                    for (String h : headerLines) {
                        String[] splitHeaders = h.split(":", 2);
                        if (splitHeaders.length == 2) {
                            headers.put(splitHeaders[0].trim(), splitHeaders[1].trim());
                        }
                    }
                }
                response = new WebResourceResponse(responseContentType, "UTF-8", responseStatus, "--", headers, new ByteArrayInputStream(responseBody));
                // Released only after status, headers and body have been copied out of the handle.
                jniInterface.K_HttpResponse_Delete(httpResponseHandler);
            }
        } catch (Exception e) {
        }
        return response;
    }
}
