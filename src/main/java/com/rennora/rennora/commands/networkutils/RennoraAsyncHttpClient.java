package com.rennora.rennora.commands.networkutils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.rennora.rennora.RennoraApplication;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import java.net.URI;

/**
 * The app's loopj client: it keeps the session cookie in the persistent store across launches and
 * can send a DELETE with a body.
 */
public class RennoraAsyncHttpClient extends AsyncHttpClient {

    public RennoraAsyncHttpClient() {
        setCookieStore(new PersistentCookieStore(RennoraApplication.getContext()));
    }

    public void cancelAllRequests(boolean mayInterruptIfRunning) {
        cancelRequests(RennoraApplication.getContext(), mayInterruptIfRunning);
    }

    public RequestHandle delete(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        request.setURI(URI.create(url));
        if (entity != null) {
            request.setEntity(entity);
        }
        return sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, null, responseHandler, context);
    }
}
