/*
 * Rebuilds an AuthResponse from a parcel by walking its SafeParcel fields, in whatever order they
 * appear, until the object's end position. Field ids 1 to 3 fill version, result and account; a
 * field that is absent leaves 0 or null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountResponse;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.ConnectionResult;

public final class AuthResponseCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int version = 0;
      ConnectionResult result = null;
      AccountResponse account = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            version = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            result = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
            break;
         case 3:
            account = SafeParcelReader.createParcelable(parcel, header, AccountResponse.CREATOR);
            break;
         default:
            // Unknown ids are skipped rather than rejected, so a parcel with extra fields still
            // reads.
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Checks that reading stopped exactly at the object's end before the result is built.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new AuthResponse(version, result, account);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AuthResponse[size];
   }
}
