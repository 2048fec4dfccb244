/*
 * Tests ScansionaFragmentNsD when NsdManager reports failures, using a shadow that replaces the
 * start and stop of service discovery. The shadow keeps a static set of listeners whose search is
 * running. It posts every failure callback to the main looper, so each test clicks or dismisses
 * and then idles the looper to deliver the callback. mostra marks Wi-Fi as connected before
 * showing the dialog. Each test sets avvioFallisce at its start, because the flag is static.
 */
package it.dalnevia.burracoconamici.network.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import it.dalnevia.burracoconamici.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.util.HashSet;
import java.util.Set;

/** Il dialog di ricerca NSD quando l'avvio o l'arresto della ricerca falliscono. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScansionaFragmentNsDTest.RicercaCheFallisce.class)
public class ScansionaFragmentNsDTest {

    /** NsdManager come sul telefono quando una ricerca fallisce: all'avviso il listener e' gia' tolto. */
    @Implements(NsdManager.class)
    public static class RicercaCheFallisce extends ShadowNsdManager {
        /**
         * Static and set by each test before the click; when true, every start reports
         * FAILURE_INTERNAL_ERROR instead of running.
         */
        static boolean avvioFallisce;
        /**
         * Listeners with a started, not yet stopped search; static, so it is shared by every
         * shadow instance.
         */
        static final Set<NsdManager.DiscoveryListener> attive = new HashSet<>();
        /**
         * Callbacks are posted here rather than called inline, so they arrive only when the test
         * idles the main looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        @Implementation
        protected void discoverServices(String tipo, int protocollo, NsdManager.DiscoveryListener l) {
            // A failed start never enters attive, so a later stop for that listener throws.
            if (avvioFallisce) main.post(() -> l.onStartDiscoveryFailed(tipo, NsdManager.FAILURE_INTERNAL_ERROR));
            else attive.add(l);
        }

        @Implementation
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener l) {
            // The listener is removed before the failure is posted, so it is already unregistered
            // when onStopDiscoveryFailed reaches it.
            if (!attive.remove(l)) throw new IllegalArgumentException("listener not registered");
            main.post(() -> l.onStopDiscoveryFailed("_http._tcp.", NsdManager.FAILURE_INTERNAL_ERROR));
        }
    }

    @Test
    public void unAvvioFallitoNascondeLaBarra() {
        RicercaCheFallisce.avvioFallisce = true;
        ScansionaFragmentNsD scansione = mostra();
        View barra = scansione.getView().findViewById(R.id.BtDiscoverBar);
        scansione.getView().findViewById(R.id.BtDiscoverScanButton).performClick();
        // Just after the click the failure is still queued, so the bar shows; idling delivers it
        // and the bar is hidden.
        assertEquals(View.VISIBLE, barra.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, barra.getVisibility());
        // Dismissing and idling runs the closing path after a failed start; an exception from the
        // shadow's stop would surface here and fail the test.
        scansione.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unArrestoFallitoAllaChiusuraNonRompeNulla() {
        RicercaCheFallisce.avvioFallisce = false;
        ScansionaFragmentNsD scansione = mostra();
        // The search starts normally, then the dismiss stops it; the shadow removes the listener
        // and queues a stop failure, which the idle delivers.
        scansione.getView().findViewById(R.id.BtDiscoverScanButton).performClick();
        scansione.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scansione.isAdded());
    }

    private static ScansionaFragmentNsD mostra() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ConnectivityManager shadow reports a connected Wi-Fi network before the dialog is
        // built, so that is the state it sees when it opens.
        shadowOf((ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ScansionaFragmentNsD scansione = new ScansionaFragmentNsD();
        scansione.show(activity.getFragmentManager(), "Scansione dispositivo Wifi");
        shadowOf(Looper.getMainLooper()).idle();
        return scansione;
    }
}
