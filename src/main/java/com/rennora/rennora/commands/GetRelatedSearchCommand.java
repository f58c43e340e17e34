/*
 * Fetches related search suggestions for a query from an OAuth 1.0 signed GET endpoint under
 * RennoraApplication.getImageSearch(). execute starts a worker thread that builds the request
 * parameters and forms the signature base string with buildBaseString. signOAuthString signs that
 * string with HMAC-SHA1, and the Base64 signature is appended to the URL. The blocking response
 * goes to parseResponse, which extracts each suggestion string and calls onSuccess on that same
 * worker thread. Any exception along the way is printed, and no callback runs.
 */
package com.rennora.rennora.commands;

import android.util.Base64;

import com.rennora.rennora.RennoraApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

public class GetRelatedSearchCommand extends Command {
	
	private static final String OAUTH_YAHOO_CONSUMER_KEY = "YOUR_YAHOO_CONSUMER_KEY";
	private static final String OAUTH_YAHOO_SECRET = "YOUR_YAHOO_SECRET";
	private final String mSearchString;

	public GetRelatedSearchCommand(String searchString) {
		mSearchString = searchString;
	}

	@Override
	public void execute() {

		// A separate thread is needed because DefaultHttpClient blocks until the response has been
		// read.
		new Thread() {
			@Override
			public void run() {

				// Parameters are added already sorted by name, which the OAuth 1.0 base string
				// requires; buildBaseString keeps list order and does not sort, so a new parameter
				// must be inserted in its sorted place.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("count", "10"));
				params.add(new BasicNameValuePair("oauth_consumer_key", OAUTH_YAHOO_CONSUMER_KEY));
				// The nonce is a random long, and the timestamp below is in whole seconds:
				// 12345678 ms becomes 12345.
				params.add(new BasicNameValuePair("oauth_nonce", Long.toString(new Random().nextLong())));
				params.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
				params.add(new BasicNameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis()/1000)));
				params.add(new BasicNameValuePair("oauth_version", "1.0"));
				params.add(new BasicNameValuePair("q", mSearchString));

				try {
					String related = RennoraApplication.getImageSearch() + "ysearch/related";
					// URLEncodedUtils encodes spaces as '+'; replacing them with %20 makes the
					// query that is sent match the encoding signed in buildBaseString.
					URI uri = new URI(related + "?" + URLEncodedUtils.format(params, "UTF-8").replace("+", "%20"));
					String base = buildBaseString("GET", related, params);
					// The key is the consumer secret followed by '&' with no token secret after
					// it, the OAuth 1.0 form for requests signed without a token.
					String signature = signOAuthString(base, OAUTH_YAHOO_SECRET + "&");
					// The signature is appended last and URL-encoded, since Base64 output can
					// contain '+', '/' and '='.
					String url = uri.toString() + "&oauth_signature=" + URLEncoder.encode(signature, "UTF-8");
					HttpGet request = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					String responseString;
					try {
						HttpResponse response = httpClient.execute(request);
						HttpEntity entity = response.getEntity();
						responseString = EntityUtils.toString(entity);
					}
					finally {
						// Shutting down in finally frees the connection whether or not the request
						// or the body read threw; by then the body is already held as a String.
						httpClient.getConnectionManager().shutdown();
					}
					parseResponse(responseString);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (URISyntaxException e) {
					e.printStackTrace();
				}
				catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				catch (InvalidKeyException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the worker thread started by execute, not on the main thread; it does nothing unless
	 * overridden.
	 */
	public void onSuccess(List<String> results) {
		// Subclass and override after creating
	}
	
	/**
	 * NOTE: url should NOT include parameters!
	 * @param method
	 * @param url
	 * @param params
	 */
	private String buildBaseString(String method, String url, List<NameValuePair> params) throws UnsupportedEncodingException {
		// Builds METHOD&encoded-url&encoded-params, where the whole parameter list is a single
		// percent-encoded component.
		StringBuilder baseString = new StringBuilder(method);
		baseString.append('&');
		baseString.append(URLEncoder.encode(url, "UTF-8"));
		baseString.append('&');
		boolean first = true;
		for (NameValuePair param : params) {
			// The '&' and '=' inside the parameter component are written already encoded, as %26
			// and %3D.
			if (!first)
				baseString.append("%26");
			baseString.append(param.getName());
			baseString.append("%3D");
			// Values are encoded twice, first as a parameter value with '+' turned into %20 and
			// then as part of the encoded parameter string: "a b" becomes "a+b", then "a%20b",
			// then "a%2520b". Names are appended unencoded, which works for the plain
			// letter-and-underscore names used here.
			baseString.append(URLEncoder.encode(URLEncoder.encode(param.getValue(), "UTF-8").replace("+", "%20"), "UTF-8"));
			first = false;
		}
		return baseString.toString();
	}
	
	/**
	 * NOTE: assumes all arguments are UTF-8.
	 * @param baseString
	 * @param secretKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public String signOAuthString(String baseString, String secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(), mac.getAlgorithm());
		mac.init(secret);
		// NO_WRAP keeps line breaks out of the Base64 text, so the signature stays a single query
		// value.
		byte[] result = Base64.encode(mac.doFinal(baseString.getBytes()), Base64.NO_WRAP);
		return new String(result);
	}
	
	/**
	 * Walks bossresponse, then related, then results, and collects each element's "suggestion". A
	 * missing field or a wrong type throws JSONException, which is printed and skips onSuccess.
	 */
	private void parseResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("bossresponse");
			jsonObject = jsonObject.getJSONObject("related");
			JSONArray results = jsonObject.getJSONArray("results");
			List<String> resultStrings = new ArrayList<String>(results.length());
			for (int i = 0 ; i < results.length(); i++) {
				resultStrings.add(results.getJSONObject(i).getString("suggestion"));
			}
			onSuccess(resultStrings);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
