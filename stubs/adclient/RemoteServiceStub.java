package adclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the ads client's binder stub (AdMob is a remote service, not rebuilt): asInterface
 * turns a binder into a RemoteService, the local object when there is one.
 */
public abstract class RemoteServiceStub extends Binder implements RemoteService {
    protected RemoteServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public static RemoteService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof RemoteService) {
            return (RemoteService) local;
        }
        return new RemoteService() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
