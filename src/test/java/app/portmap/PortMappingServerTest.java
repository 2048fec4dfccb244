/*
 * Drives PortMappingServer, the internet-server mode of TorneoActivity, against a local UPnP
 * Router under Robolectric. Before each test the Wi-Fi, connectivity and DHCP shadows and the
 * addresses in the VG singleton are set to a working network. A test starts the server either
 * through the activity's buttons or directly, with a Handler that collects its text messages. It
 * then polls with attendi, which idles the main looper between sleeps, until the router's
 * mappature table or the activity's views reach the expected state. The tests check which TCP
 * ports are mapped for two and four players, that connecting clients are accepted, that mappings
 * are removed on stop and on failure, and the error text for each failing precondition.
 */
package app.portmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.VG;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import upnp.router.Router;

/**
 * Server Internet: il router di casa e' upnp.router.Router (stand-in su 127.0.0.1); Wi-Fi, DHCP e
 * indirizzi del VG puntano a 127.0.0.1, l'indirizzo pubblico e' solo confrontato.
 */
@RunWith(RobolectricTestRunner.class)
public class PortMappingServerTest {

    /**
     * The router and VG.publicAddress share this address in the passing tests; the double-router
     * case gives the router a different one.
     */
    private static final String PUBBLICO = "203.0.113.7";

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager rete = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final DhcpInfo dhcp = new DhcpInfo();
    /**
     * Text collected by the Handlers in avvia and in the restart test; they run on the main
     * looper, which attendi idles.
     */
    private final List<String> messaggi = new ArrayList<>();
    private Router router;
    private PortMappingServer server;
    private ActivityController<TorneoActivity> tavolo;

    @Before
    public void reteDiCasa() throws Exception {
        wifi.setWifiEnabled(true);
        wifiConnesso(true);
        indirizzoWifi("127.0.0.1");
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        VG.getInstance().localAddress = (Inet4Address) InetAddress.getByName("127.0.0.1");
        // With both addresses set, start-up can proceed; setting either one to null makes it fail
        // with the public-address message.
        VG.getInstance().publicAddress = (Inet4Address) InetAddress.getByName(PUBBLICO);
    }

    @After
    public void chiudi() {
        // Each field stays null in tests that never create it, so each close is guarded.
        if (server != null) server.close();
        if (router != null) router.close();
        if (tavolo != null) tavolo.pause().stop().destroy();
    }

    @Test
    public void ilServerInternetMappaLePorteEAccettaIGiocatori() throws Exception {
        router = new Router(PUBBLICO);
        VG.getInstance().internetServerOn = true;
        Intent intent = new Intent(context, TorneoActivity.class).putExtra("TipoTorneo", 1);
        tavolo = Robolectric.buildActivity(TorneoActivity.class, intent).setup();
        TorneoActivity activity = tavolo.get();
        activity.findViewById(R.id.radio_connessioneServer_Internet).performClick();
        TextView info = activity.findViewById(R.id.textInfo);

        // due giocatori: una porta, l'invito solo a sinistra
        activity.findViewById(R.id.radio_dueGiocatoriServer).performClick();
        activity.findViewById(R.id.buttonStartServer).performClick();
        // The left invite button becoming visible is the sign that start-up has finished; only
        // after that are the mappings and the info text checked.
        attendi(() -> activity.findViewById(R.id.buttonInvitoSx).getVisibility() == View.VISIBLE);
        assertTrue(info.getText().toString().contains("Server internet pronto su http://127.0.0.1:"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonInvitoDx).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonInvitoCo).getVisibility());
        // A TreeSet sorts the keys, so the comparison does not depend on the map's iteration
        // order.
        assertEquals("[TCP 53126]", new TreeSet<>(router.mappature.keySet()).toString());
        // A mapping value is the internal address, the port and a seat label; with two players the
        // single port is labelled BCA_OVEST, the seat that position 2 joins.
        assertEquals("127.0.0.1 53126 BCA_OVEST", router.mappature.get("TCP 53126"));
        giocatoreSiConnette(2, 53126, "Luigi");
        attendi(() -> info.getText().toString().contains("Arrivata connessione da Ovest (Luigi)"));
        assertTrue(activity.findViewById(R.id.buttonMischiaLeCarteServer).isEnabled());
        activity.findViewById(R.id.buttonStopServer).performClick();
        // Stopping must remove every mapping; waiting until the table is empty also means the next
        // start does not meet old entries.
        attendi(() -> router.mappature.isEmpty());

