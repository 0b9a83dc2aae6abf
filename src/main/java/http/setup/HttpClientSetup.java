/*
 * Every OkHttp client passed through configure gets one interceptor that adds a User-Agent header
 * to requests that lack one. The header names the package, its version name, the Android release
 * and the device model. It is built on first use and then cached in a static field that all
 * clients share.
 */
package http.setup;

import android.os.Build;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The setup every HTTP client of the app gets: its requests name the app, its version and the
 * device model in the User-Agent header ("de.oblelia.epaper/1.0 (Android 15; Pixel)").
 */
public class HttpClientSetup {

    /**
     * Null until the first request needs it, then kept for the life of the process; read and
     * written only under the class lock.
     */
    private static String userAgent;

    public static void configure(OkHttpClient.Builder builder) {
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // A User-Agent the caller already set is kept; only requests without one get the
                // shared value.
                if (request.header("User-Agent") == null) {
                    request = request.newBuilder().header("User-Agent", getUserAgent()).build();
                }
                return chain.proceed(request);
            }
        });
    }

    /**
     * Synchronized, so that first requests arriving together on several client threads build the
     * value once and all read the same string.
     */
    private static synchronized String getUserAgent() {
        if (userAgent == null) {
            App app = App.get();
            // A model name such as "Pixel é" becomes "Pixel ?" in the replace below.
            String agent = app.getPackageName() + "/" + AppSettings.getAppVersionName(app)
                    + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
            // Header values must be printable ASCII.
            userAgent = agent.replaceAll("[^\\x20-\\x7e]", "?");
        }
        return userAgent;
    }
}
