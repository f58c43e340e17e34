/*
 * Answers the X-FACEBOOK-PLATFORM SASL exchange for a Smack XMPP login. authenticate stores the
 * key and token and sends an auth element naming the mechanism with no payload. When the challenge
 * arrives, challengeReceived decodes it from Base64 and parses it as URL-encoded key=value pairs.
 * It replies with a Base64 form string that echoes the method and nonce and adds the token, key, a
 * call id and a version. authenticate must run first, since the reply reads the fields it stores.
 */
package com.rennora.rennora.model;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Facebook chat's X-FACEBOOK-PLATFORM SASL mechanism. FacebookManager logs in with the app id as
 * the user name and the session's access token as the password; the server's challenge is
 * answered with those and the challenge's method and nonce.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

    public static final String NAME = "X-FACEBOOK-PLATFORM";

    private String mApiKey;
    private String mAccessToken;

    public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
        mApiKey = apiKey;
        mAccessToken = accessToken;
        hostname = host;

        // The mechanism starts with an empty auth element; the server answers with the challenge.
        getSASLAuthentication().send(new AuthMechanism(getName(), null));
    }

    @Override
    public void challengeReceived(String challenge) throws IOException {
        // A null challenge gets an empty reply, which is still sent Base64-encoded.
        String response = "";

        if (challenge != null) {
            Map<String, String> params = parseParams(new String(Base64.decode(challenge), "UTF-8"));
            // A missing method or nonce becomes an empty value through encode. call_id is the
            // current wall-clock time in milliseconds.
            response = "method=" + encode(params.get("method"))
                    + "&nonce=" + encode(params.get("nonce"))
                    + "&access_token=" + encode(mAccessToken)
                    + "&api_key=" + encode(mApiKey)
                    + "&call_id=" + System.currentTimeMillis()
                    + "&v=1.0";
        }

        // DONT_BREAK_LINES keeps the Base64 text on one line inside the response element.
        String encoded = Base64.encodeBytes(response.getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
        getSASLAuthentication().send(new Response(encoded));
    }

    private static Map<String, String> parseParams(String text) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int split = pair.indexOf('=');
            // split > 0 drops pairs with no '=' or an empty key. For example, 'x' and '=y' are
            // skipped while 'method=a' maps method to a. A repeated key keeps its last value.
            if (split > 0) {
                params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
