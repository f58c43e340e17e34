/*
 * Part of the stand-in for the Rennora REST backend (see BackendServer): one HTTP exchange, with
 * its path segments, query, body parsed as JSON whatever the Content-Type says, session cookie,
 * and the helpers that send the answer.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Request {
    final HttpExchange mExchange;
    final String mMethod;
    final String mPath;
    final String[] mSegments;
    final Map<String, String> mQuery = new HashMap<String, String>();
    final byte[] mBody;
    /** The id of the account whose session cookie came with the request, or null. */
    String mViewer;
    private final List<String> mArgs = new ArrayList<String>();
    private JSONObject mJson;
    private boolean mSent;

    Request(HttpExchange exchange) throws IOException {
        mExchange = exchange;
        mMethod = exchange.getRequestMethod().toUpperCase();
        // The app writes one path with a leading slash, which gives "//v2/...".
        URI uri = exchange.getRequestURI();
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            // "//v2/x" parses as authority "v2" and path "/x".
            rawPath = "/" + uri.getRawAuthority() + rawPath;
        }
        mPath = rawPath.replaceAll("/+", "/").replaceAll("^/|/$", "");
        String[] raw = mPath.isEmpty() ? new String[0] : mPath.split("/");
        mSegments = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            mSegments[i] = decode(raw[i]);
        }
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    mQuery.put(decode(pair), "");
                } else {
                    mQuery.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        mBody = readAll(exchange.getRequestBody());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // Some queries are built by hand and not encoded; keep those as they came.
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Matches method and path; "*" in the pattern matches one segment, read back with arg(). */
    boolean is(String method, String pattern) {
        if (!mMethod.equals(method)) {
            return false;
        }
        String[] parts = pattern.split("/");
        if (parts.length != mSegments.length) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            if ("*".equals(parts[i])) {
                args.add(mSegments[i]);
            } else if (!parts[i].equals(mSegments[i])) {
                return false;
            }
        }
        mArgs.clear();
        mArgs.addAll(args);
        return true;
    }

    String arg(int i) {
        return mArgs.get(i);
    }

    String query(String name) {
        String value = mQuery.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    int queryInt(String name, int fallback) {
        try {
            return Integer.parseInt(mQuery.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The body as a JSON object; an empty or non-object body gives an empty object. */
    JSONObject json() {
        if (mJson == null) {
            try {
                Object value = new JSONTokener(new String(mBody, "UTF-8")).nextValue();
                mJson = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            } catch (Exception e) {
                mJson = new JSONObject();
            }
        }
        return mJson;
    }

    String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    String cookie(String name) {
        List<String> headers = mExchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                        return part.substring(eq + 1).trim();
                    }
                }
            }
        }
        return null;
    }

    void addHeader(String name, String value) {
        mExchange.getResponseHeaders().add(name, value);
    }

    /** Sends 401 and returns false when no session came with the request. */
    boolean needViewer() throws IOException {
        if (mViewer == null) {
            error(401, "NOT_AUTHENTICATED", "You need to log in first.");
            return false;
        }
        return true;
    }

    void send(int status, Object json) throws IOException {
        String text = json instanceof JSONObject || json instanceof JSONArray ? json.toString() : String.valueOf(json);
        sendBytes(status, "application/json; charset=utf-8", text.getBytes("UTF-8"));
    }

    void ok(Object json) throws IOException {
        send(200, json);
    }

    void error(int status, String code, String message) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("errorCode", code);
            body.put("message", message);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(status, body);
    }

    void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        if (mSent) {
            return;
        }
        mSent = true;
        mExchange.getResponseHeaders().set("Content-Type", contentType);
        mExchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = mExchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    boolean isSent() {
        return mSent;
    }
}
