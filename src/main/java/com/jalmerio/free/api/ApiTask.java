/*
 * Sends one command to the server as an XML document and hands the reply back to a subclass. The
 * task builds a Request document with device, version, account, timestamp and command fields,
 * serializes it, encrypts it with the static key and the current id and key, and POSTs it to the
 * shared base URL. It then decrypts the reply and passes the parsed DOM to parseResponseDocument.
 * Subclasses supply getCommand and the parser, and may override getCurrentId, getCurrentKey or
 * getRequestDocument to change the credentials or add elements. setBaseURL must be called before
 * any task runs, because sendRequest builds its URL from that static field.
 */
package com.jalmerio.free.api;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;
import com.jalmerio.free.utils.NoSSLv3SocketFactory;
import com.jalmerio.free.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base Api request Task.
 * On execute makes XML formated request to JalmeRio API server, gets parameters from Account object, encrypts request data, parses response to XML document.
 */
public abstract class ApiTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "ApiTask";

    /**
     * The code is -1 for failures found on the device (offline, network, non-200 status); a server
     * "error|" reply sets it from the reply's second field.
     */
    public class ApiError {
        public int code;
        // Kept when an "error|" reply gives no description
        public String description = "Server error";
    }

    /**
     * Shared by every task; sendRequest chooses HTTPS or plain HTTP by whether this starts with
     * "https:".
     */
    private static String baseURL;

    public static void setBaseURL(String baseURL) {
        ApiTask.baseURL = baseURL;
    }

    /**
     * Passed only to encrypt, together with the per-account id and key; decrypt does not use it.
     */
    private static String staticKey = "JalmeRio-Static!";

    /**
     * Null while nothing has failed; subclasses read it in onCancelled to report the cause.
     */
    public ApiError lastApiError;
    /**
     * Set to the no-network text in onPreExecute and cleared on a server "error|" reply.
     */
    String errorMessage;

    Exception lastException;

    /**
     * Identity passed to the cipher with each request; subclasses that run before an account
     * exists override it to send the login instead.
     */
    public String getCurrentId() {
        Account acc = Account.getInstance();
        return acc.getAccountId();
    }

    /**
     * The same key is used to encrypt the request and to decrypt its reply.
     */
    public byte[] getCurrentKey() {
        Account acc = Account.getInstance();
        return acc.getAccountKey();
    }

    /**
     * Any failure in sendRequest is kept in lastApiError and the task is cancelled, so subclasses
     * see onCancelled instead of onPostExecute. An ApiError already set, such as a non-200 status
     * or an "error|" reply, is kept; only a missing one becomes the generic code -1 "Network error.".
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            sendRequest();
        } catch (Exception e) {
            lastException = e;
            if (lastApiError == null) {
                lastApiError = new ApiError();
                lastApiError.code = -1;
                lastApiError.description = "Network error.";
            }
            // Passing false does not interrupt this worker thread, which is about to return
            // anyway; it only routes completion to onCancelled.
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; cancelling here makes the task finish
        // through onCancelled with the no-network description already in lastApiError.
        if (!Utils.isOnline()) {
            lastApiError = new ApiError();
            lastApiError.code = -1;
            lastApiError.description = JalmeRioApplication.getContext().getString(R.string.error_no_network);
            cancel(false);
            errorMessage = JalmeRioApplication.getContext().getString(R.string.error_no_network);
        }
    }

    /**
     * Does nothing beyond the default; subclasses call it first, then publish the fields their
     * parser filled.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Children are appended in a fixed order (MUID, Platform, Version, IsFree, AccountId, Ts,
     * Command); overrides call this first and append further elements after Command.
     */
    @NonNull
    protected Document getRequestDocument() throws ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElement("Request");
        doc.appendChild(root);

        Element muid = doc.createElement("MUID");
        muid.setTextContent(Account.getInstance().getMachineId());
        root.appendChild(muid);

        Element platform = doc.createElement("Platform");
        platform.setTextContent("Android");
        root.appendChild(platform);

        Element version = doc.createElement("Version");
        version.setTextContent(JalmeRioApplication.getVersion());
        root.appendChild(version);

        Element isfree = doc.createElement("IsFree");
        isfree.setTextContent("True");
        root.appendChild(isfree);

        Element accountId = doc.createElement("AccountId");
        accountId.setTextContent(Account.getInstance().getAccountId());
        root.appendChild(accountId);

        Element ts = doc.createElement("Ts");
        // Unix seconds by integer division; for example, 5999 ms becomes "5".
        ts.setTextContent(Long.toString(new Date().getTime() / 1000));
        root.appendChild(ts);

        Element commandEl = doc.createElement("Command");
        commandEl.setTextContent(getCommand());
        doc.getDocumentElement().appendChild(commandEl);
        return doc;
    }

    /**
     * Serializes the request DOM to a string through a default identity Transformer.
     */
    private String getRequestBody() throws Exception {
        Document doc = getRequestDocument();

        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer trans = transFactory.newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc);
        trans.transform(source, result);
        return writer.toString();
    }

    private void parseResponseBody(String data) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Entity references in the reply are kept as reference nodes instead of being replaced by
        // their text.
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(data));
        parseResponseDocument(docBuilder.parse(is));
    }

    protected void sendRequest() throws Exception {
        // The body is built and encrypted before any connection is opened, so a failure here
        // reaches doInBackground without network traffic.
        String enc = PHPStringCipher.encrypt(getRequestBody(), staticKey, getCurrentId(), getCurrentKey());

        URL url = new URL(baseURL);

        InputStream stream = null;
        HttpURLConnection connection = null;
        StringBuffer response = null;
        BufferedReader reader = null;
        try {
            // Content-Length below must be this byte count, not the character count of enc.
            byte[] postData = enc.getBytes();
            // On API 19 and below, this replaces the process-wide default factory, so it applies
            // to every HttpsURLConnection opened afterwards, not just this one.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory());
            }
            if (baseURL.startsWith("https:")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Both connect and read wait at most 10000 ms (10 s) before throwing.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-data");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Write failures are printed and rethrown, so doInBackground records them and cancels.
            try {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Reading continues after this; if getInputStream then throws, doInBackground keeps
            // this error instead of the generic network one.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                lastApiError = new ApiError();
                lastApiError.code = -1;
                lastApiError.description = "Server error";
            }
            stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            response = new StringBuffer();
            // readLine strips line terminators, so lines are joined without them: "ab\ncd" becomes
            // "abcd".
            while ((line = reader.readLine()) != null) {
                // Returning from inside the try still runs the finally block, which closes the
                // stream and connection.
                if (isCancelled()) return;
                response.append(line);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Stops here if the task was cancelled while reading, so a partial reply is never
        // decrypted.
        if (isCancelled()) return;

        String resp = response.toString();
        // The expected form is "error|<code>|<description>": "error|42|Bad login" gives code 42
        // and "Bad login". Integer.decode also accepts "0x2A". A bare "error|" splits to just
        // ["error"] because split drops trailing empty strings, so the code stays 0 and the
        // default description is kept.
        if (resp.startsWith("error|")) {
            lastApiError = new ApiError();
            String[] parts = resp.split("\\|");
            if (parts.length >= 2) {
                lastApiError.code = Integer.decode(parts[1]);
            }
            if (parts.length >= 3) {
                lastApiError.description = parts[2];
            }
            errorMessage = null;
            // Cancelling makes subclasses report this server error through onCancelled.
            cancel(false);
        }

        // Decrypts with the same key used for the request.
        resp = PHPStringCipher.decrypt(resp, getCurrentKey());
        parseResponseBody(resp);
    }

    /**
     * Text placed in the request's Command element.
     */
    abstract String getCommand();

    /**
     * Runs on the worker thread, so results go into fields for onPostExecute. Any exception it
     * throws is caught in doInBackground and cancels the task.
     */
    abstract void parseResponseDocument(Document doc) throws Exception;
}
