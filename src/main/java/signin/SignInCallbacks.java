package signin;

import android.os.IInterface;

/**
 * Callbacks of the sign-in service; SignInCallbacksStub delivers transaction code 8 here.
 */
public interface SignInCallbacks extends IInterface {
   void onAuthResponse(AuthResponse response);
}
