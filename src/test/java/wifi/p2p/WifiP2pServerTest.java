/*
 * Drives TorneoActivity as a Wi-Fi Direct server under Robolectric and holds WifiDirectFinto, the
 * shadow that both P2P tests use. The shadow extends ShadowWifiP2pManager with the local service,
 * DNS-SD and group calls, stores what it receives in static fields for the tests to read, and
 * posts each answer to the main looper. The main test starts the server, decodes the published TXT
 * record with txt(), connects a real socket to the advertised BCA_Sinistra port, exchanges
 * greetings, and checks that stopping removes the group, clears the service and closes the socket.
 * The other test walks the error messages for a failed group, a missing owner address, a denied
 * permission and Wi-Fi off.
 */
package wifi.p2p;

import static bluetooth.BluetoothDeviceServerTest.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import game.bluetooth.GameMessage;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Il server Wi-Fi Direct avviato da TorneoActivity: gruppo, record DNS-SD, ascolto, chiusura. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pServerTest.WifiDirectFinto.class)
public class WifiP2pServerTest {

    /**
     * Il WifiP2pManager di Robolectric, con le chiamate che lo shadow non serve (i servizi locali,
     * la ricerca DNS-SD, cancelConnect): qui riescono e tengono quello che ricevono. La connessione
     * del gruppo e' quella di gruppo, uguale per ogni canale.
     */
    @Implements(WifiP2pManager.class)
    public static class WifiDirectFinto extends ShadowWifiP2pManager {
        public static WifiP2pInfo gruppo;
        public static WifiP2pServiceInfo servizio;
        /**
         * Kept so the client test can push TXT records into the activity as if discovery had found
         * them.
         */
        public static WifiP2pManager.DnsSdTxtRecordListener ascoltoTxt;
        public static boolean gruppoRimosso, ricercaAttiva;
        /**
         * Posting through this handler means answers arrive only when a test idles the main
         * looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        /**
         * Sets groupFormed true in every case; a null proprietario leaves groupOwnerAddress null,
         * the case the error tests use. ricercaAttiva is not reset here.
         */
        public static void azzera(String proprietario) throws Exception {
            gruppo = new WifiP2pInfo();
            gruppo.groupFormed = true;
            gruppo.groupOwnerAddress = proprietario == null ? null : InetAddress.getByName(proprietario);
            servizio = null;
            ascoltoTxt = null;
            gruppoRimosso = false;
        }

        @Implementation
        protected void clearLocalServices(Channel c, ActionListener l) {
            servizio = null;
            riesce(l);
        }

        @Implementation
        protected void addLocalService(Channel c, WifiP2pServiceInfo s, ActionListener l) {
            servizio = s;
            riesce(l);
        }

        @Implementation
        protected void removeGroup(Channel c, ActionListener l) {
            gruppoRimosso = true;
            riesce(l);
        }

        @Implementation
        protected void requestConnectionInfo(Channel c, WifiP2pManager.ConnectionInfoListener l) {
            // The answer is posted rather than given at once, so the caller sees it only after the
            // looper idles.
            main.post(() -> l.onConnectionInfoAvailable(gruppo));
        }

        @Implementation
        protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener s, WifiP2pManager.DnsSdTxtRecordListener t) {
            ascoltoTxt = t;
        }

        @Implementation
        protected void cancelConnect(Channel c, ActionListener l) { riesce(l); }

