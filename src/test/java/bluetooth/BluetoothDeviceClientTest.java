/*
 * Exercises BluetoothDeviceClient as used by TorneoActivity's client mode, with one paired device
 * supplied by Robolectric's Bluetooth shadows. SocketPerUuid records each RFCOMM socket that is
 * created, keyed by UUID. A test can therefore take the socket for the left seat, read the
 * client's handshake from its output sink and feed replies into its input. The helpers leggi,
 * aspetta and consegna come from BluetoothDeviceServerTest. The tests cover a normal connection up
 * to receiving the dealt hand, a failed connect, a version mismatch, and two back-to-back messages
 * that arrive as separate messages.
 */
package bluetooth;

import static bluetooth.BluetoothDeviceServerTest.aspetta;
import static bluetooth.BluetoothDeviceServerTest.consegna;
import static bluetooth.BluetoothDeviceServerTest.leggi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cards.CardImageView;
import game.bluetooth.BluetoothIds;
import game.bluetooth.GameMessage;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.VG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Il client Bluetooth: dalla scelta del server nel dialog di scansione alla mano ricevuta. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceClientTest.SocketPerUuid.class)
public class BluetoothDeviceClientTest {

    /** Il dispositivo di Robolectric, che in piu' tiene i socket creati per UUID. */
    @Implements(BluetoothDevice.class)
    public static class SocketPerUuid extends ShadowBluetoothDevice {
        /**
         * The code under test fills this map while the test polls it with aspetta, hence the
         * concurrent map; because it is static, each connecting test clears it first.
         */
        static final Map<UUID, BluetoothSocket> creati = new ConcurrentHashMap<>();

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            // Only records the socket; the socket returned is still Robolectric's, so its shadow's
            // streams drive the connection.
            creati.put(uuid, socket);
            return socket;
        }
    }

    private ActivityController<TorneoActivity> controllo;
    private TorneoActivity torneo;
    private BluetoothDevice server;
    private UUID sinistra;

    @Before
    public void prepara() {
        BluetoothAdapter adattatore = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adattatore).setEnabled(true);
        server = adattatore.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).setName("Tavolo");
        shadowOf(adattatore).setBondedDevices(Collections.singleton(server));
        // UUID for position 2 with this server, the seat chosen through radioSinistra below.
        sinistra = BluetoothIds.getUuidForDevice(2, server);
        controllo = Robolectric.buildActivity(TorneoActivity.class, new Intent().putExtra("TipoTorneo", 2)).setup();
        torneo = controllo.get();
        ((RadioButton) torneo.findViewById(R.id.radioSinistra)).setChecked(true);
        ((RadioButton) torneo.findViewById(R.id.radio_connessioneClient_Bt)).setChecked(true);
    }

    @After
    public void chiudi() {
        // onStop toglie l'activity dall'EventBus, che resta lo stesso da un test all'altro
        controllo.pause().stop();
    }

    @Test
    public void ilClienteSceglieIlServerSiCollegaERiceveLaMano() throws Exception {
        BluetoothSocket socket = scegliServer();
        GameMessage saluto = leggi(shadowOf(socket).getOutputStreamSink());
        // The client's handshake gives its position, 2, and its program version, 23.
        assertEquals(2, saluto.playerId);
        assertEquals(23, saluto.version);
        // durante l'handshake il comando non parte e non rompe nulla
        VG.getInstance().networkHandler.sendSpecialCommand();
        // A reply carrying the same version, 23, completes the handshake.
        rispondi(socket, 23);
        aspetta(() -> info().contains("Connesso, attesa comandi dal server!"));
        assertTrue(torneo.findViewById(R.id.buttonStopClient).isEnabled());

        // Fills VG.fullDeck so the hand message can carry the codes of a full deck.
        VG.getInstance().prepareDeck(torneo, torneo);
        GameMessage mano = new GameMessage(1, 3);
        mano.roundNumber = 2;
        mano.deckToDraw = CardImageView.toCodes(VG.getInstance().fullDeck);
        mano.payload = "[\"Sud\",\"\",\"\",\"\"]";
        mano.serverName = "Sud";
        // The whole hand is written to the socket's input in one write.
        shadowOf(socket).getInputStreamFeeder().write(mano.toJson().getBytes());
        aspetta(() -> info().contains("Tutto ok ! Ora dai le carte"));
    }

    @Test
    public void connessioneFallitaEVersioneDiversaRidannoIComandi() throws Exception {
        // la prima volta il socket e' gia' chiuso: connect() fallisce
        server.createRfcommSocketToServiceRecord(sinistra).close();
        scegliServer();
        aspetta(() -> info().contains("Fallita connessione a Tavolo (00:11:22:33:44:55)"));
        // After a failure, control goes back to the user: start is enabled and stop is not.
        assertTrue(torneo.findViewById(R.id.buttonStartClient).isEnabled());
        assertFalse(torneo.findViewById(R.id.buttonStopClient).isEnabled());

        // un socket nuovo; il server risponde con un'altra versione
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = scegliServer();
        leggi(shadowOf(socket).getOutputStreamSink());
        rispondi(socket, 22);
        // The message quotes both the server's version and the client's own.
        aspetta(() -> info().contains("Versioni programma INCOMPATIBILI (Server: '22' Io: '23')"));
        assertTrue(torneo.findViewById(R.id.buttonStartClient).isEnabled());
        // After refusing the version, the client also closes the socket.
        aspetta(() -> !socket.isConnected());
    }

    @Test
    public void dueMessaggiDiFilaArrivanoIntatti() throws Exception {
        List<String> arrivati = new ArrayList<>();
        // Cleared so the wait below finds this client's socket and not one from an earlier test.
        SocketPerUuid.creati.clear();
        // The client is built directly, without the dialog; its Handler keeps only messages with
        // what == 3, where arg1 is the text length.
        new BluetoothDeviceClient(torneo, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) arrivati.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        }, 2, "Io", server).connect();
        aspetta(() -> SocketPerUuid.creati.containsKey(sinistra));
        BluetoothSocket socket = SocketPerUuid.creati.get(sinistra);
        leggi(shadowOf(socket).getOutputStreamSink());
        GameMessage risposta = new GameMessage(0, 3);
        risposta.version = 23;
        // consegna waits until each write has been consumed, so the three writes are read
        // separately and not merged into one read.
        consegna(socket, risposta.toJson());
        consegna(socket, "{\"messageType\":2}");
        consegna(socket, "{\"x\":3}");
        // The handshake reply is not reported with what == 3, so only the two later messages are
        // expected.
        aspetta(() -> arrivati.size() == 2);
        // Closing the feeder makes the client's pending read fail, ending the connection after the
        // test.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("[{\"messageType\":2}, {\"x\":3}]", arrivati.toString());
    }

    /** Avvia il client, sceglie il server accoppiato nel dialog e restituisce il socket del seggio. */
    private BluetoothSocket scegliServer() throws Exception {
        SocketPerUuid.creati.clear();
        // Start opens the scan dialog; idling the looper lets the DialogFragment be added before
        // it is looked up by tag.
        torneo.findViewById(R.id.buttonStartClient).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) torneo.getFragmentManager().findFragmentByTag("Scansione dispositivi Bth");
        ListView lista = dialog.getView().findViewById(R.id.BtDiscoverListaDevice);
        // Clicks row 0, the only bonded device set in prepara.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        aspetta(() -> SocketPerUuid.creati.containsKey(sinistra));
        return SocketPerUuid.creati.get(sinistra);
    }

    private static void rispondi(BluetoothSocket socket, int versione) throws IOException {
        GameMessage risposta = new GameMessage(0, 3);
        risposta.version = versione;
        shadowOf(socket).getInputStreamFeeder().write(risposta.toJson().getBytes());
    }

    private String info() {
        return ((TextView) torneo.findViewById(R.id.textInfo)).getText().toString();
    }
}
