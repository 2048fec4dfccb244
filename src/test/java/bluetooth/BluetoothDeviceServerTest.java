/*
 * Exercises BluetoothDeviceServer as started from TorneoActivity's server mode on Robolectric's
 * Bluetooth shadows, and provides helpers that BluetoothDeviceClientTest also uses. AscoltiRfcomm
 * records every listening server socket by UUID, so a test can connect a device to a chosen seat
 * with entra, which also writes that device's handshake. leggi and aspetta poll with 10 ms sleeps
 * for at most 1000 rounds, and consegna waits until the written bytes have been consumed. The
 * tests cover accepting a player and dealing the hand, start-up failures, a refused version, a
 * dropped seat that listens again, one listener per seat for four players, and two back-to-back
 * messages arriving intact.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Il server Bluetooth avviato da TorneoActivity, con i socket RFCOMM di Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceServerTest.AscoltiRfcomm.class)
public class BluetoothDeviceServerTest {

    /** L'adattatore di Robolectric, che in piu' tiene i socket in ascolto per UUID. */
    @Implements(BluetoothAdapter.class)
    public static class AscoltiRfcomm extends ShadowBluetoothAdapter {
        /**
         * The test reads this while the server fills it; a later put for the same UUID replaces
         * the entry, which is how the tests detect a new listen.
         */
        static final Map<UUID, BluetoothServerSocket> ascolti = new ConcurrentHashMap<>();

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String nome, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(nome, uuid);
            ascolti.put(uuid, socket);
            return socket;
        }
    }

    private ActivityController<TorneoActivity> controllo;
    private TorneoActivity torneo;
    private UUID sinistra;

    @Before
    public void prepara() {
        // Cleared because the map is static and would otherwise still hold sockets from the
        // previous test.
        AscoltiRfcomm.ascolti.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // UUID of position 2 on the local adapter; with two players the server listens only on
        // this one.
        sinistra = BluetoothIds.getUuidForAdapter(2, BluetoothAdapter.getDefaultAdapter());
        controllo = Robolectric.buildActivity(TorneoActivity.class, new Intent().putExtra("TipoTorneo", 1)).setup();
        torneo = controllo.get();
        ((RadioButton) torneo.findViewById(R.id.radio_connessioneServer_Bt)).setChecked(true);
        ((RadioButton) torneo.findViewById(R.id.radio_dueGiocatoriServer)).setChecked(true);
    }

    @After
    public void chiudi() {
        // onStop toglie l'activity dall'EventBus, che resta lo stesso da un test all'altro
        controllo.pause().stop();
    }

    @Test
    public void ilServerAccettaIlSinistroEGliMandaLaMano() throws Exception {
        clicca(R.id.buttonStartServer);
        aspetta(() -> info().contains("Server Pronto: "));
        // With two players there is exactly one listening socket.
        assertEquals(1, AscoltiRfcomm.ascolti.size());

        // A device joins the left seat with version 23, the version the server expects.
        BluetoothSocket socket = entra(AscoltiRfcomm.ascolti.get(sinistra), 23);
        GameMessage risposta = leggi(shadowOf(socket).getOutputStreamSink());
        // The server's reply carries playerId 3 and its own version, 23.
        assertEquals(3, risposta.playerId);
        assertEquals(23, risposta.version);
        aspetta(() -> info().contains("Arrivata connessione da Ovest (Mario)") && info().contains("TUTTI connessi"));

        clicca(R.id.buttonMischiaLeCarteServer);
        clicca(R.id.buttonDaiLeCarteServer);
        // Dealing sends the left seat a message of type 1, with the name taken from the handshake
        // payload and 108 card codes.
        GameMessage mano = leggi(shadowOf(socket).getOutputStreamSink());
        assertEquals(1, mano.messageType);
        assertEquals("Mario", mano.leftName);
        assertEquals(108, mano.deckToDraw.size());

        clicca(R.id.buttonStopServer);
        // Stopping the server closes the accepted socket.
        assertFalse(socket.isConnected());
    }

    @Test
    public void senzaAdattatoreSpentoRifiutoCadutaEQuattroSeggi() throws Exception {
        // Each block breaks one start condition, checks the error, then restores it; the static
        // supported flag must be set back to true or later checks would fail.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        clicca(R.id.buttonStartServer);
        aspetta(() -> info().contains("ERRORE server: Bluetooth NON disponibile"));
        assertTrue(torneo.findViewById(R.id.buttonStartServer).isEnabled());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        clicca(R.id.buttonStartServer);
        aspetta(() -> info().contains("ERRORE server: Bluetooth NON abilitato"));
        // A disabled adapter stops start-up before any listening socket is opened.
        assertTrue(AscoltiRfcomm.ascolti.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        clicca(R.id.buttonStartServer);
        aspetta(() -> info().contains("Server Pronto: "));
        // versione diversa: il server risponde, chiude e torna in ascolto sullo stesso seggio
        BluetoothServerSocket primo = AscoltiRfcomm.ascolti.get(sinistra);
        BluetoothSocket rifiutato = entra(primo, 22);
        // The refused device still gets a reply that carries the server's version, 23, before it
        // is closed.
        assertEquals(23, leggi(shadowOf(rifiutato).getOutputStreamSink()).version);
        aspetta(() -> !rifiutato.isConnected());
        // il posto rifiutato resta nel seggio finche' la sua lettura non cade: un invio a tutti non si rompe
        VG.getInstance().connection.broadcast(new GameMessage(8, 2));
        // il socket chiuso fa fallire la lettura in corso (il finto socket va chiuso anche dal lato di chi scrive)
        shadowOf(rifiutato).getInputStreamFeeder().close();
        // Once the old seat's read fails, a new listening socket replaces the first under the same
        // UUID.
        aspetta(() -> AscoltiRfcomm.ascolti.get(sinistra) != primo);
        // A refused device is never reported as a connection.
        assertFalse(info().contains("Arrivata connessione"));

        // caduta di un seggio collegato: avviso e nuovo ascolto, che accetta di nuovo
        BluetoothServerSocket secondo = AscoltiRfcomm.ascolti.get(sinistra);
        BluetoothSocket caduto = entra(secondo, 23);
        leggi(shadowOf(caduto).getOutputStreamSink());
        aspetta(() -> info().contains("Arrivata connessione da Ovest"));
        shadowOf(caduto).getInputStreamFeeder().close();
        aspetta(() -> info().contains("Disconnesso dal server Ovest") && AscoltiRfcomm.ascolti.get(sinistra) != secondo);
        // A third device joins through the new listener.
        entra(AscoltiRfcomm.ascolti.get(sinistra), 23);
        // Splitting on the phrase gives 3 parts when it occurs twice, so both accepted connections
        // were reported.
        aspetta(() -> info().split("Arrivata connessione da Ovest").length == 3);

        // in quattro: un ascolto per seggio, ciascuno sul suo UUID
        clicca(R.id.buttonStopServer);
        // Cleared so the key set below holds only the four-player listeners.
        AscoltiRfcomm.ascolti.clear();
        ((RadioButton) torneo.findViewById(R.id.radio_quattroGiocatoriServer)).setChecked(true);
        clicca(R.id.buttonStartServer);
        BluetoothAdapter adattatore = BluetoothAdapter.getDefaultAdapter();
        // Four players give three listeners, for positions 0, 1 and 2, each on its own UUID.
        assertEquals(Set.of(BluetoothIds.getUuidForAdapter(0, adattatore), BluetoothIds.getUuidForAdapter(1, adattatore), sinistra),
                AscoltiRfcomm.ascolti.keySet());
    }

    @Test
    public void dueMessaggiDiFilaArrivanoIntatti() throws Exception {
        List<String> arrivati = new ArrayList<>();
        // The server is built directly; its Handler keeps only messages with what == 4, the
        // received text with its length in arg1.
        BluetoothDeviceServer server = new BluetoothDeviceServer(torneo, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4) arrivati.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        }, 2);
        server.startListening();
        BluetoothSocket socket = entra(AscoltiRfcomm.ascolti.get(sinistra), 23);
        // The handshake reply is read first, so the sink holds nothing else during the two writes.
        leggi(shadowOf(socket).getOutputStreamSink());
        consegna(socket, "{\"messageType\":2}");
        consegna(socket, "{\"x\":3}");
        aspetta(() -> arrivati.size() == 2);
        server.close();
        // Closing the feeder makes the server's pending read on this socket fail.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("[{\"messageType\":2}, {\"x\":3}]", arrivati.toString());
    }

    /** Scrive sul socket e aspetta, senza far girare il looper, che l'altro lato l'abbia letto. */
    static void consegna(BluetoothSocket socket, String testo) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(testo.getBytes());
        // Waits at most 1000 × 10 ms, about 10 s, for available() to reach 0; spacing writes this
        // way keeps two messages from being merged into one read.
        for (int i = 0; i < 1000 && socket.getInputStream().available() > 0; i++) Thread.sleep(10);
    }

    /** Un dispositivo si collega all'ascolto e manda il suo handshake. */
    static BluetoothSocket entra(BluetoothServerSocket ascolto, int versione) throws IOException {
        // The returned socket is the one the server's accept receives: its input feeder is what
        // the server reads, and its output sink is what the server writes.
        BluetoothSocket socket = shadowOf(ascolto).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        GameMessage saluto = new GameMessage(0, 2);
        saluto.version = versione;
        // The payload is the player name, which later appears in the connection message and as
        // leftName in the hand.
        saluto.payload = "Mario";
        shadowOf(socket).getInputStreamFeeder().write(saluto.toJson().getBytes());
        return socket;
    }

    /** Legge dal socket un messaggio intero (anche lungo piu' letture), entro 10 s. */
    public static GameMessage leggi(InputStream in) throws Exception {
        StringBuilder letto = new StringBuilder();
        byte[] buffer = new byte[4096];
        for (int i = 0; i < 1000; i++) {
            if (in.available() > 0) {
                // Appends only the bytes read, then retries fromJson on all the text collected so
                // far.
                letto.append(new String(buffer, 0, in.read(buffer)));
                try {
                    return GameMessage.fromJson(letto.toString());
                } catch (RuntimeException incompleto) {
                    // manca ancora un pezzo
                }
            } else {
                Thread.sleep(10);
            }
        }
        // After about 10 s without a complete message, fails and shows the partial text.
        throw new AssertionError("Nessun messaggio: " + letto);
    }

    public static void aspetta(BooleanSupplier condizione) throws InterruptedException {
        // The condition is checked before each idle, so one that is already true returns at once;
        // the assertTrue below turns a timeout into a failure.
        for (int i = 0; i < 1000 && !condizione.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condizione.getAsBoolean());
    }

    /** Tocca un bottone e lascia girare il looper (ButterKnife scarta un secondo tocco nello stesso giro). */
    private void clicca(int bottone) {
        torneo.findViewById(bottone).performClick();
        // Idling the looper processes the click's effects before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String info() {
        return ((TextView) torneo.findViewById(R.id.textInfo)).getText().toString();
    }
}
