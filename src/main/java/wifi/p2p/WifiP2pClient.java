/*
 * Client side of a game link that runs over Wi-Fi Direct instead of Bluetooth, reusing the
 * BluetoothClient base for its handler, log(), connection field and disconnect(). Control runs
 * from connect() to registerReceiver() to P2pStateReceiver. A P2P-enabled broadcast starts
 * connectToPeer(), and a connected-network broadcast unregisters the receiver, asks for connection
 * info and starts a worker thread that opens the socket. Failures along the broadcast path send a
 * text to the handler as message 1, with the byte length in arg1 and the bytes as obj, and then
 * call disconnect(). stateReceiver is the shared flag: it is non-null only while the receiver is
 * registered.
 */
package wifi.p2p;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import game.bluetooth.BluetoothClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Joins a peer over Wi-Fi Direct, then opens a TCP socket to the group owner on the given port and
 * hands it to a ClientReadThread. connect() only checks preconditions and registers the receiver.
 * The broadcasts that follow drive connectToPeer() and then the socket connection.
 */
public class WifiP2pClient extends BluetoothClient {

    /**
     * Obtained from the application context, so the manager does not hold on to the Context that
     * was passed in.
     */
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;

    /**
     * Only its deviceAddress is read, when building the connect request.
     */
    private WifiP2pDevice peerDevice;
    /**
     * TCP port the group owner listens on; the socket is opened to the owner's address on this
     * port.
     */
    private int port;

    /**
     * Both disconnect() and the connection branch of onReceive set this to null after
     * unregistering, so the receiver is never unregistered twice.
     */
    private P2pStateReceiver stateReceiver = null;

    public WifiP2pClient(Context context, Handler handler, int position, String playerName, WifiP2pDevice device, int port) {
        super(context, handler,position,playerName);
        this.p2pManager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so the listener callbacks below run on the main
        // thread; no channel-lost listener is passed.
        this.p2pChannel = this.p2pManager.initialize(context.getApplicationContext(), Looper.getMainLooper(), null);
        peerDevice = device;
        this.port = port;
    }

