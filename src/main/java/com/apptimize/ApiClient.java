/*
 * Sends HTTP requests for keys, configuration and events, and fetches raw connections, all through
 * one synchronized executeRequest method. Each public entry point wraps its arguments in a request
 * object that supplies the url, a description, an optional header value, an optional body and a
 * parse step, and pairs it with a callback. executeRequest skips the call when offline, opens the
 * connection, applies headers, sends a compressed body when one is present, then routes the status
 * code to the callback's not-modified, success or failure hook. Checked IO errors from parsing and
 * opening are rethrown unchecked through sneakyThrow.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();
    private static final String[] strings = new String[] {
                                                    "", "", "", "", "", "",
                                                    "", "", "", "", "", "",
                                                    "", "", "", "", "", "",
                                                    "", "", "", "", "", ""
                                                };

    private final ProxyConfig environment;
    final ConfigReader config;
    final Random random;
    private final AppInfo appInfo;
    private final Connectivity connectivity;
    final String apiKey;
    public static boolean loggingEnabled;

    public ApiClient(ConfigReader config, Random random, AppInfo appInfo, String apiKey, ProxyConfig environment, Connectivity connectivity) {
        this.config = config;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.environment = environment;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream and decodes it with the charset named at strings[10]. Text that is
     * not valid JSON is logged and yields null. A read error escapes unchecked.
     */
    private JSONObject parseJson(InputStream inputStream) {
        try {
            return new JSONObject(new String(CryptoUtil.readAllBytes(inputStream), strings[10]));
        } catch (final JSONException e) {
            Logger.i(TAG, strings[9], e);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return null;
    }

    /**
     * The optional header is added only when headerValue is non-null, so passing null leaves it
     * unset. The other four headers are always set, and their names and values come from the
     * strings table by index.
     */
    private void applyHeaders(HttpURLConnection connection, String headerValue) {
        String userAgent = strings[4] + appInfo.name + strings[0] + Objects.userAgentPart();
        connection.setRequestProperty(strings[2], userAgent);
        connection.setRequestProperty(strings[7], apiKey);
        connection.setRequestProperty(strings[6], strings[3]);
        connection.setRequestProperty(strings[1], strings[8]);
        if (headerValue != null) {
            connection.setRequestProperty(strings[5], headerValue);
        }
    }

    /**
     * Runs the request to completion on the calling thread. When loggingEnabled is false, exactly
     * one hook runs: onSkipped when offline, onNotModified for 304, onSuccess for 200, and
     * onFailure for any other code or an IO error. Unchecked exceptions from parse or the
     * callbacks propagate after finally disconnects.
     */
    private synchronized <T> void executeRequest(ResponseParser<T> responseParser, ResponseCallback<T> callback) {
        // when set, a handled 304 or 200 response also goes on to the failure path
        boolean loggingFlag = loggingEnabled;
        HttpURLConnection connection = null;

        // This check comes before any connection is opened, so a skip leaves connection null and
        // the finally block does nothing.
        if (this.connectivity.isOffline()) {
            callback.onSkipped();
            return;
        }

        Logger.i(TAG, strings[15] + responseParser.description + strings[21] + responseParser.url);
        try {
            connection = openConnection(new URL(responseParser.url));
            applyHeaders(connection, responseParser.headerValue);
            // The default method is set first. A request with a body overrides it below.
            connection.setRequestMethod(strings[14]);

            // setDoOutput must precede getOutputStream. Without it, HttpURLConnection refuses to
            // open the output stream.
            if (responseParser.requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(strings[19]);
                connection.setRequestProperty(strings[12], strings[18]);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                byte[] gzippedRequestData = CryptoUtil.compress(responseParser.requestBody);
                // An empty compressed body is reported but still written, so the request goes
                // ahead.
                if (gzippedRequestData.length == 0) {
                    environment.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                }
                outputStream.write(gzippedRequestData);
                outputStream.flush();
                outputStream.close();
            }

            // getResponseCode sends the request if it has not been sent yet, and blocks until the
            // status line arrives.
            int responseCode = connection.getResponseCode();
            if (responseCode == 304) {
                Logger.trace(TAG, strings[22] + responseParser.description);
                callback.onNotModified();
                if (!loggingFlag) {
                    return;
                }
            }
            // The callback gets the live connection, but finally disconnects it once this method
            // returns. Anything the callback needs from the stream or connection must be read
            // inside onSuccess.
            if (responseCode == 200) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                callback.onSuccess(responseParser.parse(inputStream), connection);
                if (!loggingFlag) {
                    return;
                }
            }
            // Reached for any code other than 304 or 200, for example 404 or 500, and also after
            // those two when loggingFlag is set.
            Logger.warn(TAG, strings[16] + responseParser.description + strings[20] + responseCode);
            callback.onFailure();
        } catch (MalformedURLException e) {
            Logger.d(TAG, strings[17] + responseParser.description + strings[13], e);
            callback.onFailure();
        } catch (IOException e) {
            Logger.d(TAG, strings[11] + responseParser.description + strings[23], e);
            callback.onFailure();
        } finally {
            // connection stays null when the URL fails to parse or opening fails.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cast means a URL whose protocol yields a different connection type throws
     * ClassCastException. IO errors are rethrown unchecked.
     */
    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * executeRequest runs synchronously, so the reference is final by the time get is called.
     * fetch returns whatever ConnectionCapturingCallback stored there, or null if it stored
     * nothing.
     */
    public synchronized HttpURLConnection fetch(String url, String apiKey) {
        final AtomicReference<HttpURLConnection> httpURLConnection = new AtomicReference();
        executeRequest(new FetchRequest(this, url, apiKey), new ConnectionCapturingCallback(this, httpURLConnection));

        return httpURLConnection.get();
    }

    /**
     * Each wrapper builds its request object and runs it under the same lock. The lock is
     * reentrant, so the nested synchronized executeRequest does not block.
     */
    public synchronized void requestKeys(String url, ResponseCallback<Set<String>> keysCallback) {
        executeRequest(new StringSetParser(this, url), keysCallback);
    }

    public synchronized void requestConfig(String url, String userId, ResponseCallback<JSONObject> callback) {
        executeRequest(new JsonObjectParser(this, url, userId), callback);
    }

    public synchronized void sendEvents(String url, String requestData, ResponseCallback<JSONObject> callback) {
        executeRequest(new EventsRequest(this, url, requestData), callback);
    }

    /**
     * Static bridge that lets other classes in the package call the private parseJson of a given
     * client.
     */
    static JSONObject parseJson(ApiClient client, InputStream stream) {
        return client.parseJson(stream);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(e) so the compiler sees the branch end. The method
        // itself never returns.
        throw (T) thrown;
    }
}
