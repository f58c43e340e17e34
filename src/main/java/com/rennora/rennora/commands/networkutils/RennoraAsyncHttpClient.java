/*
 * Extends the loopj AsyncHttpClient for the app's requests. The constructor installs a cookie
 * store built on the application context. delete builds a DELETE request that can carry an entity
 * and sends it through sendRequest like every other request. The sendRequest override wraps the
 * response handler in a dynamic proxy when the caller's thread has a looper. After the finish
 * message, the proxy posts a runnable that keeps the handler referenced until the queued callbacks
 * have run.
 */
package com.rennora.rennora.commands.networkutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.rennora.rennora.RennoraApplication;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

/**
 * The app's loopj client: it keeps the session cookie in the persistent store across launches and
 * can send a DELETE with a body.
 */
public class RennoraAsyncHttpClient extends AsyncHttpClient {

    /**
     * The application context keeps the cookie store from being tied to any one activity.
     */
    public RennoraAsyncHttpClient() {
        setCookieStore(new PersistentCookieStore(RennoraApplication.getContext()));
    }

    /**
     * Cancels only the requests that were sent with the application context.
     */
    public void cancelAllRequests(boolean mayInterruptIfRunning) {
        cancelRequests(RennoraApplication.getContext(), mayInterruptIfRunning);
    }

    public RequestHandle delete(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        // An anonymous entity-enclosing request whose method reports DELETE, so a body can go with
        // the delete.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        // The url is used as given. URI.create throws IllegalArgumentException if it is not a
        // valid URI.
        request.setURI(URI.create(url));
        // A null entity sends the DELETE without a body.
        if (entity != null) {
            request.setEntity(entity);
        }
        // Goes through the overridden sendRequest, so a DELETE gets the same handler wrapping as
        // the other methods.
        return sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, null, responseHandler, context);
    }

    /**
     * loopj 1.4.4 hands the callbacks it queues on the caller's looper to the response handler
     * through a weak reference only (its issue 453), so a garbage collection after the request
     * thread ends drops them unrun. A message queued behind them holds the handler until they
     * have run.
     */
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
            String contentType, final ResponseHandlerInterface responseHandler, Context context) {
        // Null on a thread without a looper. In that case, and for a null handler, the handler is
        // passed on unwrapped.
        final Looper looper = Looper.myLooper();
        ResponseHandlerInterface held = responseHandler;
        if (looper != null && responseHandler != null) {
            // The proxy implements only ResponseHandlerInterface and passes each call to the real
            // handler. Its invocation handler holds a strong reference to responseHandler.
            held = (ResponseHandlerInterface) Proxy.newProxyInstance(ResponseHandlerInterface.class.getClassLoader(),
                    new Class<?>[] {ResponseHandlerInterface.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            try {
                                return method.invoke(responseHandler, args);
                            } catch (InvocationTargetException e) {
                                // Rethrows the handler's own exception instead of the reflection
                                // wrapper.
                                throw e.getCause();
                            } finally {
                                // This runs in finally, so it also runs when sendFinishMessage
                                // throws. The looper runs messages in order, so the posted
                                // runnable, which references responseHandler, stays queued behind
                                // the callbacks posted before it. The getRequestURI call only uses
                                // that reference.
                                if (method.getName().equals("sendFinishMessage")) {
                                    new Handler(looper).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            responseHandler.getRequestURI();
                                        }
                                    });
                                }
                            }
                        }
                    });
        }
        // held is the proxy when one was made, otherwise the original handler.
        return super.sendRequest(client, httpContext, uriRequest, contentType, held, context);
    }
}
