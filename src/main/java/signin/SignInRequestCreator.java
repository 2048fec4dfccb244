package signin;

import android.os.Parcel;
import android.os.Parcelable;

import k3.AccountRequest;
import l3.ParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.readObjectEnd(parcel);
      int version = 0;
      AccountRequest account = null;

      // Fields are read in any order; a missing version stays 0 and a missing account stays null.
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            version = ParcelReader.readInt(parcel, header);
            break;
         case 2:
            account = ParcelReader.readParcelable(parcel, header, AccountRequest.CREATOR);
            break;
         // Unknown ids are skipped so that a sender with extra fields stays compatible.
         default:
            ParcelReader.skipField(parcel, header);
         }
      }

      // Confirms the read ended exactly at the object end.
      ParcelReader.ensureAtEnd(parcel, end);
      return new SignInRequest(version, account);
   }

   @Override
   public final Object[] newArray(int size) {
      return new SignInRequest[size];
   }
}
