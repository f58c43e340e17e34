/*
 * Runs an OAuth 1.0 signed image search and turns the JSON answer into ImageSearchResult objects.
 * execute either starts a new thread or runs the query on the caller's thread. The query builds
 * the parameter list, signs it with HMAC-SHA1 over the sorted, percent-encoded parameter string,
 * issues a blocking GET and parses the body. onSuccess runs on whichever thread ran the query.
 * Every error is only printed, so no callback fires on failure.
 */
package com.rennora.rennora.commands;

import android.util.Base64;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.model.ImageSearchResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchCommand extends Command {


    private static final String OAUTH_YAHOO_CONSUMER_KEY =
            "YOUR_CONSUMER_KEY";
    private static final String OAUTH_YAHOO_SECRET =
            "YOUR_CONSUMER_SECRET";
    /**
     * Results requested per call, sent as count; the start index selects the page offset.
     */
    public static final int RESULT_SIZE = 32;

    private final String mSearchString;
    private final String mStartNumber;
    /**
     * When false, execute blocks its caller for the whole network round trip, which Android
     * forbids on the main thread.
     */
    private final boolean mRunInBackgroundthread;

    public ImageSearchCommand(String searchString, int startIndex, boolean runInBackgroundthread) {
        mSearchString = searchString;
        mStartNumber = String.valueOf(startIndex);
        mRunInBackgroundthread = runInBackgroundthread;
    }

    @Override
    public void execute() {

        if (mRunInBackgroundthread) {
            new Thread() {
                @Override
                public void run() {
                    backgroundQuery();
                }
            }.start();
        } else {
            backgroundQuery();
        }
    }

    private void backgroundQuery() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("dimensions", "medium"));
        params.add(new BasicNameValuePair("oauth_consumer_key", OAUTH_YAHOO_CONSUMER_KEY));
        // A random nonce and a timestamp in seconds make each signed request distinct, as OAuth
        // 1.0 requires.
        params.add(new BasicNameValuePair("oauth_nonce", Long.toString(new Random().nextLong())));
        params.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
        params.add(new BasicNameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        params.add(new BasicNameValuePair("oauth_version", "1.0"));
        params.add(new BasicNameValuePair("q", mSearchString));
        params.add(new BasicNameValuePair("queryfilter", "-adult"));
        params.add(new BasicNameValuePair("start", mStartNumber));
        params.add(new BasicNameValuePair("count", String.valueOf(RESULT_SIZE)));

        try
        {
            String url = RennoraApplication.getImageSearch() + "ysearch/images";
            // URLEncodedUtils writes spaces as '+'; replacing them with %20 matches the
            // percent-encoding used when the signature base string is built.
            URI uri = new URI(url + "?" + URLEncodedUtils.format(params, "UTF-8").replace("+", "%20"));

            // Built after the URI because buildBaseString sorts params in place: the URI keeps
            // insertion order while the signature uses name order.
            String signatureString = buildBaseString("GET", url, params);

            // The signing key is the consumer secret followed by '&' with nothing after it, the
            // OAuth 1.0 form when there is no token secret.
            String signature = signOAuthString(signatureString, OAUTH_YAHOO_SECRET + "&");

            // The signature is added outside the signed parameter set and URL-encoded, since
            // Base64 output can contain '+', '/' and '='.
            String uriString = uri.toString() + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");

            HttpGet httpGet = new HttpGet(uriString);
            HttpClient httpClient = new DefaultHttpClient();

            final String responseString;
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                responseString = EntityUtils.toString(httpEntity);
            }
            finally {
                // Runs even when execute or reading throws; the client is created per query, so
                // nothing is reused afterwards.
                httpClient.getConnectionManager().shutdown();
            }

            // Parsing works on the fully read string, after the connection has been shut down.
            parseResponse(responseString);
        }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        catch (ClientProtocolException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace();  }
        catch (URISyntaxException e) { e.printStackTrace();  }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
        catch (InvalidKeyException e) { e.printStackTrace(); }
    }

    /**
     * Called when an image search of yahoo is successful.
     *
     * @param results The array of results from the image search.
     */
    public void onSuccess(ArrayList<ImageSearchResult> results) {

    }

    /**
     * Builds the OAuth base string: method, '&', encoded URL, '&', then the name-sorted pairs
     * joined as name=value with '=' and '&' already written as %3D and %26. For q=red car the pair
     * adds q%3Dred%2520car: the value first becomes red%20car, then encoding it again turns '%'
     * into %25. Names are appended unencoded, which suits the fixed names used here.
     */
    private String buildBaseString(String method, String rUrl, List<NameValuePair> oauth)
            throws UnsupportedEncodingException
    {
        StringBuilder baseString = new StringBuilder(method);
        baseString.append('&');
        baseString.append(URLEncoder.encode(rUrl, "UTF-8"));
        baseString.append('&');

        boolean first = true;

        // Sorts the caller's list in place rather than a copy.
        Collections.sort(oauth, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        for (NameValuePair pair : oauth) {
            if (!first)
                baseString.append("%26");
            baseString.append(pair.getName());
            baseString.append("%3D");
            baseString.append(URLEncoder.encode(URLEncoder.encode(pair.getValue(), "UTF-8").replace("+", "%20"), "UTF-8"));
            first = false;
        }

        return baseString.toString();
    }

    /**
     * Computes HMAC-SHA1 of the base string under the key and returns it Base64-encoded with no
     * line breaks. Both strings are converted with the platform default charset, which is UTF-8 on
     * Android.
     */
    public String signOAuthString(String baseString, String key)
            throws java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException {

        javax.crypto.Mac mac;
        javax.crypto.spec.SecretKeySpec SS;

        mac = javax.crypto.Mac.getInstance("HmacSHA1");
        SS = new javax.crypto.spec.SecretKeySpec(key.getBytes(), mac.getAlgorithm());
        mac.init(SS);
        byte[] md = mac.doFinal(baseString.getBytes());
        md = Base64.encode(md, Base64.NO_WRAP);
        return new String(md);
    }

    /**
     * Walks bossresponse, images, results and builds one result per entry from thumbnailurl and
     * url. A missing key or non-JSON body throws JSONException, which is printed without calling
     * onSuccess. An empty results array still calls onSuccess with an empty list.
     */
    private void parseResponse(String responseString) {
        try {
            JSONObject mainJsonobject = new JSONObject(responseString);
            JSONObject bossResponse = mainJsonobject.getJSONObject("bossresponse");
            JSONObject images = bossResponse.getJSONObject("images");

            JSONArray resultsArray = images.getJSONArray("results");

            ArrayList<ImageSearchResult> results = new ArrayList<ImageSearchResult>(resultsArray.length());

            for (int i=0; i < resultsArray.length(); i++) {
                JSONObject result = resultsArray.getJSONObject(i);
                results.add(new ImageSearchResult(result.getString("thumbnailurl"), result.getString("url")));
            }

            onSuccess(results);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
