package events;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/** A Wi-Fi Direct server picked in the scan dialog, with the port its game listens on. */
public class ConnectDeviceEvent {
    public final WifiP2pDevice device;
    public final int port;
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;

    public ConnectDeviceEvent(WifiP2pDevice device, int port, WifiP2pManager manager, WifiP2pManager.Channel channel) {
        this.device = device;
        this.port = port;
        this.manager = manager;
        this.channel = channel;
    }
}
