/*
 * Opens an internet game server behind a home router. It asks the Wi-Fi gateway, over UPnP, to
 * forward consecutive TCP ports starting at 53126 to this device, then listens on those ports.
 * startListening checks Wi-Fi and addresses on the calling thread. A background thread then finds
 * and selects the gateway, checks its external address, maps one port for two players or three for
 * four, opens a ServerSocket per mapped port and starts an acceptor for each through the restart
 * methods. The gateway and the port fields are shared with unmapPorts, which close runs on its own
 * thread to remove the recorded mappings.
 */
package app.portmap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import game.bluetooth.BluetoothServer;

import it.dalnevia.burracoconamici.VG;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.ParserConfigurationException;

import org.bitlet.weupnp.PortMappingEntry;
import org.xml.sax.SAXException;

import utils.Logger;

import upnp.GatewayFinder;
import upnp.UpnpGateway;

/**
 * Seat slots of the superclass are filled here from TCP sockets: slot 0 listens on the north port,
 * slot 1 on east and slot 2 on west.
 */
public class PortMappingServer extends BluetoothServer {
    private final Context context;
    // Socket server
    private ServerSocket westSocket;
    private ServerSocket eastSocket;
    private ServerSocket northSocket;
    /**
     * Next port to map. It is reset to 53126 at the start of each mapping run and incremented once
     * per extra seat, so four players use 53126 (west), 53127 (east) and 53128 (north).
     */
    private int mappingPort = 53126;
    private String gatewayAddress;
    private Inet4Address publicAddress = null;
    private Inet4Address localAddress = null;
    /**
     * Ports mapped for each seat; 0 means not mapped, and unmapPorts skips any seat whose port is
     * not above 0.
     */
    public int westPort = 0;
    public int eastPort = 0;
    public int northPort = 0;
    /**
     * Gateway chosen by the mapping thread. It stays null until one is selected, and both
     * unmapPorts and close do nothing while it is null.
     */
    UpnpGateway upnpGateway = null;


    public PortMappingServer(Context context, Handler handler, int numPlayers) {
        super(context, handler, numPlayers);
        this.context = context;
    }


    /**
     * Asks the gateway to drop each seat mapping whose port is above 0. A false result is only
     * logged, while an IOException or SAXException skips the remaining removals and is logged
     * once.
     */
    private void unmapPorts() {
        if (upnpGateway == null)
            return;
        try {
            if (westPort > 0) {
                if (upnpGateway.removeMapping(westPort, "TCP")) {
                    Logger.log("OK unmappata SX");
                } else {
                    Logger.log("Errore umapper SX");
                }
            }
            if (eastPort > 0) {
                if (upnpGateway.removeMapping(eastPort, "TCP")) {
                    Logger.log("OK unmappata DX");
                } else {
                    Logger.log("Errore umapper DX");
                }
            }
            if (northPort > 0) {
                if (upnpGateway.removeMapping(northPort, "TCP")) {
                    Logger.log("OK unmappata CO");
                } else {
                    Logger.log("Errore umapper CO");
                }
            }
        } catch (IOException | SAXException e) {
            Logger.log("Errore unamap " + e.getMessage());
        }
    }


    /**
     * Clears slot 0 and cancels its previous acceptor, which closes that acceptor's listening
     * socket, then starts a new acceptor on the north socket.
     */
    @Override
    protected void restartFirst() {
        // reset connection
        firstConnection = null;
        // stop last connection checker
        if (firstStarter != null) {
            firstStarter.cancel();
        }
        // A new acceptor is built because a cancelled one has closed its own listening socket and
        // cannot listen again.
        firstStarter = new ServerAcceptor(0, northSocket);
        firstStarter.start();
    }


    @Override
    protected void restartSecond() {
        // reset connection
        secondConnection = null;
        if (secondStarter != null) {
            secondStarter.cancel();
        }
        secondStarter = new ServerAcceptor(1, eastSocket);
        secondStarter.start();
    }


    @Override
    protected void restartThird() {
        // reset connection
        thirdConnection = null;
        if (thirdStarter != null) {
            thirdStarter.cancel();
        }
        thirdStarter = new ServerAcceptor(2, westSocket);
        thirdStarter.start();
    }

