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
 * (Bluetooth o socket) per il Client (cioe' per i giocatori NORD, EST e OVEST)
 *
 * Il gioco riceve messaggi attraverso l'Handler di riferimento, e se vuole
 * mandare dati lo fa con sendMessage().
 *
 * Per stabilire la connessione, chiamare connect().
 */

public class BluetoothClient {

    // connection utils
    protected Context context = null;
    protected Handler handler;
    protected int position;
    protected ClientReadThread connection;

    /**
     * A single read takes at most this many bytes into a reused buffer, so a longer message may
     * reach the handler in several pieces.
     */
    protected final int bufferSize = 2048;

    protected String logPrefix = null;
    protected String playerName = null;

    /**
     * Crea l'oggetto passatogli il seggio di riferimento
     * e l'handler al quale inviare le notifiche riguardanti
     * il collegamento con il server
     *
     * @param handler  l'handler al quale inviare le notifiche
     * @param position il seggio di riferimento
     */
    public BluetoothClient(Context context, Handler handler, int position, String name)
    {
        this.position = position;
        logPrefix = BluetoothIds.getPositionName(position);
        this.handler = handler;
        this.playerName = name;
        this.context = context;
    }

    /**
     * Esegue la connessione con il server centrale
     * **/
    public void connect()
    {
    }

    protected synchronized String log(String msg)
    {
        // A null message is logged as a placeholder text rather than the word null.
        if (msg == null) msg = "MESSAGGIO NULLO";
        Logger.log(logPrefix +  " [" + playerName + "] - " + msg);
        return logPrefix +  " [" + playerName + " - " + msg;

    }


    public void sendSpecialCommand()
    {
        if (connection != null)
        {
            // The server recognises this only when one read returns exactly these three bytes. It
            // then sets that seat's special flag and sends the player's name to its handler again.
            connection.enqueue("%1^");
        }
    }

    /**
     * Restituisce true se il client e' connesso al server
     * @return true se esiste una connessione
     */
    public boolean isConnected()
    {
        // Only tells whether a read thread is held. It is already true during the handshake and
        // becomes false when the read thread ends.
        return connection != null;
    }

    /**
     * Cambia l'handler da avvisare dell'esito della connessione, oppure
     * per avvisare il gioco di messaggi in arrivo dal server
     *
     * @param newHandler il nuovo handler
     */
    public void setHandler(Handler newHandler)
    {
        this.handler = newHandler;
    }

    /**
     * Disconnette il socket e chiude la comunicazione con il server
     */
    public synchronized void disconnect()
    {
        // Closing the socket makes the blocked read in the read thread fail, so that thread ends
        // and stops its writer.
        if (connection != null) connection.closeSocket();
        connection = null;
    }

    /**
     * Scrive i dati al server, se collegato
     *
     * @param message il messaggio da inviare
     */
    public void sendMessage(GameMessage message)
    {
        if (connection != null)
        {
            connection.enqueue(message.toJson());
        }
    }

    //----------------------------------------------------------------------------------------------
    // Thread di lettura connessione
    public class ClientReadThread extends Thread {
        private final Object socketObject;
        private final BluetoothSocket mmSocket;
        private final Socket socket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private byte[] buffer;  // buffer store for the stream
        private ClientWriteThread writer = null;
        private ArrayBlockingQueue<String> outgoingQueue = null;

        public ClientReadThread(Object oggetto)  {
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
                // A stream that cannot be obtained stays null, and the handler gets message 7; run()
                // then fails the handshake.
                log("Error occurred when creating input stream" + e.getMessage());
                // 7: errore di connessione
                if (handler != null) handler.obtainMessage(7).sendToTarget();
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
                log("Error occurred when creating output stream" + e.getMessage());
                if (handler != null) handler.obtainMessage(7).sendToTarget();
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
                log("Cancellato CLIENT");
                if (mmSocket != null)
                {
                    mmSocket.close();
                }
                else
                {
                    socket.close();
                }

            } catch (IOException | NetworkOnMainThreadException e) {

                log("Errore chiusura socket dopo Cancel " + e.getMessage());

            }
        }


        public void enqueue(String message)
        {
            try
            {
                // The queue exists only once run() has finished the handshake; before that, and
                // after the connection ends, the message is dropped. put blocks while 10 messages
                // are waiting, and an interrupt during that wait drops the whole connection.
                if (outgoingQueue != null) outgoingQueue.put(message);
            }
            catch (InterruptedException err)
            {
                disconnect();
            }
        }


        public void run() {

            buffer = new byte[bufferSize];
            GameMessage myData = new GameMessage(0, position);
            myData.version = 23;
            myData.payload = playerName;

            int bytes;
            try {
                // Scambia con il server
                log("Interscambio dati..");
                if (mmInStream == null || mmOutStream == null) throw new IOException("Errore apertura connessione con il server");
                // The client writes its configuration first and then reads; the server reads first
                // and then answers. Swapping either side leaves both blocked on read.
                mmOutStream.write(myData.toJson().getBytes());
                log("Mandata mia configurazione");
                bytes = mmInStream.read(buffer);
                if (bytes > 0)
                {
                    log("Ricevuta configurazione");
                    myData = GameMessage.fromJson(new String(buffer, 0, bytes));
                    // The server answers before it checks versions, so the client can show the
                    // server's version in this error.
                    if (myData.version != 23)
                    {
                        throw new IOException("Versioni programma INCOMPATIBILI (Server: '" + myData.version + "' Io: '23'), aggiornare i programmi dal Play Store all'ultima versione");
                    }

                    // 1: esito dell'interscambio iniziale (arg2 = 1 riuscito)
                    if (handler != null) handler.obtainMessage(1, 0, 1, null).sendToTarget();

                } else {
                    throw new IOException("Errore lettura dal server");
                } 
            } catch (IOException e) {
                String message = e.getMessage();
                log("Errore interscambio " + message);

                // On failure, message 1 carries arg1 = length of the error text, arg2 = 0 and the
                // text bytes; arg2 = 1 means success.
                if (handler != null) handler.obtainMessage(1, message.getBytes().length, 0, message.getBytes()).sendToTarget();
                try
                {
                    if (mmSocket != null)
                    {
                        mmSocket.close();
                    }
                    else
                    {
                        socket.close();
                    }

                } catch (IOException e2) {

                    log("Errore chiusura socket dopo interscambio " + e2.getMessage());

                }

                // Clearing connection first means disconnect() does not close the socket a second
                // time.
                connection = null;
                disconnect();
                return;
            }


            // The writer starts only after the handshake, so queued messages never mix with
            // handshake bytes. Any leftover writer and queue are dropped first.
            if (writer != null) writer.interrupt();

            if (outgoingQueue != null)
            {
                outgoingQueue.clear();
            }

            outgoingQueue = new ArrayBlockingQueue<String>(10);
            writer = new ClientWriteThread(mmOutStream, outgoingQueue);
            writer.start();

            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                try {

                    log("Lettura in attesa");

                    bytes = mmInStream.read(buffer);
                    // A read of 0 or -1 bytes (end of stream) counts as a disconnect.
                    if (bytes > 0)
                    {
                        // The handler gets a copy of the buffer, which the next read overwrites.
                        log("Letti " + bytes + " Bytes");
                        // 3: dati ricevuti dal server
                        handler.obtainMessage(3, bytes, -1, buffer.clone()).sendToTarget();

                    } else {
                        throw new IOException("Messaggio nullo");
                    }

                } catch (IOException e) {
                    log("Input stream was disconnected " + e.getMessage());
                    if (handler != null) handler.obtainMessage(7).sendToTarget();
                    break;
                }
            }


            try
            {
                // Interrupting unblocks the writer's take() so it exits.
                if (writer != null) writer.interrupt();
            }
            catch (Exception e)
            {
            }

            writer = null;


            if (outgoingQueue != null) outgoingQueue.clear();
            outgoingQueue = null;


            try
            {
                if (mmSocket != null)
                {
                    mmSocket.close();
                }
                else
                {
                    socket.close();
                }

            } catch (IOException e) {

                log("Errore chiusura socket dopo Read " + e.getMessage());

            }


            connection = null;
            disconnect();
            log("Terminato thread di lettura dal server");
        }

    }

    //----------------------------------------------------------------------------------------------
   //----------------------------------------------------------------------------------------------
    // Thread di scrittura connessione
    private class ClientWriteThread extends Thread {

        private final ArrayBlockingQueue<String> outgoing;
        private final OutputStream output;

        public ClientWriteThread(OutputStream out, ArrayBlockingQueue<String> outgoing)  {

            this.outgoing = outgoing;
            this.output = out;
        }

        public void run() {

            while (true) {
                try {

                    // Blocks until a message is queued; an interrupt or a write error ends the
                    // thread.
                    String message = outgoing.take();

                    // Messages are written back to back with no separator, so the receiver sees
                    // only read chunks.
                    output.write(message.getBytes());

                    // message.length() counts characters, not the bytes written.
                    log("Mandati " + message.length() + " al server");


                } catch (IOException | NetworkOnMainThreadException | InterruptedException e) {
                    if (!isInterrupted()) log("Error occurred when sending data" + e.getMessage());
                    break;

                }
            }

            log("Terminato thread WRITE");
        }

    }

    //----------------------------------------------------------------------------------------------
}
