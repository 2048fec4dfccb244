/*
 * Rebuilds a TokenResult by reading SafeParcel fields up to the object's end: id 1 gives the scope
 * list, id 2 the token, and other ids are skipped.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TokenResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      ArrayList<String> scopes = null;
      // If field 2 is absent the token stays null, so the rebuilt result reports RESULT_CANCELED;
      // an absent field 1 leaves scopes null.
      String token = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            scopes = SafeParcelReader.createStringList(parcel, header);
            break;
         case 2:
            token = SafeParcelReader.createString(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new TokenResult(scopes, token);
   }

   @Override
   public final Object[] newArray(int size) {
      return new TokenResult[size];
   }
}
