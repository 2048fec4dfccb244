/*
 * Tests ScansionaFragmentWiFi under the WifiDirectFinto shadow. The shadow's static ascoltoTxt
 * listener lets the test inject DNS-SD TXT records directly, and its ricercaAttiva flag shows
 * whether a search is running. The test class registers on the default EventBus to capture the
 * ConnectDeviceEvent posted when a peer is chosen, and it unregisters after every test. mostra
 * assigns the seat before show and idles the looper so the view exists.
 */
package it.dalnevia.burracoconamici.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import events.ConnectDeviceEvent;
import it.dalnevia.burracoconamici.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import wifi.p2p.WifiP2pServerTest.WifiDirectFinto;

/** Il dialog di ricerca Wi-Fi Direct: record TXT letti, peer compatibili e no, Wi-Fi spento. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectFinto.class)
public class ScansionaFragmentWiFiTest {

    /**
     * The last event received from the bus; it stays null while no peer has been chosen.
     */
    private ConnectDeviceEvent scelto;

    @Subscribe
    public void scelto(ConnectDeviceEvent evento) {
        scelto = evento;
    }

    /**
     * Runs after every test so the default bus does not keep this instance between tests.
     */
    @After
    public void chiudi() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void elencaIPeerConLaPortaDelSeggioEPassaQuelloScelto() {
        EventBus.getDefault().register(this);
        // With seat "Sinistra" the port expected for a peer is the one in its BCA_Sinistra entry,
        // e.g. 5000 for tavolo.
        View dialog = mostra("Sinistra");
        dialog.findViewById(R.id.BtDiscoverScanButton).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.BtDiscoverBar).getVisibility());

        WifiP2pDevice tavolo = peer("Tavolo", "02:00:00:00:00:01");
        WifiP2pDevice vecchio = peer("Vecchio", "02:00:00:00:00:02");
        // tavolo's record arrives twice but yields one row. vecchio's version-22 record yields a
        // mismatch row. The later record under another service name and the record carrying only a
        // version leave both rows unchanged.
        WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("BCA._presence._tcp.local.", record("23", "5000"), tavolo);
        WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("BCA._presence._tcp.local.", record("23", "5000"), tavolo);
        WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("BCA._presence._tcp.local.", record("22", "6000"), vecchio);
        WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("altro._presence._tcp.local.", Map.of("x", "1"), vecchio);
        WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("BCA._presence._tcp.local.", Map.of("BCA_Versione", "23"), vecchio);
        ListView lista = dialog.findViewById(R.id.BtDiscoverListaDevice);
        assertEquals(2, lista.getAdapter().getCount());
        // A compatible peer's row text is its address, "@" and the seat's port; an incompatible
        // peer gets its address followed by the update message.
        assertEquals("02:00:00:00:00:01@5000", riga(lista, 0));
        assertEquals("02:00:00:00:00:02Versioni diverse, aggiornare", riga(lista, 1));

        // Choosing the incompatible row posts no event and leaves the dialog open.
        lista.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scelto);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Choosing tavolo posts its device with port 5000 and leaves the shadow with no active
        // search.
        lista.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tavolo, scelto.device);
        assertEquals(5000, scelto.port);
        assertFalse(WifiDirectFinto.ricercaAttiva);
    }

    @Test
    public void diceSeIlWifiESpento() {
        ((WifiManager) Robolectric.buildActivity(Activity.class).get().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        View dialog = mostra("Destra");
        assertEquals("Wifi  NON abilitata", ((TextView) dialog.findViewById(R.id.BtDiscoverTestoIniziale)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.BtDiscoverScanButton).getVisibility());
    }

    /**
     * The seat is assigned before show, and the same tag-less fragment instance is returned
     * through its view after idle.
     */
    private static View mostra(String seggio) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScansionaFragmentWiFi scansione = new ScansionaFragmentWiFi();
        scansione.position = seggio;
        scansione.show(activity.getFragmentManager(), "Scansione disositivo WifiP2P");
        shadowOf(Looper.getMainLooper()).idle();
        return scansione.getView();
    }

    /**
     * Version plus the left seat's port; the other seat ports are "0".
     */
    private static Map<String, String> record(String versione, String sinistra) {
        return Map.of("BCA_Versione", versione, "BCA_Sinistra", sinistra, "BCA_Destra", "0", "BCA_Compagno", "0");
    }

    private static WifiP2pDevice peer(String nome, String indirizzo) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = nome;
        device.deviceAddress = indirizzo;
        return device;
    }

    /**
     * The row text checked by the test is stored under "Indirizzo".
     */
    @SuppressWarnings("unchecked")
    private static String riga(ListView lista, int i) {
        return ((Map<String, String>) lista.getAdapter().getItem(i)).get("Indirizzo");
    }
}
