/*
 * Runs one HTTP POST per execute call on a shared thread pool and reports the outcome on the main
 * looper. execute can show a blocking progress dialog, then hands post() to the pool. Any
 * IOException, including a status of 400 or more, becomes a ServerError with a localized message.
 * The dismissal and the callback are then posted back to the main thread. post() builds the URL
 * from MyChartManager's server URL plus the path, sends the session and patient-index headers and
 * the ServiceType's content type, and reads the whole answer as UTF-8. setSensitive and
 * setServiceType must be called before execute, because post reads those fields on the worker
 * thread.
 */
package epic.mychart.android.library.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;

/**
 * Posts a request body to the signed-in organization's server off the main thread and hands the answer to the
 * callback on the main thread. The session and the patient the request is about go along as headers.
 */
public class ServiceRequestTask<T> {

    /**
     * The kind of service a request is written for: the namespace of its XML and the type of its body.
     */
    public enum ServiceType {
        /**
         * This is the only constant and also the field's default, so each request goes out with
         * this UTF-8 text/xml content type.
         */
        MyChart_2012_Service("urn:patient-portal:services:2012", "text/xml; charset=utf-8");

        private final String namespace;
        private final String contentType;

        ServiceType(String namespace, String contentType) {
            this.namespace = namespace;
            this.contentType = contentType;
        }

        public String getNamespace() {
            return namespace;
        }
    }

    /**
     * A cached pool hands each execute an idle or new thread, so concurrent requests don't queue
     * behind one another. It is static and shared by every task instance.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final String loadingMessage;
    private final ResponseCallback<T> callback;
    /**
     * It is false by default, so the connection may use caches unless setSensitive(true) is
     * called.
     */
    private boolean sensitive;
    private ServiceType serviceType = ServiceType.MyChart_2012_Service;

    public ServiceRequestTask(Context context, ResponseCallback<T> callback) {
        this(context, null, callback);
    }

    public ServiceRequestTask(Context context, String loadingMessage, ResponseCallback<T> callback) {
        this.context = context;
        this.loadingMessage = loadingMessage;
        this.callback = callback;
    }

    /**
     * A sensitive request (e.g. one carrying card details) keeps its answer out of any cache.
     */
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Posts the body to the server's path for the patient at patientIndex (-1: the signed-in user's own request).
     * The answer reaches the callback as the response text.
     */
    @SuppressWarnings("unchecked")
    public void execute(final String path, final String requestBody, final int patientIndex) {
        // The dialog is shown only when a loading message was given. It is indeterminate and can't
        // be cancelled (the last two arguments), so it stays up until the result is posted back.
        final ProgressDialog loadingDialog = loadingMessage == null ? null
                : ProgressDialog.show(context, null, loadingMessage, true, false);
        // The handler is tied to the main looper, so the dialog and the callback run on the UI
        // thread whichever pool thread ran the request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                ServerError error = null;
                try {
                    response = post(path, requestBody, patientIndex);
                } catch (HttpError e) {
                    // HttpError has to be caught before IOException, which it extends, or the
                    // status code would be lost to the generic message. For example, a 500 answer
                    // produces the message formatted with 500.
                    error = new ServerError(context.getString(R.string.wp_generic_servererrorcode, e.code));
                } catch (IOException e) {
                    error = new ServerError(context.getString(R.string.wp_generic_servererror));
                }
                // These are copied into final locals so the inner Runnable can capture them.
                // Exactly one of the two is non-null here, because a successful post always
                // returns a string.
                final String answer = response;
                final ServerError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before either callback runs, and both run on the
                        // main thread.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (failure != null) {
                            callback.onFailure(failure);
                        } else {
                            callback.onSuccess((T) answer);
                        }
                    }
                });
            }
        });
    }

    private String post(String path, String requestBody, int patientIndex) throws IOException {
        // The server URL is read when the worker runs, not when execute is called, and the path is
        // appended to it unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(MyChartManager.getServerUrl() + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A sensitive request turns off HttpURLConnection's use of caches for this exchange.
            connection.setUseCaches(!sensitive);
            connection.setRequestProperty("Content-Type", serviceType.contentType);
            // The session header is left out entirely when there is no session token, for example
            // before sign-in.
            if (ActivityTracker.getSessionToken() != null) {
                connection.setRequestProperty("X-Session", ActivityTracker.getSessionToken());
            }
            // This header is sent on every request, including -1 for the signed-in user's own
            // request.
            connection.setRequestProperty("X-Patient-Index", Integer.toString(patientIndex));
            // Closing the output stream completes the request body before the response code is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // The status is checked before getInputStream, which throws a plain IOException for
            // such codes and would lose the status. For example, a 404 becomes HttpError(404).
            if (code >= 400) {
                throw new HttpError(code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop reads 4 KB chunks until read returns -1 at end of stream. The bytes are
                // decoded only once all of them are in, so a multi-byte UTF-8 character split
                // across two chunks still decodes correctly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // This runs on both the success and the error path, after the body has been read or
            // the HttpError has been thrown.
            connection.disconnect();
        }
    }

    /**
     * It carries the HTTP status to execute for the error message. Because it is an IOException,
     * it fits post's throws clause.
     */
    private static class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
