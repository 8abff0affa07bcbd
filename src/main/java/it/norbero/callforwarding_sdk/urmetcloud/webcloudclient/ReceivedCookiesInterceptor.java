/*
 * The request runs first and the cookie store is updated afterwards, so the response reaches the
 * caller unchanged.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Keeps the cookies a response sets, so that AddCookiesInterceptor sends them back on later
 * requests. Each Set-Cookie header is stored as its "name=value" part under PREF_COOKIES in the
 * default shared preferences; a cookie with the same name as a stored one replaces it. Responses
 * without Set-Cookie leave the stored entry unchanged.
 */
public class ReceivedCookiesInterceptor implements Interceptor {
    private Context mContext;

    public ReceivedCookiesInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        List<String> setCookieHeaders = response.headers("Set-Cookie");

        // Preferences are opened only when there is something to store.
        if (!setCookieHeaders.isEmpty()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

            // The set returned by getStringSet must not be modified, so a copy is edited.
            Set<String> cookies = new HashSet<>(pref.getStringSet(WebCloudClient.PREF_COOKIES, new HashSet<String>()));

            for (String header : setCookieHeaders) {
                // Attributes such as Path or HttpOnly follow the first ';' and are not sent back.
                String cookie = header.split(";", 2)[0].trim();
                // A cookie without '=' is compared by its whole text.
                String name = cookie.split("=", 2)[0];

                Iterator<String> iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    // Example: stored {"sid=old", "lang=it"} and header "sid=new; Path=/" give
                    // cookie "sid=new", drop "sid=old", and leave {"sid=new", "lang=it"}.
                    if (iterator.next().split("=", 2)[0].equals(name)) {
                        iterator.remove();
                    }
                }

                // Adding after the removal keeps at most one entry per name.
                cookies.add(cookie);
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putStringSet(WebCloudClient.PREF_COOKIES, cookies);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next request already sees the new set.
            editor.apply();
        }

        return response;
    }
}
