/*
 * Rebuilds a SignInRequest by reading SafeParcel fields until the object's end: id 1 gives the
 * version and id 2 the account, while any other id is skipped. A missing field leaves version 0 or
 * account null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int version = 0;
      AccountRequest account = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            version = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            account = SafeParcelReader.createParcelable(parcel, header, AccountRequest.CREATOR);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Checks that reading stopped at the recorded end before the object is built.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new SignInRequest(version, account);
   }

   @Override
   public final Object[] newArray(int size) {
      return new SignInRequest[size];
   }
}
