/*
 * Rebuilds a SignInResult by reading SafeParcel fields up to the object's end, mapping ids 1, 2
 * and 3 to version, status code and Intent and skipping any other id.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int version = 0;
      // A missing status code stays 0, which getStatus treats as success; a missing version stays
      // 0, unlike the 2 the no-argument constructor uses.
      int statusCode = 0;
      Intent intent = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            version = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            statusCode = SafeParcelReader.readInt(parcel, header);
            break;
         case 3:
            intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new SignInResult(version, statusCode, intent);
   }

   @Override
   public final Object[] newArray(int size) {
      return new SignInResult[size];
   }
}
