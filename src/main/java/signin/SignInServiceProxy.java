/*
 * Calls the ISignInService binder: signIn writes the request parcel and then the callbacks binder,
 * in that order, and sends them as transaction code 12.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import v3.ParcelCodec;

public final class SignInServiceProxy extends v3.BaseProxy {
   SignInServiceProxy(IBinder binder) {
      super(binder, "com.google.android.gms.signin.internal.ISignInService");
   }

   public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
      Parcel data = this.obtainData();
      ParcelCodec.writeParcelable(data, request);
      ParcelCodec.writeBinder(data, callbacks);
      this.sendTransaction(12, data);
   }
}
