package adclient;

import android.os.IInterface;

/**
 * Stand-in for the ads client's remote service interface (AdMob is a remote service, not
 * rebuilt): only the binder it stands for.
 */
public interface RemoteService extends IInterface {
    String DESCRIPTOR = "adclient.RemoteService";
}
