package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Token result; a null token means failure, whatever the scopes hold.
 */
public final class TokenResult extends l3.ParcelableBase implements i3.StatusResult
{
	public static final Parcelable.Creator<TokenResult> CREATOR = new TokenResultCreator();
	private final List<String> scopes;
	private final String token;

	public TokenResult(List<String> scopes, String token)
	{
		this.scopes = scopes;
		this.token = token;
	}

	@Override
	public final Status getStatus()
	{
		// The status depends only on the token; an empty or null scope list still counts as
		// success.
		return (token != null) ? Status.s : Status.w;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// Ids 1 and 2 must match the cases in TokenResultCreator.
		int start = l3.ParcelWriter.beginObject(dest);
		l3.ParcelWriter.writeStringList(dest, 1, scopes, false);
		l3.ParcelWriter.writeString(dest, 2, token, false);
		l3.ParcelWriter.finishObject(dest, start);
	}
}
