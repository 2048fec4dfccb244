package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import game.bluetooth.BluetoothIds;
import game.bluetooth.BluetoothServer;

import java.io.IOException;

/**
 * Hosts a game over Bluetooth: one RFCOMM listener per client seat, each on the UUID of its seat.
 * With 2 players only the left seat (2) listens; with 4 players also partner (0) and right (1).
 */
public class BluetoothDeviceServer extends BluetoothServer {

    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothDeviceServer(Context context, Handler handler, int players) {
        super(context, handler, players);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void restartFirst() {
        firstConnection = null;
        // The old listener is cancelled first, so its service record is gone before a new one
        // is registered on the same UUID.
        if (firstStarter != null) firstStarter.cancel();
        firstStarter = new AcceptThread(0);
        firstStarter.start();
    }

    @Override
    protected void restartSecond() {
        secondConnection = null;
        if (secondStarter != null) secondStarter.cancel();
        secondStarter = new AcceptThread(1);
        secondStarter.start();
    }

    @Override
    protected void restartThird() {
        thirdConnection = null;
        if (thirdStarter != null) thirdStarter.cancel();
        thirdStarter = new AcceptThread(2);
        thirdStarter.start();
    }

    @Override
    public void startListening() {
        if (bluetoothAdapter == null) {
            notifyChat("Bluetooth NON disponibile");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            notifyChat("Bluetooth NON abilitato, abilitare !");
            return;
        }

        AcceptThread sinistra = new AcceptThread(2);
        AcceptThread compagno = null, destra = null;
        thirdStarter = sinistra;
        if (numPlayers == 4) {
            compagno = new AcceptThread(0);
            destra = new AcceptThread(1);
            firstStarter = compagno;
            secondStarter = destra;
        }
        // Ready only when every listener this player count needs is open; otherwise report and
        // close the ones that were opened.
        if (sinistra.serverSocket == null || (numPlayers == 4 && (compagno.serverSocket == null || destra.serverSocket == null))) {
            notifyChat("Errore creazione server Bluetooth");
            close();
            return;
        }
        sinistra.start();
        if (numPlayers == 4) {
            compagno.start();
            destra.start();
        }
        notifyStatus(bluetoothAdapter.getName() + " (" + bluetoothAdapter.getAddress() + ")");
    }

    /**
     * Listens on the RFCOMM service of one seat and hands the first client to startConnection;
     * a restart builds a new listener for the next client.
     */
    private class AcceptThread extends ServerConnectionStarter {
        /**
         * Stays null if the service cannot be registered. run() then does nothing.
         */
        private BluetoothServerSocket serverSocket = null;

        public AcceptThread(int index) {
            super(index);
            try {
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BCA_" + sigla,
                        BluetoothIds.getUuidForAdapter(index, bluetoothAdapter));
            } catch (IOException e) {
                logServer(sigla + " - Errore apertura servizio Bluetooth " + e.getMessage());
            }
        }

        @Override
        public void cancel() {
            try {
                logServer("Cancellato");
                // Closing unblocks a pending accept(), which then throws and ends run().
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
                logServer("Could not close the connect socket" + e.getMessage());
            }
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            if (serverSocket == null) {
                return;
            }
            try {
                logServer(sigla + " - In attesa di connessione....");
                socket = serverSocket.accept();
                logServer(sigla + " - Connessione arrivata " + socket.getRemoteDevice().getAddress());
            } catch (IOException e) {
                logServer(sigla + " - Socket's accept() method failed " + e.getMessage());
                return;
            }
            startConnection(socket);
            try {
                serverSocket.close();
            } catch (IOException e) {
                logServer(sigla + " Errore Accept chiusura socket" + e.getMessage());
            }
        }
    }
}