        @Implementation
        protected void addServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) { riesce(l); }

        @Implementation
        protected void clearServiceRequests(Channel c, ActionListener l) { riesce(l); }

        @Implementation
        protected void discoverServices(Channel c, ActionListener l) {
            ricercaAttiva = true;
            riesce(l);
        }

        @Implementation
        protected void stopPeerDiscovery(Channel c, ActionListener l) {
            ricercaAttiva = false;
            riesce(l);
        }

        /**
         * A null listener is accepted and ignored; otherwise onSuccess is posted. Calls not
         * overridden here, such as group creation, stay with ShadowWifiP2pManager, whose
         * setNextActionFailure the error test uses.
         */
        private void riesce(ActionListener l) {
            if (l != null) main.post(l::onSuccess);
        }

        /** Le coppie chiave=valore del record TXT pubblicato (dati grezzi DNS, ciascuna con la sua lunghezza davanti). */
        static Map<String, String> txt() {
            Map<String, String> record = new HashMap<>();
            for (String query : servizio.getSupplicantQueryList()) {
                // The third space-separated field holds the record data as hex; queries whose data
                // lacks the hex of BCA_Versione are skipped.
                String[] parti = query.split(" ");
                if (!parti[2].contains(esadecimale("BCA_Versione"))) continue;
                byte[] dati = new byte[parti[2].length() / 2];
                for (int i = 0; i < dati.length; i++)
                    dati[i] = (byte) Integer.parseInt(parti[2].substring(2 * i, 2 * i + 2), 16);
                // Each entry is a length byte followed by that many bytes, so i jumps by 1 +
                // length. For "BCA_Destra=0" (12 bytes) the entry starts with 0x0c, the pair is
                // read from bytes 1 to 12, and the next entry starts at 13.
                for (int i = 0; i < dati.length; i += 1 + dati[i]) {
                    String[] coppia = new String(dati, i + 1, dati[i]).split("=");
                    record.put(coppia[0], coppia[1]);
                }
            }
            return record;
        }
    }

    private ActivityController<TorneoActivity> controllo;
    private TorneoActivity torneo;

    @Before
    public void prepara() throws Exception {
        WifiDirectFinto.azzera("127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through create, start and resume; the two radio buttons then
        // select the P2P server with two players.
        controllo = Robolectric.buildActivity(TorneoActivity.class, new Intent().putExtra("TipoTorneo", 1)).setup();
        torneo = controllo.get();
        ((RadioButton) torneo.findViewById(R.id.radio_connessioneServer_p2p)).setChecked(true);
        ((RadioButton) torneo.findViewById(R.id.radio_dueGiocatoriServer)).setChecked(true);
    }

    @After
    public void chiudi() {
        controllo.pause().stop();
    }

    @Test
    public void ilServerCreaIlGruppoPubblicaLePorteEAccettaIlSinistro() throws Exception {
        clicca(R.id.buttonStartServer);
        // The owner address from azzera is expected in the status once the group and service are
        // up.
        aspetta(() -> info().contains("Server Pronto: ") && info().contains("Indirizzo server: 127.0.0.1"));
        Map<String, String> record = WifiDirectFinto.txt();
        assertEquals("23", record.get("BCA_Versione"));
        assertEquals("0", record.get("BCA_Destra"));
        assertEquals("0", record.get("BCA_Compagno"));
        // The service name is also hex-encoded in the queries, so it is searched for as hex.
        assertTrue(String.join(" ", WifiDirectFinto.servizio.getSupplicantQueryList()).contains(esadecimale("_presence")));

        // The activity is expected to listen on the port it advertised for BCA_Sinistra, reached
        // here over loopback.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(record.get("BCA_Sinistra")))) {
            GameMessage saluto = new GameMessage(0, 2);
            saluto.version = 23;
            saluto.payload = "Mario";
            socket.getOutputStream().write(saluto.toJson().getBytes());
            assertEquals(23, bluetooth.BluetoothDeviceServerTest.leggi(socket.getInputStream()).version);
            // The left seat is reported as Ovest, followed by the name sent as payload.
            aspetta(() -> info().contains("Arrivata connessione da Ovest (Mario)"));

            clicca(R.id.buttonStopServer);
            assertTrue(WifiDirectFinto.gruppoRimosso);
            assertEquals(null, WifiDirectFinto.servizio);
            // -1 means end of stream: stopping the server closed its end of this socket.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void ogniPassoFallitoOMancanteVieneDetto() throws Exception {
        // The shadow makes its next action fail with BUSY; the expected text shows that group
        // creation is that action.
        shadowOf((WifiP2pManager) torneo.getSystemService(Context.WIFI_P2P_SERVICE)).setNextActionFailure(WifiP2pManager.BUSY);
        riprova("ERRORE server: Fallita creazione gruppo - Riprovare");
        WifiDirectFinto.azzera(null);
        riprova("ERRORE server: Errore creazione gruppo, riprovare.");
        // The permission stays denied for the last step as well.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        riprova("ERRORE server: Non sono stati concessi i permessi");
        ((WifiManager) torneo.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off, the Wi-Fi message is expected even though the permission is still
        // denied, so the activity checks Wi-Fi first.
        riprova("ERRORE server: WIFI Non abilitato");
    }

    private void riprova(String errore) throws Exception {
        clicca(R.id.buttonStartServer);
        aspetta(() -> info().contains(errore));
        // Every failure must leave the start button usable again.
        assertTrue(torneo.findViewById(R.id.buttonStartServer).isEnabled());
    }

    private static String esadecimale(String testo) {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte in the platform charset, so "BCA" becomes "424341",
        // the same form the supplicant queries use.
        for (byte b : testo.getBytes()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void clicca(int bottone) {
        torneo.findViewById(bottone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String info() {
        return ((TextView) torneo.findViewById(R.id.textInfo)).getText().toString();
    }
}
