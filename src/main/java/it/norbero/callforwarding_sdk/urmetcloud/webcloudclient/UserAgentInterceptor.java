/*
 * Built once with the string fixed in the constructor; intercept only copies the request with the
 * header set.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header of every request to "<app name>/<version name>", for example
 * "MyApp/4.5.1-01", replacing OkHttp's default.
 */
public class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentInterceptor(String appName, String versionName) {
        this.userAgent = appName + "/" + versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces rather than appends, so the request carries a single User-Agent.
        Request request = chain.request()
                .newBuilder()
                .header("User-Agent", userAgent)
                .build();

        return chain.proceed(request);
    }
}