    @Override
    public void startListening() {
        // Both addresses are values recorded before this call. They are compared below with the
        // live Wi-Fi address and with the gateway's external address.
        localAddress = VG.getInstance().localAddress;
        publicAddress = VG.getInstance().publicAddress;

        WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wManager.isWifiEnabled()) {
            notifyChat("Wifi disattivato");
            return;
        }
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            notifyChat("Wifi NON è connesso");
            return;
        }

        final WifiInfo wInfo = wManager.getConnectionInfo();
        final DhcpInfo dhcpInfo = wManager.getDhcpInfo();
        // Current Wi-Fi address, must match the one known at startup
        int ip = wInfo.getIpAddress();
        // WifiInfo packs the IPv4 address with the first octet in the lowest byte, so 0x0101A8C0
        // formats as 192.168.1.1.
        String ipString = String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        // A different address from the one recorded at startup means the network changed, and
        // mappings made now would point at a stale host. An address not yet known is reported by
        // the check below.
        if (localAddress != null && !ipString.equalsIgnoreCase(VG.getInstance().localAddress.getHostAddress())) {
            notifyChat("Cambio connessione, provare a riavviare applicazione\nPrima: " + VG.getInstance().localAddress.getHostAddress()
                    + "\nAdesso: " + ipString);
            return;
        }

        // The gateway is packed the same way. A value of 0 means DHCP gave no gateway; it is
        // checked only after formatting.
        int gatewayIp = dhcpInfo.gateway;
        gatewayAddress = String.format("%d.%d.%d.%d",
                (gatewayIp & 0xff),
                (gatewayIp >> 8 & 0xff),
                (gatewayIp >> 16 & 0xff),
                (gatewayIp >> 24 & 0xff));
        if (gatewayIp == 0) {
            notifyChat("Gateway non valido");
            return;
        }
        // Both addresses are required: the local one is the mapping target and bind address, and
        // the public one is checked against the gateway.
        if (publicAddress == null || localAddress == null) {
            notifyChat("Non sono riuscito a recuperare il mio indirizzo internet pubblico\nProvare a riavviare l'applicazione");
            return;
        }

        logServer("vai col thread");

        // collego le porte
        Thread portMappinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logServer("Start Thread");
                // Each start maps from the first port again.
                mappingPort = 53126;
                // Discovery and mapping are network requests, so they run on this thread and
                // report back only through logServer, notifyChat and notifyStatus.
                try {
                    GatewayFinder mFinder = new GatewayFinder();

                    // Discovery is limited to the DHCP gateway address. An empty result and a null
                    // selection end in the same IOException, which is caught below.
                    if (mFinder.findGateways(gatewayAddress, localAddress).isEmpty()) {
                        throw new IOException("Nessun gatewy Upnp trovato. Controllare la funzione sul router !!!");
                    }

                    upnpGateway = mFinder.selectGateway();
                    if (upnpGateway == null) {
                        throw new IOException("Nessun gatewy Upnp trovato. Controllare la funzione sul router !!!");
                    }
                    // When the gateway's external address differs from the recorded public
                    // address, setup stops before any mapping is added.
                    if (!upnpGateway.getExternalAddress().equalsIgnoreCase(publicAddress.getHostAddress())) {
                        throw new IOException("IP pubblici diversi, sei dietro a un doppio router ?");
                    }

                    // One entry object is reused for all three lookups; getMapping fills it when
                    // the port is already mapped.
                    PortMappingEntry mInfo = new PortMappingEntry();
                    // An existing mapping is kept only if it already points at this device, and a
                    // mapping to another host aborts the run. A free port is mapped with the same
                    // external and internal number.
                    if (upnpGateway.getMapping(mappingPort, "TCP", mInfo)) {
                        logServer("Porta SX " + mappingPort + " gia mappata a " +
                                mInfo.getInternalClient());
                        if (!mInfo.getInternalClient().equalsIgnoreCase(localAddress.getHostAddress())) {
                            throw new IOException("Porta OVEST già mappata su altro indirizzo.");
                        } else {
                            westPort = mappingPort;
                        }
                    } else {
                        logServer("Porta SX " + westPort + " OK ");
                        if (upnpGateway.addMapping(
                                mappingPort,
                                mappingPort,
                                localAddress.getHostAddress(),
                                "TCP",
                                "BCA_OVEST")) {
                            westPort = mappingPort;
                        } else {
                            throw new IOException("Errore mappatura porta OVEST");
                        }
                    }
                    // Four players also need the east and north seats, on the next two ports,
                    // under the same reuse-or-add rule. For two players only west is mapped.
                    if (numPlayers == 4) {
                        mappingPort++;
                        if (upnpGateway.getMapping(mappingPort, "TCP", mInfo)) {
                            logServer("Porta DX " + mappingPort + " gia mappata a " +
                                    mInfo.getInternalClient());
                            if (!mInfo.getInternalClient().equalsIgnoreCase(localAddress.getHostAddress())) {
                                throw new IOException("Porta EST già mappata su altro indirizzo.");
                            } else {
                                eastPort = mappingPort;
                            }
                        } else {
                            logServer("Porta DX " + eastPort + " OK ");
                            if (upnpGateway.addMapping(
                                    mappingPort,
                                    mappingPort,
                                    localAddress.getHostAddress(),
                                    "TCP",
                                    "BCA_EST")) {
                                eastPort = mappingPort;
                            } else {
                                throw new IOException("Errore mappatura porta EST");
                            }
                        }
                        mappingPort++;
                        if (upnpGateway.getMapping(mappingPort, "TCP", mInfo)) {
                            logServer("Porta CO " + mappingPort + " gia mappata a " +
                                    mInfo.getInternalClient());
                            if (!mInfo.getInternalClient().equalsIgnoreCase(localAddress.getHostAddress())) {
                                throw new IOException("Porta NORD già mappata su altro indirizzo.");
                            } else {
                                northPort = mappingPort;
                            }
                        } else {
                            logServer("Porta Co " + westPort + " OK ");
                            if (upnpGateway.addMapping(
                                    mappingPort,
                                    mappingPort,
                                    localAddress.getHostAddress(),
                                    "TCP",
                                    "BCA_NORD")) {
                                northPort = mappingPort;
                            } else {
                                throw new IOException("Errore mappatura porta NORD");
                            }
                        }
                    }
                    // activate the server sockets
                    switch (numPlayers) {
                        // Two players open only the west socket, served by slot 2 through
                        // restartThird.
                        case 2:
                            try {
                                // Backlog 0 lets ServerSocket pick its default. On failure the
                                // mappings are removed so the router stops forwarding to a port
                                // with no listener.
                                westSocket = new ServerSocket(westPort, 0, localAddress);
                            } catch (IOException e) {
                                unmapPorts();
                                notifyChat("Errore socket: " + e.getMessage());
                                return;
                            }
                            restartThird();
                            notifyStatus("Server internet pronto su " + upnpGateway.getPublicUrl() + " inviti a " + publicAddress.getHostAddress());
                            break;
                        case 4:
                            try {
                                westSocket = new ServerSocket(westPort, 0, localAddress);
                                eastSocket = new ServerSocket(eastPort, 0, localAddress);
                                northSocket = new ServerSocket(northPort, 0, localAddress);
                            } catch (IOException e) {
                                // Sockets created before the one that threw were assigned and are
                                // closed here. The one that threw was never assigned, and all
                                // mappings are then removed.
                                if (westSocket != null) westSocket.close();
                                if (eastSocket != null) eastSocket.close();
                                unmapPorts();
                                notifyChat("Errore socket: " + e.getMessage());
                                return;
                            }
                            // Each restart builds an acceptor that closes the socket just opened
                            // and binds a new one on the same port and address, so these sockets
                            // must exist before the restarts run.
                            restartThird();
                            restartSecond();
                            restartFirst();
                            notifyStatus("Server internet pronto su " + upnpGateway.getPublicUrl());
                            break;
                    }
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    // A failure during discovery or mapping removes whatever seat ports are
                    // recorded and reports the error message in chat.
                    unmapPorts();
                    notifyChat("Errore creazione server " + e.getMessage());
                }


            }
        });

        portMappinThread.start();
    }


    @Override
    public void close() {
        // With no gateway selected, the method returns at once, before super.close().
        if (upnpGateway == null)
            return;

        // scollego le porte
        Thread closePortsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                unmapPorts();
            }
        });

        closePortsThread.start();

        super.close();
    }


    /**
     * Listens once on one seat port and hands the first accepted socket to startConnection, then
     * stops listening.
     */
    private class ServerAcceptor extends ServerConnectionStarter {
        private ServerSocket acceptSocket;

        public ServerAcceptor(int index, ServerSocket socket) {
            super(index);
            try {
                // The given socket is closed, and a new ServerSocket is bound to its former port
                // and address, so this acceptor alone owns its listening socket. The original is
                // kept only if close left it open. An IOException leaves acceptSocket null, and
                // run then returns at once.
                socket.close();
                if (socket.isClosed()) {
                    acceptSocket = new ServerSocket(socket.getLocalPort(), 0, socket.getInetAddress());
                } else {
                    acceptSocket = socket;
                }
            } catch (IOException e) {
                logServer("NON riesco a riassegnare il socket");
            }

        }


        @Override
        public void cancel() {
            // Closing acceptSocket makes a blocked accept() in run throw, which ends the thread
            // through its catch branch.
            try {
                logServer("Cancellato");
                if (acceptSocket != null) acceptSocket.close();
            } catch (IOException e) {
                logServer("Could not close the connect socket" + e.getMessage());
            }
        }


        @Override
        public void run() {
            if (acceptSocket == null) {
                return;
            }

            Socket socket;
            // Block until a connection is received
            try {
                logServer(sigla + " - In attesa di connessione...." + acceptSocket.toString());
                // Blocks until a client connects or cancel closes the socket.
                socket = acceptSocket.accept();
                logServer(sigla + " - Connessione arrivata " + socket.getInetAddress().toString() + ":" + socket.getPort());
            } catch (IOException e) {
                logServer(sigla + " - Socket's accept() method failed " + e.getMessage());
                return;
            }

            // Only one client per seat is accepted. The listening socket is closed afterwards, so
            // the port takes no more connections until a restart creates a new acceptor.
            startConnection(socket);

            try {
                acceptSocket.close();
            } catch (IOException e) {
                logServer(sigla + " Errore Accept chiusura socket" + e.getMessage());
            }
        }
    }
}