        // quattro giocatori: tre porte consecutive, tre inviti
        activity.findViewById(R.id.radio_quattroGiocatoriServer).performClick();
        activity.findViewById(R.id.buttonStartServer).performClick();
        attendi(() -> activity.findViewById(R.id.buttonInvitoCo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonInvitoDx).getVisibility());
        // With four players the ports run consecutively from 53126, and 53128 carries the BCA_NORD
        // label that position 0 connects to.
        assertEquals("[TCP 53126, TCP 53127, TCP 53128]", new TreeSet<>(router.mappature.keySet()).toString());
        assertEquals("127.0.0.1 53128 BCA_NORD", router.mappature.get("TCP 53128"));
        giocatoreSiConnette(0, 53128, "Anna");
        attendi(() -> info.getText().toString().contains("Arrivata connessione da Nord (Anna)"));
        activity.findViewById(R.id.buttonStopServer).performClick();
        attendi(() -> router.mappature.isEmpty());
    }

    @Test
    public void senzaWifiGiustoOIndirizzoPubblicoIlServerNonParte() throws Exception {
        // Each block breaks one precondition, reads the first error, then restores the
        // precondition so the next block can reach a later check.
        wifi.setWifiEnabled(false);
        assertEquals("Wifi disattivato", avvia(2));
        wifi.setWifiEnabled(true);

        wifiConnesso(false);
        assertEquals("Wifi NON è connesso", avvia(2));
        wifiConnesso(true);

        indirizzoWifi("127.0.0.2");
        // The Wi-Fi address no longer matches VG.localAddress, and the message shows both
        // addresses.
        assertEquals("Cambio connessione, provare a riavviare applicazione\nPrima: 127.0.0.1\nAdesso: 127.0.0.2", avvia(2));
        indirizzoWifi("127.0.0.1");

        dhcp.gateway = 0;
        assertEquals("Gateway non valido", avvia(2));
        dhcp.gateway = 0x0100007f;

        VG.getInstance().localAddress = null;
        // startsWith is used because the message goes on after this prefix.
        assertTrue(avvia(2).startsWith("Non sono riuscito a recuperare il mio indirizzo internet pubblico"));
        VG.getInstance().localAddress = (Inet4Address) InetAddress.getByName("127.0.0.1");

        VG.getInstance().publicAddress = null;
        assertTrue(avvia(2).startsWith("Non sono riuscito a recuperare il mio indirizzo internet pubblico"));
    }

    @Test
    public void unSecondoAvvioAQuattroRiparteDallaPrimaPorta() throws Exception {
        router = new Router(PUBBLICO);
        // This Handler keeps every message, not only errors, so the count follows each start-up.
        server = new PortMappingServer(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messaggi.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        }, 4);
        server.startListening();
        attendi(() -> messaggi.size() == 1);
        server.close();
        attendi(() -> router.mappature.isEmpty());
        // The same server object, once closed and started again, must map from 53126 again.
        server.startListening();
        attendi(() -> messaggi.size() == 2);
        assertTrue(messaggi.get(1).startsWith("Server internet pronto su "));
        assertEquals("[TCP 53126, TCP 53127, TCP 53128]", new TreeSet<>(router.mappature.keySet()).toString());
    }

    @Test
    public void ilRouterSbagliatoFermaIlServerESmappa() throws Exception {
        // UPnP spento: nessuna risposta alla ricerca
        assertEquals("Errore creazione server Nessun gatewy Upnp trovato. Controllare la funzione sul router !!!", avvia(2));

        // doppio router: l'indirizzo esterno non e' quello pubblico
        router = new Router("198.51.100.9");
        assertEquals("Errore creazione server IP pubblici diversi, sei dietro a un doppio router ?", avvia(4));
        // A failed external-address check leaves no mapping behind.
        assertTrue(router.mappature.isEmpty());
        router.close();

        // porta NORD gia' data a un altro: le due mappate prima vengono tolte
        router = new Router(PUBBLICO);
        // An entry for another host already occupies the port that four-player start-up maps last.
        router.mappature.put("TCP 53128", "192.168.1.50 53128 altro");
        assertEquals("Errore creazione server Porta NORD già mappata su altro indirizzo.", avvia(4));
        assertEquals("[TCP 53128]", router.mappature.keySet().toString());
    }

    /** Avvia un server e restituisce il primo messaggio d'errore che manda. */
    private String avvia(int giocatori) {
        // Cleared so that index 0 is this start's first error and not one left over from an
        // earlier call.
        messaggi.clear();
        server = new PortMappingServer(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only messages with arg2 == 1 are kept; arg1 is the length of the text bytes in
                // msg.obj.
                if (msg.arg2 == 1) messaggi.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        }, giocatori);
        server.startListening();
        attendi(() -> !messaggi.isEmpty());
        return messaggi.get(0);
    }

    private void giocatoreSiConnette(int posizione, int porta, String nome) {
        List<Integer> esiti = new ArrayList<>();
        TcpClient client = new TcpClient(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // TcpClient reports with what == 1, and arg2 holds the outcome; exactly one
                // report, with outcome 1, is expected.
                if (msg.what == 1) esiti.add(msg.arg2);
            }
        }, posizione, nome, "127.0.0.1", porta);
        client.connect();
        attendi(() -> !esiti.isEmpty());
        assertEquals("[1]", esiti.toString());
    }

    private void wifiConnesso(boolean connesso) {
        // Both the coarse State and the DetailedState are set, so either reading of the Wi-Fi
        // NetworkInfo agrees.
        NetworkInfo.State stato = connesso ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(rete).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connesso ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, stato));
    }

    private void indirizzoWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This is the Wi-Fi address that start-up compares with VG.localAddress, as the mismatch
        // case shows.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static void attendi(BooleanSupplier condizione) {
        // At most 1000 rounds of 20 ms, about 20 s; each round first idles the main looper so that
        // posted Handler messages are delivered before the condition is read.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of letting the wait go on.
                throw new AssertionError(e);
            }
        }
        fail("condizione non raggiunta in 20 s");
    }
}
