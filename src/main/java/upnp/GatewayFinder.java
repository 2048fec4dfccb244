package upnp;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Finds the UPnP Internet gateway by asking one given router (unicast SSDP M-SEARCH on port
 * 1900), not the whole network; the reply's description is read by weupnp.
 */
public class GatewayFinder {

    private static final String[] SEARCH_TYPES = {
            "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANPPPConnection:1"
    };

    private static final int TIMEOUT = 3000;

    private final List<UpnpGateway> gateways = new ArrayList<UpnpGateway>();

    /**
     * Asks the router at gatewayAddress, from localAddress, for each gateway search type in turn
     * and keeps the first gateway that answers.
     *
     * @return the gateways found (empty when the router does not answer as a UPnP gateway)
     */
    public List<UpnpGateway> findGateways(String gatewayAddress, InetAddress localAddress)
            throws IOException, SAXException, ParserConfigurationException {
        gateways.clear();
        InetAddress gateway = InetAddress.getByName(gatewayAddress);
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localAddress, 0));
        try {
            socket.setSoTimeout(TIMEOUT);
            for (String searchType : SEARCH_TYPES) {
                String request = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + gatewayAddress + ":" + GatewayDiscover.PORT + "\r\n"
                        + "ST: " + searchType + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\n"
                        + "\r\n";
                byte[] data = request.getBytes();
                socket.send(new DatagramPacket(data, data.length, gateway, GatewayDiscover.PORT));

                // Replies from other hosts are ignored; the wait ends at the timeout.
                while (true) {
                    DatagramPacket reply = new DatagramPacket(new byte[1536], 1536);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (!gateway.equals(reply.getAddress()))
                        continue;
                    GatewayDevice device = parseReply(new String(reply.getData(), 0, reply.getLength()));
                    if (device.getLocation() == null)
                        continue;
                    device.setLocalAddress(localAddress);
                    device.loadDescription();
                    gateways.add(new UpnpGateway(device));
                    return gateways;
                }
            }
        } finally {
            socket.close();
        }
        return gateways;
    }

    /**
     * The first gateway found that reports its Internet connection up, or null.
     */
    public UpnpGateway selectGateway() {
        for (UpnpGateway gateway : gateways) {
            try {
                if (gateway.isConnected())
                    return gateway;
            } catch (IOException | SAXException e) {
                // not usable, try the next one
            }
        }
        return null;
    }

    // SSDP reply: an HTTP status line and "NAME: value" headers, names in any case.
    private GatewayDevice parseReply(String reply) {
        GatewayDevice device = new GatewayDevice();
        for (String line : reply.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("LOCATION"))
                device.setLocation(value);
            else if (name.equalsIgnoreCase("ST"))
                device.setSt(value);
        }
        return device;
    }
}
