package wifi.p2p;

import static bluetooth.BluetoothDeviceServerTest.aspetta;
import static bluetooth.BluetoothDeviceServerTest.leggi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import game.bluetooth.GameMessage;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.network.wifi.ScansionaFragmentWiFi;

import events.ConnectDeviceEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import wifi.p2p.WifiP2pServerTest.WifiDirectFinto;

/** Il client Wi-Fi Direct: dal peer scelto nel dialog al socket verso il proprietario del gruppo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectFinto.class)
public class WifiP2pClientTest {

    private ActivityController<TorneoActivity> controllo;
    private TorneoActivity torneo;
    /**
     * The peer that both the TXT record and ConnectDeviceEvent carry; prepara fills in its name
     * and address.
     */
    private final WifiP2pDevice tavolo = new WifiP2pDevice();

    @Before
    public void prepara() throws Exception {
        WifiDirectFinto.azzera("127.0.0.1");
        // Granted here because the second test denies it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tavolo.deviceName = "Tavolo";
        tavolo.deviceAddress = "02:00:00:00:00:01";
        controllo = Robolectric.buildActivity(TorneoActivity.class, new Intent().putExtra("TipoTorneo", 2)).setup();
        torneo = controllo.get();
        ((RadioButton) torneo.findViewById(R.id.radioSinistra)).setChecked(true);
        ((RadioButton) torneo.findViewById(R.id.radio_connessioneClient_p2p)).setChecked(true);
    }

    @After
    public void chiudi() {
        controllo.pause().stop();
    }

    @Test
    public void ilClienteRaggiungeIlProprietarioDelGruppoSullaPortaDelSeggio() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            torneo.findViewById(R.id.buttonStartClient).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Idling above has attached the scan dialog; the lookup tag must match the activity's
            // tag character for character.
            View dialog = ((ScansionaFragmentWiFi) torneo.getFragmentManager().findFragmentByTag("Scansione disositivo WifiP2P")).getView();
            dialog.findViewById(R.id.BtDiscoverScanButton).performClick();
            // The listener was stored by setDnsSdResponseListeners when discovery started; the
            // record puts the server's port under BCA_Sinistra, the seat chosen in prepara, and 0
            // for the other two seats.
            WifiDirectFinto.ascoltoTxt.onDnsSdTxtRecordAvailable("BCA._presence._tcp.local.",
                    Map.of("BCA_Versione", "23", "BCA_Sinistra", String.valueOf(server.getLocalPort()), "BCA_Destra", "0", "BCA_Compagno", "0"), tavolo);
            ListView lista = dialog.findViewById(R.id.BtDiscoverListaDevice);
            lista.performItemClick(null, 0, 0);
            p2p(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            // The connection broadcast is expected to trigger requestConnectionInfo, which the
            // shadow answers on the main looper with the group from azzera.
            collegato();

            // Ten seconds, so a client that never dials makes accept fail with a timeout instead
            // of hanging the test.
            server.setSoTimeout(10000);
            try (Socket socket = server.accept()) {
                GameMessage saluto = leggi(socket.getInputStream());
                assertEquals(2, saluto.playerId);
                GameMessage risposta = new GameMessage(0, 3);
                // Matches the BCA_Versione advertised in the record.
                risposta.version = 23;
                socket.getOutputStream().write(risposta.toJson().getBytes());
                aspetta(() -> info().contains("Connesso, attesa comandi dal server!"));
            }
        }
    }

    @Test
    public void p2pSpentaSenzaProprietarioOSenzaPermessoRidannoIComandi() throws Exception {
        // Three failures in a row on one activity, each expected to leave the start button enabled
        // for another try.
        scegli();
        p2p(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        errore("P2P non disponibile in questo dispositivo");

        // A formed group with no owner address, so the client has no address to dial.
        WifiDirectFinto.azzera(null);
        scegli();
        p2p(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        collegato();
        errore("Errore connessione, ritentare");

        // A denied permission is expected to stop the attempt before any broadcast is needed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scegli();
        errore("Non sono stati concessi i permessi");
    }

    /** Il peer scelto nel dialog: l'evento che il dialog manda. */
    private void scegli() {
        // Posting on the default EventBus skips the scan dialog; idling lets the main-thread
        // handling run before returning.
        EventBus.getDefault().post(new ConnectDeviceEvent(tavolo, 5000, null, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void p2p(int stato) {
        torneo.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, stato));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void collegato() {
        // A connected NetworkInfo of type TYPE_WIFI_P2P, as the connection-changed broadcast
        // carries it.
        NetworkInfo rete = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        torneo.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, rete));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void errore(String testo) throws Exception {
        aspetta(() -> info().contains(testo));
        assertTrue(torneo.findViewById(R.id.buttonStartClient).isEnabled());
    }

    private String info() {
        return ((TextView) torneo.findViewById(R.id.textInfo)).getText().toString();
    }
}
