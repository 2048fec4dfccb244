/*
 * Connects to a game server over TCP on a background thread. On success it replaces any previous
 * connection with a ClientReadThread on the new socket. On failure it posts the error text to the
 * handler and calls disconnect.
 */
package app.portmap;

import android.content.Context;
import android.os.Handler;

import game.bluetooth.BluetoothClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient extends BluetoothClient {
    private final String host;
    private final int port;

    public TcpClient(Context context, Handler handler, int position, String playerName, String host, int port) {
        super(context, handler, position, playerName);
        this.host = host;
        this.port = port;
    }


    @Override
    public void connect() {

        Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {
                Socket tmpSocket = new Socket();
                // Make a connection to Server
                try {
                    log("Connessione a " + host);
                    // The attempt waits at most 7000 ms; a timeout arrives as an IOException like
                    // any other failure.
                    tmpSocket.connect(new InetSocketAddress(host, port), 7000);
                    log("Connesso " + tmpSocket.toString());
                } catch (IOException e) {
                    String text = "Fallita connessione a " + host + " - " + e.getMessage();
                    // Message what 1 carries the text's byte length in arg1 and its bytes as obj.
                    handler.obtainMessage(1, text.getBytes().length, 0, text.getBytes()).sendToTarget();
                    disconnect();
                }
                // Any old connection is closed even after a failed attempt. A new read thread
                // starts only if the socket actually connected.
                if (connection != null) {
                    connection.closeSocket();
                }
                if (tmpSocket.isConnected()) {
                    log("Partito thread");
                    connection = new ClientReadThread(tmpSocket);
                    connection.start();
                }
            }
        };


        Thread connectThread = new Thread(connectRunnable);
        connectThread.start();
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

}
