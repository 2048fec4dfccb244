/*
 * Connects to a host advertised over network service discovery: it resolves the given
 * NsdServiceInfo, then opens a TCP socket to the resolved host and port. A failure to resolve or
 * to connect is sent to the handler as message 1, carrying the bytes of the error text. On
 * success, any earlier connection is closed and a ClientReadThread takes over the new socket.
 */
package net.quaretor;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import game.bluetooth.BluetoothClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NsdResolveClient extends BluetoothClient {

    private final NsdServiceInfo serviceInfo;
    private final NsdManager nsdManager;

    public NsdResolveClient(Context context, Handler handler, int position, String playerName, NsdServiceInfo serviceInfo) {
        super(context, handler, position, playerName);
        this.serviceInfo=serviceInfo;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public void connect() {
        nsdManager.resolveService(serviceInfo,  new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo sinfo, int errorCode) {
                String resultText = "Fallita risoluzione del servizio " + errorCode;
                // arg1 is the byte length in the platform default charset, which can be larger
                // than the string length for non-ASCII text.
                handler.obtainMessage(1, resultText.getBytes().length, 0, resultText.getBytes())
                        .sendToTarget();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo sinfo) {
                Socket socket = new Socket();
                try {
                    log("Connessione a " + sinfo.getHost()+":"+sinfo.getPort());
                    // Waits at most 3000 ms; a timeout is an IOException and is reported like any
                    // other failure.
                    socket.connect(new InetSocketAddress(sinfo.getHost(), sinfo.getPort()), 3000);
                    log("Connesso " + socket.toString());
                } catch (IOException e) {
                    String resultText = "Fallita connessione a " + sinfo.getHost()+":"+sinfo.getPort() + " - " + e.getMessage();
                    handler.obtainMessage(1, resultText.getBytes().length, 0,
                            resultText.getBytes())
                            .sendToTarget();
                }
                // The old connection is closed even when this attempt failed.
                if (connection!=null) {
                    connection.closeSocket();
                }
                // isConnected is false after a failed connect, so no read thread starts in that
                // case.
                if (socket.isConnected()) {
                    log("Partito thread");
                    connection = new ClientReadThread(socket);
                    connection.start();
                }
            }
        });
    }
}
