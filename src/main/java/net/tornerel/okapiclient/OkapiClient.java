package net.tornerel.okapiclient;

import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class OkapiClient {

    private static final String TAG = "OkapiClient";

    private final String baseUrl;
    private final String consumerKey;
    private final String consumerSecret;
    private final int timeout;
    //The offset, which can be used to correct for the broken clocks in user devices.
    private volatile int lastUsedOffset = 0;

    /**
     * Requests in flight, so abortAllRequests can reach them from another thread. Copy-on-write
     * lets that loop run while requests are being added or removed.
     */
    private final Collection<HttpRequestBase> runningRequests = new CopyOnWriteArrayList<HttpRequestBase>();

    public OkapiClient(final String okapiBaseUrl, final String consumerKey, final String consumerSecret) {
        this.baseUrl = okapiBaseUrl;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        // Milliseconds, used for both the connect timeout and the socket read timeout.
        this.timeout = 40000;
    }

    /**
     * Abort all requests which are currently running.
     */
    public void abortAllRequests() {
        for (final HttpRequestBase rr: runningRequests) {
            rr.abort();
        }
    }

    /**
     * Internal method to interact with HTTP.
     * Returns the body of the response if the status is 200.
     * Throws Okapi4xxException if OKAPI reports an error.
     * Throws IOException if anything goes wrong with HTTP (for example read timeout).
     *
     * @return the response body
     */
    private String rawRequest(final String service, final List<? extends NameValuePair> parameters, final TokenPair token, final int timestamp_offset)
            throws IOException, Okapi4xxException {
        // Parameters go in the query string and the POST carries no body.
        String url = this.baseUrl + service + "?" + URLEncodedUtils.format(parameters, "utf-8");
        Log.d(TAG, "Requesting: " + url);
        final HttpPost postreq = new HttpPost(url);
        // A fresh consumer per call, because each one fixes its own timestamp offset.
        final OAuthConsumer consumer = new MyHttpOAuthConsumer(consumerKey, consumerSecret, timestamp_offset);
        if (token != null) {
            consumer.setTokenWithSecret(token.getToken(), token.getTokenSecret());
        }
        try {
            consumer.sign(postreq);
        } catch (OAuthException e) {
            // A signing failure is treated as a setup error and thrown unchecked.
            throw new RuntimeException("Couldn't sign the request! Check your consumer and token parameters.", e);
        }
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, this.timeout);
        HttpConnectionParams.setSoTimeout(httpParams, this.timeout);
        final HttpClient client = new DefaultHttpClient(httpParams);

        final String responseStr;
        final OkapiResponseHandler handler = new OkapiResponseHandler();
        // Added just before execute and removed in finally, so finished or failed requests never
        // stay in the list.
        runningRequests.add(postreq);
        try {
            responseStr = client.execute(postreq, handler);
            Log.d(TAG, "Received HTTP 200: " + responseStr);
        } catch (Okapi4xxExceptionWrapper e) {
            //The Okapi4xxException is wrapped into an IOException
            final Okapi4xxException linked_exception = e.getCause();
            Log.w(TAG, "Received HTTP 4xx: " + linked_exception.getMessage());
            // Rethrow the typed exception so callers never see the wrapper.
            throw linked_exception;
        } finally {
            runningRequests.remove(postreq);
            // Each call has its own client, so its connections are closed here.
            client.getConnectionManager().shutdown();
        }

        return responseStr;
    }

    /**
     * Send a request to OKAPI. If OKAPI reports an invalid timestamp, the request
     * is retried once with a corrected timestamp offset.
     */
    public String request(final String service, final List<? extends NameValuePair> parameters, final TokenPair token)
            throws Okapi4xxException, IOException {

        // The timestamp offset can be something other than 0, if we received an invalid_timestamp
        // error before. The corrected offset is kept so that the next requests use it too.
        final int timestamp_offset_for_this_request = this.lastUsedOffset;

        // There is at most one retry. For example, with offset 0 and a reported difference of 300,
        // the retry and all later requests use offset 300.
        try {
            return rawRequest(service, parameters, token, timestamp_offset_for_this_request);
        } catch (InvalidOAuthTimestampException e) {
            Log.w(TAG, "OKAPI reports invalid timestamp. Check your clock.");

            // Calculate the new offset, which will also be used for the next requests.
            int modified_offset = timestamp_offset_for_this_request + e.getDifference();
            // Stored before retrying so later requests start with the corrected offset. Each
            // request adds the difference to the offset it read, so two concurrent failures do not
            // stack their corrections.
            this.lastUsedOffset = modified_offset;
            Log.i(TAG, "Will retry request with timestamp offset " + modified_offset + ".");

            try {
                return rawRequest(service, parameters, token, modified_offset);
            } catch (InvalidOAuthTimestampException e_second) {
                // A second timestamp error is reported as a plain IOException, not as
                // InvalidOAuthTimestampException.
                throw new IOException("Got timestamp error even when using modified offset " + modified_offset + "!");
            }
        }
    }
}