    /**
     * Asks the framework to join peerDevice using push-button WPS. onSuccess only means the
     * request was accepted, and the actual link is reported later through
     * WIFI_P2P_CONNECTION_CHANGED_ACTION.
     */
    private void connectToPeer() {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = peerDevice.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        this.p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                log("CONNESSIONE OK");
            }
            @Override
            public void onFailure(int reason) {               //failure logic
                // Drops any pending request before reporting, so a later connect() starts from no
                // outstanding invitation; the reason code is appended to the handler message.
                p2pManager.cancelConnect(p2pChannel,null);
                String errMsg = "Fallita connessione "+reason;
                handler.obtainMessage(1, errMsg.getBytes().length, 0, errMsg.getBytes())
                        .sendToTarget();
                log("NOOOO CONNESSIONE "+reason);
                disconnect();
            }
        });
    }

    /**
     * Only P2P state and connection changes are subscribed. Receiving the enabled state is what
     * starts connectToPeer(), so the receiver must be in place before anything else happens.
     */
    private void registerReceiver(){
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        stateReceiver = new P2pStateReceiver();
        context.registerReceiver(stateReceiver,mIntentFilter);
    }

    @Override
    public void connect() {
        WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            if (handler != null) {
                String msg = "Wifi Disabilitato.";

                handler.obtainMessage(1, msg.getBytes().length, 0, msg.getBytes())
                        .sendToTarget();
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (handler != null) {
                String msg = "Non sono stati concessi i permessi per la scansione Wifi (ACCESS_COARSE_LOCATION).\nNon è possibile far partire il client.\nUscire e rilanciare l'applicazione";
                handler.obtainMessage(1,msg.getBytes().length, 0, msg.getBytes())
                        .sendToTarget();
            }
        } else {
            try {
                // Blocks the calling thread for one second before registering; an interruption is
                // swallowed and registration still happens.
                Thread.sleep(1000);
            } catch (Exception e){}
            registerReceiver();
        }
    }

    @Override
    public void disconnect() {

        // The base teardown runs first, then the receiver is unregistered only if still held, and
        // any pending P2P request is cancelled.
        super.disconnect();
        if (stateReceiver != null) context.unregisterReceiver(stateReceiver);
        stateReceiver = null;
        if (p2pManager!= null && p2pChannel!= null) {
            p2pManager.cancelConnect(p2pChannel, null);
        }
    }

    private class P2pStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                log("P2P_STATE_CHANGED_" + action);
                // A missing extra yields -1, which is not WIFI_P2P_STATE_ENABLED, so it is handled
                // like a disabled P2P: error message plus disconnect().
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    log("P2P Abilitata");
                    connectToPeer();

                } else {
                    handler.obtainMessage(1,"P2P non disponibile in questo dispositivo".getBytes().length, 0, "P2P non disponibile in questo dispositivo".getBytes())
                            .sendToTarget();
                    disconnect();
                }

            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                log("P2P_P2P_THIS_DEVICE_CHANGED_" + action);
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                log(device.toString());
            }else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                log("P2P_THIS_DEVICE_CHANGED_" + action);
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only the transition to connected is acted on; other connection broadcasts are
                // ignored. The receiver is unregistered first, so repeated connected broadcasts
                // cannot start a second socket thread, and stateReceiver is cleared so
                // disconnect() skips it.
                if (networkInfo.isConnected()) {
                    //chiudo
                    context.unregisterReceiver(stateReceiver);
                    stateReceiver = null;

                    p2pManager.requestConnectionInfo(p2pChannel,
                                new WifiP2pManager.ConnectionInfoListener(
                                ) {
                                    @Override
                                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                        // Connection info without a usable owner address,
                                        // including one whose text is "null", is treated as a
                                        // failed join.
                                        if (info == null || info.groupOwnerAddress == null || info.groupOwnerAddress.toString().equalsIgnoreCase("null")) {
                                            p2pManager.cancelConnect(p2pChannel, null);
                                            handler.obtainMessage(1, "Errore connessione, ritentare".getBytes().length, 0, "Errore connessione, ritentare".getBytes())
                                                    .sendToTarget();
                                            disconnect();
                                        } else {
                                            // Used only for logs and error text;
                                            // InetAddress.toString gives the "host/ip" form, so
                                            // with port 5000 and no host name the result reads
                                            // "/<ip>:5000".
                                            final String address =info.groupOwnerAddress+":"+port;
                                            log(address);
                                            // Socket work runs on its own thread because this
                                            // callback runs on the main looper, where Android
                                            // rejects network I/O.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Socket socket = new Socket();
                                                    try {
                                                        log("Connessione a "+address);
                                                        // Waits at most 3000 ms for the TCP handshake; a
                                                        // timeout arrives as an IOException and goes through
                                                        // the error path.
                                                        socket.connect(new InetSocketAddress(info.groupOwnerAddress, port), 3000);
                                                        log("Connesso "+socket.toString());

                                                    } catch (IOException e) {
                                                        String errMsg = "Fallita connessione a "+address+" - "+e.getMessage();
                                                        handler.obtainMessage(1, errMsg.getBytes().length, 0, errMsg.getBytes())
                                                                .sendToTarget();
                                                        disconnect();
                                                    }
                                                    // Any earlier read thread's socket is closed before
                                                    // replacement, even when this attempt failed.
                                                    if (connection != null) {
                                                        connection.closeSocket();
                                                    }

                                                    // After a failed connect the socket is not
                                                    // connected, so no read thread is started and only
                                                    // the disconnect above has effect.
                                                    if (socket.isConnected()) {
                                                        log("Partito thread");

                                                        connection = new ClientReadThread(socket);
                                                        connection.start();
                                                    }

                                                }
                                            }.start();
                                        }
                                    }
                        });
                }
            }
        }
    }
}
