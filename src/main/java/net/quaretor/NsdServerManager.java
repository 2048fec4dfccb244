/*
 * Hosts a game over Wi-Fi by publishing DNS-SD services and accepting one TCP client on each.
 * startListening first checks that Wi-Fi is enabled and connected. It then binds a ServerSocket on
 * a free port for the left service, plus the right and companion services when numPlayers is 4,
 * and registers each one as a _http._tcp. service. When its service is up, each registration
 * listener sets its flag, reports readiness and starts a ServerAcceptThread on its socket with a
 * fixed index: companion 0, right 1, left 2. The restart methods start a fresh accept thread for
 * one index, and close unregisters the services before the base class closes.
 */
package net.quaretor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import game.bluetooth.BluetoothServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class NsdServerManager extends BluetoothServer {

    private NsdManager nsdManager;
    /**
     * Each listener writes this on success, so it holds the name from whichever registration
     * finished last; the system may have changed that name to resolve a conflict.
     */
    private String serviceName;
    private Context context;
    private NsdServiceInfo leftServiceInfo;
    private NsdServiceInfo rightServiceInfo;
    private NsdServiceInfo companionServiceInfo;
    /**
     * Zero until startListening reads the port the system picked for each socket.
     */
    private int leftPort;
    private int rightPort;
    private int companionPort;
    private ServerSocket leftSocket;
    private ServerSocket rightSocket;
    private ServerSocket companionSocket;

    /**
     * Each flag is set by its matching listener; the three are checked together for the
     * four-player ready message.
     */
    private boolean leftRegistered;
    private boolean rightRegistered;
    private boolean companionRegistered;

    private int randomSuffix;

    public NsdServerManager(Context context, Handler handler, int numPlayers) {
        super(context, handler, numPlayers);
        leftRegistered = false;
        rightRegistered = false;
        companionRegistered = false;
        this.context = context;
        // nextInt(9000) yields 0..8999, so the suffix falls in 100..9099; a draw of 42 gives 142,
        // which all service names of this host share.
        randomSuffix = new Random().nextInt(9000) + 100;
    }

    /**
     * Index 0 goes with the companion socket, as in companionListener; ServerAcceptThread rebinds
     * the port if that socket was closed after an earlier accept.
     */
    @Override
    protected void restartFirst() {
        firstConnection = null;
        firstStarter = new ServerAcceptThread(0, companionSocket);
        firstStarter.start();
    }

    /**
     * Index 1 pairs with the right socket, as in rightListener.
     */
    @Override
    protected void restartSecond() {
        secondConnection = null;
        secondStarter = new ServerAcceptThread(1, rightSocket);
        secondStarter.start();
    }

    /**
     * Index 2 pairs with the left socket, as in leftListener.
     */
    @Override
    protected void restartThird() {
        thirdConnection = null;
        thirdStarter = new ServerAcceptThread(2, leftSocket);
        thirdStarter.start();
    }

    @Override
    public void startListening() {
        // Only the Wi-Fi network is checked; being online through another network does not count
        // here.
        NetworkInfo wifiInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String tmsg;
        if (wifiInfo.isAvailable()) {
            if (wifiInfo.isConnected()) {
                try {
                    // Binding to port 0 lets the system choose a free port, which the service info
                    // then advertises.
                    leftSocket = new ServerSocket(0);
                    leftPort = leftSocket.getLocalPort();
                    // With two players only the left socket and service exist, and the right and
                    // companion fields stay null.
                    if (numPlayers == 4) {
                        rightSocket = new ServerSocket(0);
                        rightPort = rightSocket.getLocalPort();
                        companionSocket = new ServerSocket(0);
                        companionPort = companionSocket.getLocalPort();
                    }
                } catch (IOException e) {
                    // A bind failure is only reported to chat; registration goes on with whatever
                    // ports were set so far.
                    notifyChat("Creazione ServerSocket: " + e.getMessage());
                }
                leftServiceInfo = new NsdServiceInfo();
                // The names differ only in their final word, e.g. BCA_142_Sinistra for suffix 142.
                leftServiceInfo.setServiceName("BCA_" + randomSuffix + "_Sinistra");
                leftServiceInfo.setServiceType("_http._tcp.");
                leftServiceInfo.setPort(leftPort);
                logServer("SX - ServiceInfo: " + leftServiceInfo.toString());
                if (numPlayers == 4) {
                    rightServiceInfo = new NsdServiceInfo();
                    rightServiceInfo.setServiceName("BCA_" + randomSuffix + "_Destra");
                    rightServiceInfo.setServiceType("_http._tcp.");
                    rightServiceInfo.setPort(rightPort);
                    logServer("DX - ServiceInfo: " + rightServiceInfo.toString());
                    companionServiceInfo = new NsdServiceInfo();
                    companionServiceInfo.setServiceName("BCA_"+randomSuffix+"_Compagno");
                    companionServiceInfo.setServiceType("_http._tcp.");
                    companionServiceInfo.setPort(companionPort);
                    logServer("COMP - ServiceInfo: " + companionServiceInfo.toString());
                }
                nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                // Registration is asynchronous; accept threads start only from the listeners'
                // success callbacks.
                nsdManager.registerService(leftServiceInfo, NsdManager.PROTOCOL_DNS_SD, leftListener);
                if (numPlayers == 4) {
                    nsdManager.registerService(rightServiceInfo, NsdManager.PROTOCOL_DNS_SD, rightListener);
                    nsdManager.registerService(companionServiceInfo, NsdManager.PROTOCOL_DNS_SD, companionListener);
                }
                // Returning here keeps the chat notice for the two Wi-Fi failure cases only.
                return;
            }
            else tmsg = "Wifi NON connessa";
        }
        else {
            tmsg = "Wifi NON abilitata";
        }
        notifyChat(tmsg);
    }

    @Override
    public void close() {
        if (nsdManager != null) {
            // unregisterService needs the same listener object that was used to register, which is
            // why the listeners are fields.
            nsdManager.unregisterService(leftListener);
            if (numPlayers == 4) {
                nsdManager.unregisterService(rightListener);
                nsdManager.unregisterService(companionListener);
            }
            logServer("Server NSD STOPPED");
        }
        // Cleared so that a repeated close skips unregistering.
        nsdManager = null;
        super.close();
    }

    /**
     * Callbacks for the left service; on success the accept thread for index 2 is started on
     * leftSocket.
     */
    private NsdManager.RegistrationListener leftListener = new NsdManager.RegistrationListener() {

        @Override
        public void onRegistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            notifyChat(logServer("SX Errore: " + errorCode));
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            serviceName = serviceInfo.getServiceName();
            leftRegistered = true;
            logServer("--" + serviceInfo.toString());
            // With two players the left service is the only one, so its success alone is reported;
            // with four players, readiness waits until all three flags are set.
            if (numPlayers == 2)
                notifyStatus(logServer("SX OK (" + randomSuffix + ")"));
            else if (leftRegistered && rightRegistered && companionRegistered) {
                notifyStatus(logServer("PRONTO. (" + randomSuffix + ")"));
            }
            // Cancelling closes the previous thread's socket, which may be leftSocket itself; the
            // new thread then finds it closed and rebinds the same port.
            if (thirdStarter != null) thirdStarter.cancel();
            thirdStarter = new ServerAcceptThread(2, leftSocket);
            thirdStarter.start();
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo sinfo) {
            logServer("SX onServiceUnregistered  " + sinfo.toString());
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            logServer("SX Errore onUnregistrationFailed " + errorCode);
        }
    };

    /**
     * Callbacks for the right service; on success the thread for index 1 is started on
     * rightSocket, replacing any earlier accept thread.
     */
    private NsdManager.RegistrationListener rightListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            notifyChat(logServer("DX Errore: " + errorCode));
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            serviceName = serviceInfo.getServiceName();
            rightRegistered = true;
            if (leftRegistered && rightRegistered && companionRegistered) {
                notifyStatus(logServer("PRONTO. (" + randomSuffix + ")"));
            }
            if (secondStarter != null) secondStarter.cancel();
            secondStarter = new ServerAcceptThread(1, rightSocket);
            secondStarter.start();
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo sinfo) {
            logServer("DX onServiceUnregistered");
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            logServer("DX Errore onUnregistrationFailed " + errorCode);
        }
    };

    /**
     * Callbacks for the companion service; on success the thread for index 0 is started on
     * companionSocket, replacing any earlier accept thread.
     */
    private NsdManager.RegistrationListener companionListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            notifyChat(logServer("Comp Errore: " + errorCode));
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            serviceName = serviceInfo.getServiceName();
            companionRegistered = true;
            if (leftRegistered && rightRegistered && companionRegistered) {
                notifyStatus(logServer("PRONTO. (" + randomSuffix + ")"));
            }
            if (firstStarter != null) firstStarter.cancel();
            firstStarter = new ServerAcceptThread(0, companionSocket);
            firstStarter.start();
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo sinfo) {
            logServer("Comp onServiceUnregistered");
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo sinfo, int errorCode) {
            logServer("Comp Errore onUnregistrationFailed " + errorCode);
        }
    };

    /**
     * Thread che riceve le richieste di connessione da parte dei clienti
     */
    private class ServerAcceptThread extends ServerConnectionStarter {
        /**
         * Either the given socket or, if that one was closed, a new one on its former port; it
         * stays null when rebinding fails, and run then does nothing.
         */
        private ServerSocket serverSocket;

        public ServerAcceptThread(int index, ServerSocket serverSocket) {
            super(index);
            try {
                if (serverSocket.isClosed()) {
                    // getLocalPort still returns the bound port after close, so the replacement
                    // listens on the advertised port.
                    this.serverSocket = new ServerSocket(serverSocket.getLocalPort());
                } else
                    this.serverSocket = serverSocket;
            } catch (IOException e) {
                logServer("NON riesco a riassegnare il socket");
            }
        }

        @Override
        public void cancel() {
            try {
                logServer("Cancellato");
                serverSocket.close();
            } catch (IOException e) {
                logServer("Could not close the connect socket" + e.getMessage());
            }
        }

        @Override
        public void run() {
            Socket socket = null;
            // Waits for a single incoming connection
            if (serverSocket != null) {
                try {
                    logServer(sigla + " - In attesa di connessione...." + serverSocket.toString());
                    socket = serverSocket.accept();
                    logServer(sigla + " - Connessione arrivata " + socket.getInetAddress().toString() + ":" + socket.getPort());
                } catch (IOException e) {
                    logServer(sigla + " - Socket's accept() method failed " + e.getMessage());
                    // On any accept failure, including one caused by cancel, the thread ends
                    // without starting a connection.
                    return;
                }
                // If a connection was accepted
                startConnection(socket);
                try {
                    // Once the single client is handed over, the listening socket is closed, so a
                    // later thread for this index has to rebind the port.
                    serverSocket.close();
                } catch (IOException e) {
                    logServer(sigla + " Errore Accept chiusura socket" + e.getMessage());
                }
            }
        }
    }
}
