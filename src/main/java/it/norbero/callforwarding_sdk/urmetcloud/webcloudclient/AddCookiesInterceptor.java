/*
 * An OkHttp interceptor that reads the preference on every request, so a cookie stored by
 * ReceivedCookiesInterceptor is sent from the next request on.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session cookies kept under PREF_COOKIES in the default shared preferences as one
 * Cookie header ("name=value; name2=value2"). Nothing is added while the entry is absent, which
 * is the case after WebCloudClient clears it before a login and after a logout.
 */
public class AddCookiesInterceptor implements Interceptor {
    private Context mContext;

    public AddCookiesInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();

        // The empty default means a missing entry gives an empty set, never null.
        Set<String> cookies = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getStringSet(WebCloudClient.PREF_COOKIES, new HashSet<String>());

        if (!cookies.isEmpty()) {
            // header replaces any Cookie header the request already had; the joined order follows
            // the set's iteration order.
            builder.header("Cookie", TextUtils.join("; ", cookies));
        }

        return chain.proceed(builder.build());
    }
}
