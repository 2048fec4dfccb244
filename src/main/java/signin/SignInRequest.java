/*
 * Wraps a version and an AccountRequest as the argument of SignInServiceProxy.signIn, written as
 * SafeParcel fields 1 and 2 that SignInRequestCreator reads back.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import k3.AccountRequest;

public final class SignInRequest extends AbstractSafeParcelable
{
	public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
	final int version;
	final AccountRequest account;

	SignInRequest(int version, AccountRequest account)
	{
		this.version = version;
		this.account = account;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, version);
		// A null account is left out with the false flag, and the creator then keeps null.
		SafeParcelWriter.writeParcelable(dest, 2, account, flags, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
