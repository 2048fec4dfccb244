package upnp;

import org.bitlet.weupnp.PortMappingEntry;

/**
 * One port mapping as the gateway reports it (internal client, ports, protocol, description).
 */
public class MappingInfo extends PortMappingEntry {
}
