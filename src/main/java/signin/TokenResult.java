/*
 * Carries a list of scopes and a token as a Result and writes them as SafeParcel fields 1 and 2,
 * read back by TokenResultCreator. SignInCallbacksStub decodes it for transaction code 9.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.api.Result;

import java.util.List;

public final class TokenResult extends AbstractSafeParcelable implements Result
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
		// Success depends only on the token being non-null; the scopes, null or not, play no part.
		return (token != null) ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeStringList(dest, 1, scopes, false);
		SafeParcelWriter.writeString(dest, 2, token, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
