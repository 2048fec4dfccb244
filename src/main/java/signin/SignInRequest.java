package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountRequest;

/**
 * Request sent by signIn, made of a version and an account request.
 */
public final class SignInRequest extends l3.ParcelableBase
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
		// Ids 1 and 2 must match the cases in SignInRequestCreator.
		int start = l3.ParcelWriter.beginObject(dest);
		l3.ParcelWriter.writeInt(dest, 1, version);
		l3.ParcelWriter.writeParcelable(dest, 2, account, flags, false);
		l3.ParcelWriter.finishObject(dest, start);
	}
}
