package game.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;

import utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Classe base che nasconde l'implementazione della connessione
 * (Bluetooth o socket) per il Server (cioe' per il giocatore locale SUD)
 *
 * Per aspettare i client, chiamare startListening()
 *
 * I client inviano all'inizio il proprio nome, che viene
 * notificato all'handler.
 */

public class BluetoothServer {

    // connection utils
    protected Handler handler;

    protected final String name = "SERVER";

    protected final int bufferSize = 2048;
    public final int numPlayers;

    /**
     * Set by close() before sockets are shut, so read threads that fail as a result do not restart
     * their seat.
     */
    protected boolean stopped = false;

    /**
     * Slots for seats 0, 1 and 2. Sending matches a client by its playerIndex, not by slot.
     */
    protected ServerConnection firstConnection = null, secondConnection = null, thirdConnection = null;
    protected ServerConnectionStarter firstStarter = null, secondStarter = null, thirdStarter = null;

    /**
     * Crea il BluetoothServer passatogli l'handler al quale inviare
     * le notifiche riguardanti l'aggiunta di nuovi giocatori.
     *
     * @param handler     l'handler al quale inviare le notifiche
     * @param numPlayers  il numero di giocatori
     */
    public BluetoothServer(Context context, Handler handler, int numPlayers)
    {
        this.handler = handler;
        this.numPlayers = numPlayers;

    }

    /**
     * Metodo di get al campo corrispondente
     * @return true se il primo client ha inviato il comando speciale
     */
    public boolean isFirstConnected()
    {
        // A connection alone is not enough: this needs the client's "%1^" command, and stays true
        // until clearSpecialFlags().
        return (firstConnection != null && firstConnection.specialCommandFlag);
    }


    /**
     * Metodo di get al campo corrispondente
     * @return true se il secondo client ha inviato il comando speciale
     */
    public boolean isSecondConnected()
    {
        return (secondConnection != null && secondConnection.specialCommandFlag);
    }


    /**
     * Metodo di get al campo corrispondente
     * @return true se il terzo client ha inviato il comando speciale
     */
    public boolean isThirdConnected()
    {
        return (thirdConnection != null && thirdConnection.specialCommandFlag);
    }


    /**
     * Azzera il flag del comando speciale su tutte le connessioni
     */
    public void clearSpecialFlags()
    {
        if (firstConnection != null) firstConnection.specialCommandFlag = false;
        if (secondConnection != null) secondConnection.specialCommandFlag = false;
        if (thirdConnection != null) thirdConnection.specialCommandFlag = false;
    }


    protected synchronized String logServer(String msg)
    {
        Logger.log("SERVER - " + msg);
        return "SERVER - " + msg;

    }

    protected void notifyChat(String msg)
    {
        byte[] bytes = msg.getBytes();
        // 2: messaggio testuale per l'handler (arg2 = 1)
        if (handler != null) handler.obtainMessage(2, bytes.length, 1, bytes).sendToTarget();
    }

    protected void notifyStatus(String msg)
    {
        byte[] bytes = msg.getBytes();
        // 2: messaggio testuale per l'handler (arg2 = 0)
        if (handler != null) handler.obtainMessage(2, bytes.length, 0, bytes).sendToTarget();
    }

    /**
     * Metodo di set al campo corrispondente
     * @param newHandler il nuovo handler
     */
    public void setHandler(Handler newHandler)
    {
        this.handler = newHandler;
    }


    protected void restartFirst()
    {
    }

    protected void restartSecond()
    {
    }

    protected void restartThird()
    {
    }


    /**
     * Inizia ad attendere la connessione dai client
     */

    public void startListening()
    {
    }

    /**
     * Chiude la connessione con i devices.
     */
    public void close()
    {
       // Must come before the sockets close. Each read thread fails as its socket closes and
       // checks stopped to skip restart and message 6.
       stopped = true;
       clearSpecialFlags();

       if (firstStarter != null) firstStarter.cancel();
       firstStarter = null;

        if (secondStarter != null) secondStarter.cancel();
        secondStarter = null;

        if (thirdStarter != null) thirdStarter.cancel();
        thirdStarter = null;

       if (firstConnection != null) firstConnection.closeSocket();
       firstConnection = null;

        if (thirdConnection != null) thirdConnection.closeSocket();
        thirdConnection = null;

        if (secondConnection != null) secondConnection.closeSocket();
        secondConnection = null;
    }


    public void sendToOthers(String message, int excludedIndex)
    {
        // playerIndex is always 0 to 2, so an excludedIndex of -1 skips nobody.
        if (firstConnection != null && firstConnection.playerIndex != excludedIndex) firstConnection.enqueue(message);
        if (secondConnection != null && secondConnection.playerIndex != excludedIndex) secondConnection.enqueue(message);
        if (thirdConnection != null && thirdConnection.playerIndex != excludedIndex) thirdConnection.enqueue(message);
    }

    public void broadcast(GameMessage message)
    {
        sendToOthers(message.toJson(), -1);
    }

    public void sendExcept(GameMessage message, int index)
    {
        sendToOthers(message.toJson(), index);

    }

    public void sendMessageTo(GameMessage message, int index)
    {
        sendTextTo(message.toJson(), index);
    }

        /**
         * Scrive al client nella posizione data
         *
         * @param message il messaggio da inviare
         * @param index la posizione del client al quale inviare
         */
    public void sendTextTo(String message, int index)
    {
        // Invia al seggio giusto
        if (firstConnection != null && firstConnection.playerIndex == index) firstConnection.enqueue(message);
        // A seat with no connection, or an index outside 0 to 2, gets nothing and raises no error.
        if (secondConnection != null && secondConnection.playerIndex == index) secondConnection.enqueue(message);
        if (thirdConnection != null && thirdConnection.playerIndex == index) thirdConnection.enqueue(message);

    }

    //----------------------------------------------------------------------------------------------
    // Thread di scrittura connessione
    protected class ServerWriteThread extends Thread {

        private final ArrayBlockingQueue<String> outgoing;
        private final OutputStream output;
        private final String sigla;

        public ServerWriteThread(OutputStream out, String name, ArrayBlockingQueue<String> outgoing)  {

            this.outgoing = outgoing;
            this.output = out;
            this.sigla = name;
        }

        public void run() {

            while (true) {
                try {

                    String message = outgoing.take();

                    // Messages go out back to back with no separator; the client sees only read
                    // chunks.
                    output.write(message.getBytes());

                    logServer(sigla + " - Mandati " + message.length() + " al server");


                } catch (IOException | NetworkOnMainThreadException | InterruptedException e) {
                    if (!isInterrupted()) logServer(sigla + " - Error occurred when sending data" + e.getMessage());
                    break;
                }
            }

            logServer(sigla + " - Terminato thread WRITE");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Thread di lettura connessione
    public class ServerConnection extends Thread {
        private final Object socketObject;
        private final BluetoothSocket mmSocket;
        private final Socket socket;
        public final int playerIndex;
        private final String sigla;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private byte[] buffer;  // buffer store for the stream
        /**
         * Set by the client's "%1^" command and cleared only by clearSpecialFlags() or close().
         */
        public boolean specialCommandFlag = false;
        public ServerWriteThread writer = null;
        private ArrayBlockingQueue<String> outgoing = null;

        public ServerConnection(int index, Object oggetto)  {

            socketObject = oggetto;

            // Anything that is not a BluetoothSocket is cast to Socket.
            if (oggetto instanceof BluetoothSocket)
            {
                mmSocket = (BluetoothSocket)oggetto;
                socket = null;
            }
            else
            {
                mmSocket = null;
                socket = (Socket)oggetto;
            }

            playerIndex = index;
            sigla = BluetoothIds.getPositionName(index);


            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams; using temp objects because
            // member streams are final.
            try {
                if (mmSocket != null)
                {
                    tmpIn = mmSocket.getInputStream();
                }
                else
                {
                    tmpIn = socket.getInputStream();
                }

            } catch (IOException e) {
                // A stream that cannot be obtained stays null. Unlike the client, the handler gets
                // no notification here; run() then fails and restarts the seat.
                logServer(sigla + " - Error occurred when creating input stream" + e);
            }
            try {

                if (mmSocket != null)
                {
                    tmpOut = mmSocket.getOutputStream();
                }
                else
                {
                    tmpOut = socket.getOutputStream();
                }

            } catch (IOException e) {
                logServer(sigla + " - Error occurred when creating output stream" + e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Chiude il socket di comunicazione (se aperto)
         */
        public void closeSocket()
        {
            try
            {
                logServer("SERVER - Chiusi");
                if (mmSocket != null)
                {
                    mmSocket.close();
                }
                else
                {
                    socket.close();
                }
            } catch (IOException | NetworkOnMainThreadException e) {
                logServer("SERVER - Could not close the connect socket" + e.getMessage());
            }
        }


        public void enqueue(String message)
        {
            try
            {
                // The queue exists only between a finished handshake and the end of the connection;
                // outside that the message is dropped. put blocks while 10 messages are waiting. An
                // interrupt here calls the outer close(), which shuts every seat, not only this one.
                if (outgoing != null) outgoing.put(message);
            }
            catch (InterruptedException err)
            {
                close();
            }
        }


        @Override
        public void run() {

            buffer = new byte[bufferSize];
            int bytes;
            boolean handshakingFatto = true;
            boolean connessioneChiusa = false;
            // Default name for message 5 when the handshake does not deliver one.
            byte[] nomeGiocatore = "Giocatore".getBytes();

            // Scambia dati con il client
            try {

                logServer(sigla + " - Aspetto interscambio dati...");
                // The server reads the client's configuration first and then answers. The client
                // writes first, so this order must match.
                if (mmInStream == null || mmOutStream == null) throw new IOException("Errore apertura connessione");
                bytes = mmInStream.read(buffer);
                logServer(sigla + " - Arrivato dati ");
                if (bytes > 0)
                {

                    // The server always presents itself as seat 3.
                    GameMessage myData = new GameMessage(0, 3);
                    myData.version = 23;
                    // The reply goes out before the version check, so a client with another
                    // version still learns the server's version and can report it.
                    mmOutStream.write(myData.toJson().getBytes());

                    logServer("Mandati i miei...");

                    myData = GameMessage.fromJson(new String(buffer, 0, bytes));
                    if (myData.version != 23)
                    {
                        throw new IOException("Errore versione programma, mia 23 arrivata " + myData.version);
                    }

                    nomeGiocatore = myData.payload.getBytes();

                    // 5: giocatore connesso, con il suo nome
                    if (handler != null) handler.obtainMessage(5, playerIndex, nomeGiocatore.length, nomeGiocatore).sendToTarget();

                } else {
                    throw new IOException("Messaggio nullo");
                }
            } catch (IOException e) {
                logServer(sigla + " - Errore interscambio " + e.getMessage());
                // After a failed handshake no writer starts, but the read loop below still runs.
                // Its read fails on the closed socket and takes the restart path.
                handshakingFatto = false;
                // generally handled if there is any issue "gracefully" by
                // closing the connection.
                try {

                    if (mmSocket != null)
                    {
                        mmSocket.close();
                    }
                    else
                    {
                        socket.close();
                    }
                    connessioneChiusa = true;

                } catch (IOException e2) {
                    logServer(sigla + " - Errore Chiusura socket dopo interscambio " + e2.getMessage());
                    connessioneChiusa = false;
                }
            }

            if (handshakingFatto)
            {
                if (outgoing != null) outgoing.clear();
                outgoing = new ArrayBlockingQueue<String>(10);
                writer = new ServerWriteThread(mmOutStream, sigla, outgoing);
                writer.start();
            }

            // Keep listening to the InputStream until an exception occurs.

            while (true) {
                try {
                    logServer(sigla + " - Aspetto....");
                    // Se sono connesso, aspetto dati
                    if (mmInStream == null) throw new IOException("Errore apertura connessione");
                    bytes = mmInStream.read(buffer);
                    // Message 4 carries arg1 = byte count, arg2 = seat, and a copy of the buffer,
                    // which the next read overwrites.
                    if (bytes > 0)
                    {
                        String message = new String(buffer, 0, bytes);
                        logServer(sigla + " - LETTI " + message);
                        // A command is recognised only when one read returns exactly three bytes
                        // '%', c, '^'; joined with other data it goes on as ordinary data. Only
                        // '1' sets the flag, but every such command sends message 5 with the name
                        // again.
                        if (bytes == 3 && buffer[0] == '%' && buffer[2] == '^')
                        {
                            logServer("Ricevuto comando particolare...");
                            if (buffer[1] == '1') specialCommandFlag = true;
                            if (handler != null) handler.obtainMessage(5, playerIndex, nomeGiocatore.length, nomeGiocatore).sendToTarget();
                            logServer("fatto :");
                        }
                        else
                        {
                            // 4: dati ricevuti dal client
                            if (handler != null) handler.obtainMessage(4, bytes, playerIndex, buffer.clone()).sendToTarget();
                        }
                    } else {
                        throw new IOException("Messaggio nullo");
                    }

                } catch (IOException e) {

                    try
                    {
                        // Each socket is closed only while it still reports connected.
                        if (mmSocket != null && mmSocket.isConnected())
                        {
                            mmSocket.close();
                        }
                        if (socket != null && socket.isConnected())
                        {
                            socket.close();
                        }

                    } catch (IOException e2) {

                        logServer("Close socket: " + e2.getMessage());

                    }

                    try
                    {
                        // Interrupting unblocks the writer's take() so it exits.
                        if (writer != null) writer.interrupt();
                    }
                    catch (Exception ignore)
                    {
                    }

                    writer = null;


                    if (outgoing != null) outgoing.clear();
                    outgoing = null;

                    logServer(sigla + " - Input stream was disconnected" + e.getMessage());
                    handshakingFatto = false;
                    // After close(), neither the restart nor message 6 happens.
                    if (!stopped)
                    {
                        logServer("Restart " + sigla);
                        // Always try and restart the connection
                        if (playerIndex == 0) restartFirst();
                        if (playerIndex == 1) restartSecond();
                        if (playerIndex == 2) restartThird();

                        // handshakingFatto was just set false, so message 6 is sent unless the
                        // handshake failed and its socket then closed without error.
                        if (!handshakingFatto && !connessioneChiusa)
                        {
                            // 6: connessione con il client fallita
                            if (handler != null) handler.obtainMessage(6, playerIndex, 0).sendToTarget();
                        }
                    }
                    break;
                }
            }
        }

    }
    //----------------------------------------------------------------------------------------------


    // Starter thread che avvia la connessione del seggio indicato
    public class ServerConnectionStarter extends Thread
    {
        private int index;
        protected String sigla;

        public ServerConnectionStarter(int index)
        {
            this.index = index;
            sigla = BluetoothIds.getPositionName(index);
        }

        /**
         * Puts the connection in the slot for this seat, starts it and clears this seat's starter
         * slot. An index outside 0 to 2 does nothing. A previous connection in the slot is
         * replaced here without being closed.
         */
        protected void startConnection(Object oggetto)
        {
            if (index == 0)
            {
                firstConnection =  new ServerConnection(index, oggetto);
                firstConnection.start();
                firstStarter = null;

            }
            if (index == 1)
            {
                secondConnection = new ServerConnection(index, oggetto);
                secondConnection.start();
                secondStarter = null;

            }

            if (index == 2)
            {
                thirdConnection =  new ServerConnection(index, oggetto);
                thirdConnection.start();
                thirdStarter = null;

            }

        }

        public void cancel()
        {
        }
    }

}
