/*
 * Stand-in della piattaforma (host Robolectric): Robolectric non ha un ServiceWorkerController,
 * che il Bridge di Capacitor chiede all'avvio. Questo tiene solo il client registrato.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation
    public static ServiceWorkerController getInstance() { return INSTANCE; }
}
