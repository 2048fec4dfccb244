package upnp;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;
import org.xml.sax.SAXException;

import java.io.IOException;

/**
 * A UPnP Internet gateway found by GatewayFinder; the port mapping commands go to weupnp.
 */
public class UpnpGateway {

    private final GatewayDevice device;

    public UpnpGateway(GatewayDevice device) {
        this.device = device;
    }

    public boolean isConnected() throws IOException, SAXException {
        return device.isConnected();
    }

    public String getExternalAddress() throws IOException, SAXException {
        return device.getExternalIPAddress();
    }

    /**
     * Fills info with the mapping of the given external port, if there is one.
     */
    public boolean getMapping(int externalPort, String protocol, PortMappingEntry info) throws IOException, SAXException {
        return device.getSpecificPortMappingEntry(externalPort, protocol, info);
    }

    public boolean addMapping(int externalPort, int internalPort, String internalClient, String protocol, String description) throws IOException, SAXException {
        return device.addPortMapping(externalPort, internalPort, internalClient, protocol, description);
    }

    public boolean removeMapping(int externalPort, String protocol) throws IOException, SAXException {
        return device.deletePortMapping(externalPort, protocol);
    }

    /**
     * The gateway's own page as it publishes it, or its description URL when it publishes none.
     */
    public String getPublicUrl() {
        if (device.getPresentationURL() != null && device.getPresentationURL().length() > 0)
            return device.getPresentationURL();
        return device.getLocation();
    }
}
