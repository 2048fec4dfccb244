/*
 * Carries a version, a ConnectionResult and an AccountResponse, which SignInCallbacksStub decodes
 * for transaction code 8, and writes them as SafeParcel fields 1, 2 and 3. AuthResponseCreator
 * reads the same ids back through CREATOR, so the ids here and there must change together.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.ConnectionResult;

import k3.AccountResponse;

public final class AuthResponse extends AbstractSafeParcelable
{
	public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
	final int version;
	private final ConnectionResult result;
	private final AccountResponse account;

	AuthResponse(int version, ConnectionResult result, AccountResponse account)
	{
		this.version = version;
		this.result = result;
		this.account = account;
	}

	public final ConnectionResult getResult()
	{
		return result;
	}

	public final AccountResponse getAccount()
	{
		return account;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, version);
		// With the false flag a null result or account is left out of the parcel, and the creator
		// then keeps null for it.
		SafeParcelWriter.writeParcelable(dest, 2, result, flags, false);
		SafeParcelWriter.writeParcelable(dest, 3, account, flags, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
