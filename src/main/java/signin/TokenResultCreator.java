package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import l3.ParcelReader;

public final class TokenResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.readObjectEnd(parcel);
      ArrayList<String> scopes = null;
      String token = null;

      // Fields are read in any order; a missing field stays null.
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            scopes = ParcelReader.readStringList(parcel, header);
            break;
         case 2:
            token = ParcelReader.readString(parcel, header);
            break;
         // Unknown ids are skipped so that a sender with extra fields stays compatible.
         default:
            ParcelReader.skipField(parcel, header);
         }
      }

      // Confirms the read ended exactly at the object end.
      ParcelReader.ensureAtEnd(parcel, end);
      return new TokenResult(scopes, token);
   }

   @Override
   public final Object[] newArray(int size) {
      return new TokenResult[size];
   }
}
