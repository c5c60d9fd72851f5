/*
 * Stand-in for libiKlib, the native library behind jniInterface (the app's local database,
 * replication and service engine), which can't be had here. A Robolectric shadow registered in
 * robolectric.properties: it loads no library and holds, in memory for as long as the app's
 * process lives, one local account and records keyed by their URL's path. Only the calls that the
 * app's Java code makes are here.
 */
package commerce.kleegroup.com.stubs;

import android.content.Context;
import android.net.Uri;

import commerce.kleegroup.com.iklib.jniInterface;
import commerce.kleegroup.com.iklib.systemInteraction;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(jniInterface.class)
public class ShadowjniInterface {

    private static final class HttpResponse {
        final int status;
        final String contentType;
        final byte[] body;

        HttpResponse(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final Map<String, String> records = new ConcurrentHashMap<>();
    private static final Map<Long, HttpResponse> responses = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();
    private static Context process;
    private static String user;
    private static String password;
    private static volatile boolean cancelled;

    /**
     * Robolectric calls this in place of jniInterface's own static initializer, so with this empty
     * body none of that class's static setup runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // A new app context is a new process: its memory starts empty.
    private static synchronized Map<String, String> records() {
        if (process != systemInteraction.appContext) {
            process = systemInteraction.appContext;
            records.clear();
            user = null;
            password = null;
        }
        return records;
    }

    @Implementation
    protected static String K_GetVersion() {
        return "iKlib stand-in 1.0";
    }

    @Implementation
    protected static void K_SetConfigVariable(String szVariableName, String szVariableValue) {
        systemInteraction.setPreference(szVariableName, szVariableValue);
    }

    @Implementation
    protected static String K_GetConfigVariable(String szVariableName) {
        return systemInteraction.getPreference(szVariableName);
    }

    @Implementation
    protected static int K_InstallDB(String szUserID, String szUserPassword, Object pCallbackObject, String szCallbackMethod) {
        records();
        new Thread(() -> {
            report(pCallbackObject, szCallbackMethod, "progress", "50");
            synchronized (ShadowjniInterface.class) {
                user = szUserID;
                password = szUserPassword;
            }
            report(pCallbackObject, szCallbackMethod, "done", "100");
        }).start();
        return 0;
    }

    @Implementation
    protected static int K_Replicate(Object pCallbackObject, String szCallbackMethod) {
        List<String> keys = new ArrayList<>(records().keySet());
        cancelled = false;
        new Thread(() -> {
            for (int i = 1; i <= keys.size(); i++) {
                report(pCallbackObject, szCallbackMethod, "progress", i + "/" + keys.size());
                if (cancelled) {
                    report(pCallbackObject, szCallbackMethod, "cancelled", i + "/" + keys.size());
                    return;
                }
            }
            report(pCallbackObject, szCallbackMethod, "done", keys.size() + "/" + keys.size());
        }).start();
        return 0;
    }

    @Implementation
    protected static void K_CancelSync() {
        cancelled = true;
    }

    // The native library calls back the named method with an XML message.
    private static void report(Object callback, String methodName, String status, String progress) {
        try {
            Method method = callback.getClass().getMethod(methodName, String.class);
            method.setAccessible(true);
            method.invoke(callback, "<sync><status>" + status + "</status><progress>" + progress + "</progress></sync>");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized int K_LoginUser(String szUserID, String szUserPassword) {
        records();
        if (user == null) return 4;
        return user.equals(szUserID) && password.equals(szUserPassword) ? 0 : 2;
    }

    @Implementation
    protected static int K_Logout() {
        return 0;
    }

    @Implementation
    protected static long K_ExecuteURL(String szURL, String szVerb, String szBody, String szContentType, String szAccept) {
        String key = Uri.parse(szURL).getPath();
        String stored;
        switch (szVerb) {
            case "POST", "PUT":
                records().put(key, szBody);
                stored = szBody;
                break;
            case "DELETE":
                stored = records().remove(key);
                break;
            default:
                stored = records().get(key);
        }
        HttpResponse response = stored == null ? new HttpResponse(404, "text/plain", "")
                : new HttpResponse(200, "application/json", stored);
        long handle = lastHandle.incrementAndGet();
        responses.put(handle, response);
        return handle;
    }

    @Implementation
    protected static long K_ExecuteInternalService(String url, String verb, String query, String content) {
        return K_ExecuteURL(url, verb, query, "", "");
    }

    @Implementation
    protected static byte[] K_HttpResponse_GetBody(long _ID) {
        return responses.get(_ID).body;
    }

    @Implementation
    protected static int K_HttpResponse_GetStatus(long _ID) {
        return responses.get(_ID).status;
    }

    @Implementation
    protected static String K_HttpResponse_GetHeader(long _ID, String szHeaderName) {
        HttpResponse response = responses.get(_ID);
        return switch (szHeaderName.toLowerCase()) {
            case "content-type" -> response.contentType;
            case "content-length" -> Integer.toString(response.body.length);
            default -> "";
        };
    }

    @Implementation
    protected static String K_HttpResponse_GetFullHeadersString(long _ID) {
        return "Content-Type: " + K_HttpResponse_GetHeader(_ID, "Content-Type")
                + "\nContent-Length: " + K_HttpResponse_GetHeader(_ID, "Content-Length");
    }

    @Implementation
    protected static int K_HttpResponse_Delete(long _ID) {
        responses.remove(_ID);
        return 0;
    }
}
