package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountResponse;

/**
 * Response delivered to onAuthResponse by transaction code 8; result and account may be null.
 */
public final class AuthResponse extends l3.ParcelableBase
{
	public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
	final int version;
	private final h3.ResultInfo result;
	private final AccountResponse account;

	AuthResponse(int version, h3.ResultInfo result, AccountResponse account)
	{
		this.version = version;
		this.result = result;
		this.account = account;
	}

	public final h3.ResultInfo getResult()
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
		// Ids 1 to 3 must match the cases in AuthResponseCreator.
		int start = l3.ParcelWriter.beginObject(dest);
		l3.ParcelWriter.writeInt(dest, 1, version);
		l3.ParcelWriter.writeParcelable(dest, 2, result, flags, false);
		l3.ParcelWriter.writeParcelable(dest, 3, account, flags, false);
		l3.ParcelWriter.finishObject(dest, start);
	}
}
