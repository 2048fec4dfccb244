/*
 * Holds a sign-in outcome as a version, a status code and an optional Intent, and exposes it as a
 * Result whose Status depends only on the status code. It is written as SafeParcel fields 1 to 3
 * and read back by SignInResultCreator; SignInCallbacksStub decodes it for transaction code 3.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.api.Result;

public final class SignInResult extends AbstractSafeParcelable implements Result
{
	public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
	final int version;
	private int statusCode;
	private Intent intent;

	/**
	 * The no-argument form gives version 2, status code 0 and no Intent, so getStatus reports
	 * success.
	 */
	public SignInResult()
	{
		this(2, 0, null);
	}

	SignInResult(int version, int statusCode, Intent intent)
	{
		this.version = version;
		this.statusCode = statusCode;
		this.intent = intent;
	}

	@Override
	public final Status getStatus()
	{
		// Only status code 0 maps to RESULT_SUCCESS; any other code, negative included, maps to
		// RESULT_CANCELED.
		return (statusCode == 0) ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, version);
		SafeParcelWriter.writeInt(dest, 2, statusCode);
		SafeParcelWriter.writeParcelable(dest, 3, intent, flags, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
