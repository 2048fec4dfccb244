package events;

import android.net.nsd.NsdServiceInfo;

/** A network service (NSD) server picked in the scan dialog. */
public class NsdServerEvent {
    public final NsdServiceInfo service;

    public NsdServerEvent(NsdServiceInfo service) {
        this.service = service;
    }
}
