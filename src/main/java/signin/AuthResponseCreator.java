package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountResponse;
import l3.ParcelReader;

public final class AuthResponseCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.readObjectEnd(parcel);
      int version = 0;
      h3.ResultInfo result = null;
      AccountResponse account = null;

      // Fields are read in any order; any field that is missing keeps its default of 0 or null.
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            version = ParcelReader.readInt(parcel, header);
            break;
         case 2:
            result = ParcelReader.readParcelable(parcel, header, h3.ResultInfo.CREATOR);
            break;
         case 3:
            account = ParcelReader.readParcelable(parcel, header, AccountResponse.CREATOR);
            break;
         // Unknown ids are skipped so that a sender with extra fields stays compatible.
         default:
            ParcelReader.skipField(parcel, header);
         }
      }

      // Confirms the read ended exactly at the object end.
      ParcelReader.ensureAtEnd(parcel, end);
      return new AuthResponse(version, result, account);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AuthResponse[size];
   }
}
