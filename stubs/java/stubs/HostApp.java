/*
 * Stand-in della piattaforma (host Robolectric): l'Application con cui Robolectric avvia l'app.
 * Fa solo la parte del sistema che Robolectric non ha e che il Bridge di Capacitor legge:
 * un pacchetto WebView installato, con la sua versione.
 */
package stubs;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
