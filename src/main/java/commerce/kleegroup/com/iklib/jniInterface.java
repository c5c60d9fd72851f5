/*
 * Declares the Java side of the native library loaded as "iKlib". Every method is static and
 * native, so its body is in that library and Java only fixes the signatures. Native objects never
 * cross as Java objects; they come back as long handles that later calls take as their _ID
 * argument. Callers in KleeDisconnected use the HTTP group: they get a handle, read it with the
 * K_HttpResponse_ getters, then delete it.
 */
package commerce.kleegroup.com.iklib;

public class jniInterface {

    static // Load iKlib
    {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method below can run; if loading fails, the class cannot be initialized and none of its
        // methods are usable.
        System.loadLibrary("iKlib");
    }

    public static native String K_GetVersion();

    public static native void K_SetConfigVariable(String szVariableName, String szVariableValue);

    public static native String K_GetConfigVariable(String szVariableName);

    /**
     * The callback is passed as an object plus a method name string, so renaming that method is
     * not caught at compile time.
     */
    public static native int K_InstallDB(String szUserID, String szUserPassword, Object pCallbackObject, String szCallbackMethod);

    public static native boolean K_IsLogged();

    /**
     * Returns an int status code that DispatchLocalWSCall turns into an HTTP status.
     */
    public static native int K_LoginUser(String szUserID, String szUserPassword);

    public static native int K_Logout();

    public static native String K_GetLastErrorMessage();

    public static native int K_GetLastXMLStatus();

    /**
     * Each _Create here has a matching _Delete that takes a long ID; Java keeps nothing but these
     * numbers.
     */
    public static native long K_ValueType_Create(long _ID, String szSubEntityName);

    public static native int K_ValueType_Delete(long _ID);

    public static native int K_ValueType_SetString(long _ID, String _Value);

    public static native String K_ValueType_GetString(long _ID);

    public static native long K_Statement_Create(String _SQL);

    public static native int K_Statement_Delete(long _ID);

    public static native int K_Statement_Execute(long _ID);

    // Query
    public static native long K_Query_Create(String szQuerySQL);

    public static native int K_Query_Delete(long _ID);

    public static native int K_Query_Fetch(long _ID);

    // Query record
    public static native int K_QueryRecord_Create(long _ID, String szQueryRecordName);

    public static native int K_QueryRecord_Fetch(long _ID);

    public static native int K_QueryRecord_Delete(long _ID);

    // Record
    public static native long K_Record_Create(String _SQL);

    public static native int K_Record_Delete(long _ID);

    public static native int K_Record_BeginUpdate(long _ID);

    public static native int K_Record_EndUpdate(long _ID);

    /**
     * Column values cross the boundary only as long, in both the setter and the getter signatures.
     */
    public static native int K_Record_SetColumnValue(long _ID, String szColumnName, long _ColumnValue);

    public static native long K_Record_GetColumnValue(long _ID, String szColumnName);

    // Transaction
    public static native int K_BeginTransaction();

    public static native int K_Commit();

    public static native int K_Rollback();

    // Replication
    public static native int K_Replicate(Object pCallbackObject, String szCallbackMethod);

    public static native void K_CancelSync();

    // HTTP Handling
    public static native long K_ExecuteURL(String szURL, String szVerb, String szBody, String szContentType, String szAccept);

    public static native int K_HttpResponse_Delete(long _ID);

    /**
     * The body comes back as raw bytes with no charset applied; the dispatchers wrap it unchanged
     * in a stream.
     */
    public static native byte[] K_HttpResponse_GetBody(long _ID);

    public static native int K_HttpResponse_GetStatus(long _ID);

    public static native int K_HttpResponse_GetErrorCode(long _ID);

    public static native String K_HttpResponse_GetHeader(long _ID, String szHeaderName);

    public static native String K_HttpResponse_GetFullHeadersString(long _ID);

    public static native String K_ExecuteURL_GetXML(String szURL, String szQueryString);

    public static native String K_ExecuteURL_PostXML(String szURL, String xmlBodyString);

    /**
     * Same handle pattern as K_ExecuteURL, used for /internal/ paths; the argument order is url,
     * verb, query, content.
     */
    public static native long K_ExecuteInternalService(String url, String verb, String query, String content);

    // Mailing
    public static native int K_SendMail(String szFrom, String szTo, String szCC, String szBCC, String szSubject, Object pMessageAttributes, String szBodyContentCO);

    public static native int K_PrintPDF(String szPrinterName, Object PDFDocumentAttributes, String szExtraQueryPrintString);


}
