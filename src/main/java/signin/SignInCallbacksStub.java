/*
 * Receives sign-in callbacks as binder transactions under the ISignInCallbacks descriptor and
 * decodes each one's arguments from the data parcel. Only code 8 passes its result on, to
 * onAuthResponse with the decoded AuthResponse; codes 3, 4, 6, 7 and 9 are read and dropped.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.ConnectionResult;

import v3.ParcelCodec;

public abstract class SignInCallbacksStub extends v3.BaseStub implements SignInCallbacks {
   public SignInCallbacksStub() {
      super("com.google.android.gms.signin.internal.ISignInCallbacks");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      // i dati vengono letti anche quando non sono usati
      switch(code) {
      case 3:
         ConnectionResult result = ParcelCodec.readParcelable(data, ConnectionResult.CREATOR);
         SignInResult signInResult = ParcelCodec.readParcelable(data, SignInResult.CREATOR);
         break;
      case 4:
         Status status = ParcelCodec.readParcelable(data, Status.CREATOR);
         break;
      // Any code not listed returns false without writing a reply; where default sits among the
      // cases does not change which case matches, so codes 6 to 9 are still handled.
      default:
         return false;
      case 6:
         Status otherStatus = ParcelCodec.readParcelable(data, Status.CREATOR);
         break;
      case 7:
         Status accountStatus = ParcelCodec.readParcelable(data, Status.CREATOR);
         GoogleSignInAccount account = ParcelCodec.readParcelable(data, GoogleSignInAccount.CREATOR);
         break;
      case 8:
         AuthResponse authResponse = ParcelCodec.readParcelable(data, AuthResponse.CREATOR);
         this.onAuthResponse(authResponse);
         break;
      case 9:
         TokenResult tokenResult = ParcelCodec.readParcelable(data, TokenResult.CREATOR);
         break;
      }
      reply.writeNoException();
      return true;
   }
}
