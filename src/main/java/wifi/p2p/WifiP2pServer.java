/*
 * Host side of the Wi-Fi Direct game link. It creates a P2P group, opens one server socket (two
 * players) or three (four players) on system-chosen ports, and advertises those ports in a DNS-SD
 * record. It then starts ListenerThreads that each accept a single client and pass it to the base
 * class's startConnection(). startListening() is a chain of asynchronous callbacks: clear local
 * services, create the group, open the sockets, add the service, read the connection info, then
 * startListenerThreads(). Listener index 0 uses partnerSocket, 1 rightSocket and 2 leftSocket.
 * close() and a lost channel both tear down the sockets, the group and the services before the
 * base close.
 */
package wifi.p2p;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import game.bluetooth.BluetoothServer;

import utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class WifiP2pServer extends BluetoothServer {
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * Opened on port 0 only to reserve a port number for the record; each ListenerThread closes
     * its socket and reopens the same port bound to groupOwnerAddress.
     */
    private ServerSocket rightSocket = null, leftSocket = null, partnerSocket = null;
    /**
     * Only used to prefix the status text with the adapter's device name; may be null.
     */
    BluetoothAdapter mBluetoothAdapter;
    private WifiManager wifiManager;
    /**
     * Set from the connection info before any listener starts, and used as the bind address when
     * sockets are reopened.
     */
    private InetAddress groupOwnerAddress = null;
    private final Context context;

    public WifiP2pServer(Context context, Handler serverHandler, int numberOfPlayers) {
        super(context,serverHandler,numberOfPlayers);
        this.context = context;
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a manager there is no channel, and startListening() reports an initialisation
        // error instead of proceeding.
        if (p2pManager != null) p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {    //in caso di channel disconnect da wifi
                close();
            }
        });
        else p2pChannel = null;
    }

    /**
     * Restarts the listener for the left slot, plus partner and right for four players, then waits
     * two seconds before checking that the needed starters exist. Any player count other than 2 or
     * 4 falls through to the error branch and close().
     */
    public void startListenerThreads(String msg){
        restartThird();
        if (numPlayers ==4) {
            restartFirst();
            restartSecond();
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ie){}
        if (numPlayers == 2 && this.thirdStarter != null) notifyStatus(msg);
            else if (numPlayers==4 && this.thirdStarter != null && this.firstStarter!= null && this.secondStarter!=null) notifyStatus(msg);
            else {
            //fallita ricostruzione
                notifyChat("Errore generico");
            close();
        }
    }

    @Override
    protected void restartFirst() {
        // The old starter is cancelled before the new one is built, closing its server socket so
        // the same port can be bound again.
        firstConnection = null;
        if (firstStarter != null) firstStarter.cancel();
        firstStarter = new ListenerThread(0, partnerSocket);
        firstStarter.start();
    }

    @Override
    protected void restartSecond() {
        secondConnection = null;
        if (secondStarter != null) secondStarter.cancel();
        secondStarter = new ListenerThread(1,rightSocket);
        secondStarter.start();
    }

    @Override
    protected void restartThird() {
        thirdConnection = null;
        if (thirdStarter != null) thirdStarter.cancel();
        thirdStarter = new ListenerThread(2,leftSocket);
        thirdStarter.start();
    }

    @Override
    public void startListening() {
        if (p2pManager== null || p2pChannel==null) notifyChat("Errore inizializzazione ");
        else if (wifiManager!=null && !wifiManager.isWifiEnabled()) notifyChat("WIFI Non abilitato");
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String msg = "Non sono stati concessi i permessi per la scansione Wifi (ACCESS_COARSE_LOCATION).\nNon è possibile far partire il WiFi.\nUscire e rilanciare l'applicazione";
            notifyChat(msg);
        }
        else {
            Logger.log("Rimosso gruppo");
            // Removes any previously advertised record before a new group and record are created.
            p2pManager.clearLocalServices(p2pChannel, new WifiP2pManager.ActionListener() {     //clear anche per un vecchimnto..
                @Override
                public void onSuccess() {
                    logServer("Successo pulizia");

                    p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            logServer("Creato gruppo OK ");
                            try {
                                // Port 0 lets the system pick a free port; getLocalPort() below
                                // reads it back for the record. If any socket fails to open, the
                                // chain stops here with a chat message.
                                leftSocket = new ServerSocket(0);
                                if (numPlayers==4) {
                                    partnerSocket = new ServerSocket(0);
                                    rightSocket = new ServerSocket(0);
                                }
                                        } catch (IOException e) {
                                notifyChat("Errore creazione socket " + e.getMessage());
                                return;
                            }
                            // The record carries the listening ports as strings plus a version
                            // value. With two players and a left port of 40000 it holds
                            // BCA_Sinistra=40000, BCA_Compagno=0 and BCA_Destra=0, since the other
                            // two sockets are never opened.
                            Map<String, String> record = new HashMap<String, String>();
                            record.put("BCA_Sinistra", String.valueOf(leftSocket.getLocalPort()));
                            record.put("BCA_Versione", String.valueOf(23));
                            String partnerPort = "0";
                            String rightPort = "0";
                            if (numPlayers==4) {
                                partnerPort = String.valueOf(partnerSocket.getLocalPort());
                                rightPort = String.valueOf(rightSocket.getLocalPort());
                            }
                                record.put("BCA_Compagno", partnerPort);
                                record.put("BCA_Destra",rightPort);

                            // Published with instance name "BCA" under service type
                            // "_presence._tcp".
                            WifiP2pDnsSdServiceInfo servInfo = WifiP2pDnsSdServiceInfo.newInstance("BCA", "_presence._tcp", record);
                            p2pManager.addLocalService(p2pChannel, servInfo, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    logServer("Success Aggiunta LocalService");
                                    p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                                        @Override
                                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                            logServer("CON AVAILABLE: "+info.toString());
                                            // The group owner address is needed to rebind the
                                            // listeners, so without it everything is torn down and
                                            // the user is asked to retry.
                                            if (info.groupOwnerAddress == null) {
                                                close();
                                                notifyChat("Errore creazione gruppo, riprovare.");
                                            } else {
                                                groupOwnerAddress = info.groupOwnerAddress;
                                                String msg = "";
                                                // Builds e.g. "<adapter name> - Indirizzo server:
                                                // <ip> (<mac>)"; the name part is left out when
                                                // there is no Bluetooth adapter.
                                                if (mBluetoothAdapter!=null) msg = mBluetoothAdapter.getName()+ " - ";
                                                msg += "Indirizzo server: "+groupOwnerAddress.getHostAddress();
                                                if (wifiManager != null) {
                                                    msg = msg + " ("+wifiManager.getConnectionInfo().getMacAddress()+")";
                                                }
                                                startListenerThreads(msg);
                                            }
                                        }
                                    });
                                }
                                @Override
                                public void onFailure(int reason) {
                                    notifyChat("Errore aggiunta LocalService "+reason);
                                }
                            });
                        }
                        @Override
                        public void onFailure(int reason) {               //failure logic
                            notifyChat("Fallita creazione gruppo - Riprovare");
                        }
                    });
                }
                @Override
                public void onFailure(int reason) {               //failure logic
                        notifyChat("WiFi errore clear Local service "+reason);
                }
            });
        }
    }

    @Override
    public void close() {
        // All steps share one try, so an exception on one socket skips the rest of the block, but
        // super.close() still runs afterwards.
        try {
            // Sockets opened for the record and not yet handed to a listener are closed too.
            if (leftSocket != null) leftSocket.close();
            if (partnerSocket != null) partnerSocket.close();
            if (rightSocket != null) rightSocket.close();
            if (p2pManager != null && p2pChannel != null) {
                p2pManager.cancelConnect(p2pChannel, null);
                // Removing the group disconnects any joined clients at the P2P level, and clearing
                // services stops the advertisement.
                p2pManager.removeGroup(p2pChannel, null);            //rimuove il gruppo precedentemente creato
                p2pManager.clearLocalServices(p2pChannel, null);
            }

        } catch (Exception e) {
            logServer("errore "+e.getMessage());
        }
        super.close();
    }

    /**
     * Accepts exactly one client on one slot; the index given to the base starter selects the
     * slot.
     */
    private class ListenerThread extends ServerConnectionStarter {
        private ServerSocket serverSocket;

        public ListenerThread(int index, ServerSocket srv) {
            super(index);
            try {
                // The passed socket is closed and a new one is bound to the same port on
                // groupOwnerAddress; a backlog of 0 lets Java use its default. If this throws,
                // serverSocket stays null and run() does nothing.
                srv.close();
                if (srv.isClosed()) serverSocket = new ServerSocket(srv.getLocalPort(),0, groupOwnerAddress);
                else serverSocket = srv;

            } catch (IOException e) {
                logServer("NON riesco a riassegnare il socket");
            }
        }
        @Override
        public void cancel() {
            try {
                logServer("Cancellato");
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
                logServer("Could not close the connect socket" + e.getMessage());
            }
        }
        @Override
        public void run() {
            Socket socket = null;
            if (serverSocket != null) {
                try {
                                logServer(sigla + " - In attesa di connessione...." + serverSocket.toString());

                    // Blocks this thread until one client connects.
                    socket = serverSocket.accept();

                    logServer(sigla + " - Connessione arrivata " + socket.getInetAddress().toString() + ":" + socket.getPort());

                } catch (IOException e) {
                                        logServer(sigla + " - Socket's accept() method failed " + e.getMessage());
                    return;
                }
                // After handing the socket on, the listening socket is closed, so a slot takes
                // only one client until its restart method reopens the port.
                startConnection(socket);
                try {
                    serverSocket.close();
                } catch (IOException e) {
                                    logServer(sigla+" Errore Accept chiusura socket"+e.getMessage());
                }
            }
        }
    }

}
