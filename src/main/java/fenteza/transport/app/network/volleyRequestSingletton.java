/*
 * Builds the Volley request queue once, with a HurlStack whose UrlRewriter runs on every request,
 * and passes requests to it through addToRequestQueue.
 */
package fenteza.transport.app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;

/**
 * Holds the app's one Volley RequestQueue. When the system property "api.url" is set (e.g.
 * http://127.0.0.1:8080), it takes the place of each request's scheme and host, so that runs and
 * tests reach a server on this machine; unset, URLs go out unchanged.
 */
public class volleyRequestSingletton {
    private static volleyRequestSingletton mInstance;
    private RequestQueue mRequestQueue;

    private volleyRequestSingletton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                // The property is read on every request rather than once, so setting or clearing
                // it affects the next request without building a new queue.
                String base = System.getProperty("api.url");
                if (base == null || base.isEmpty()) {
                    return url;
                }
                // The pattern stops at the first / or ?, so only the scheme, host and port are
                // swapped, and the path and query such as /el/api/NAME/?a=1 stay. quoteReplacement
                // keeps any $ or backslash in base literal.
                return url.replaceFirst("^[a-zA-Z]+://[^/?]+", Matcher.quoteReplacement(base));
            }
        }));
    }

    public static synchronized volleyRequestSingletton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new volleyRequestSingletton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Volley runs the request on its own threads and delivers the listener callbacks on the
        // main thread.
        mRequestQueue.add(req);
    }
}
