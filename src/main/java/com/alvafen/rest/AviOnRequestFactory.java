/*
 * Connection factory for the app's REST client. It applies app-wide connect and read timeouts,
 * opens every connection with a TLS context chosen by Android version, and marks each request with
 * a versioned Accept header and a header that describes the device. The device header is built on
 * first use and kept in a field for later requests.
 */
package com.alvafen.rest;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.Assert;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnRequestFactory extends SimpleClientHttpRequestFactory {

    private static String TAG = AviOnRequestFactory.class.getSimpleName();

    @RootContext
    protected Context context;
    public String ANDROID_VERSION = Build.VERSION.RELEASE;
    public String ANDROID_MODEL = Build.MODEL;
    public String ANDROID_ID;
    private String DEVICE_DATA_HEADER;
    public String BRANDING = "; avi-on";

    public AviOnRequestFactory() {
        // These timeouts apply to every connection this factory opens.
        this.setConnectTimeout(AviOnApplication.CONNECT_TIMEOUT);
        this.setReadTimeout(AviOnApplication.READ_TIMEOUT);
    }

    @Override
    protected HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {

        URLConnection urlConnection = proxy != null ? url.openConnection(proxy) : url.openConnection();
        // Spring's Assert throws IllegalArgumentException if the URL opens anything other than an
        // HttpURLConnection.
        Assert.isInstanceOf(HttpURLConnection.class, urlConnection);

        // Use TLSv1.3 on Android 10 and later, TLSv1.2 otherwise
        SSLContext sslContext = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sslContext = SSLContext.getInstance("TLSv1.3");
            } else {
                sslContext = SSLContext.getInstance("TLSv1.2");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The URL must be https, because the connection is cast to HttpsURLConnection to install
        // the socket factory.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
        httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        return httpsURLConnection;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);

        // Asks the server for its v3 vendor JSON media type.
        connection.setRequestProperty("Accept", "application/vnd.avi-on.v3+json");

        // Built once, so ANDROID_ID and the branding are read only for the first request. Format:
        // id; Android/release; model; app version name; then "; avi-on", or "; halo" for halo
        // branding.
        if (DEVICE_DATA_HEADER == null) {
            ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (AviOnApplication.isHaloBranding())
                BRANDING = "; halo";
            DEVICE_DATA_HEADER = ANDROID_ID + "; Android/" + ANDROID_VERSION + "; " + ANDROID_MODEL + "; "
                    + AviOnApplication.getInstance().getVersionName() + BRANDING;
        }
        connection.setRequestProperty("X-Mobile-App-User-Agent", DEVICE_DATA_HEADER);
        AviOnLogger.v(TAG, "X-Mobile-App-User-Agent : " + DEVICE_DATA_HEADER );

    }
}
