/*
 * Robolectric tests of the sign-in messages and binder classes. AuthResponse, SignInRequest,
 * SignInResult and TokenResult are round-tripped through their CREATORs, then parsed with unknown
 * fields, with missing fields and with a wrong declared length. Further cases cover how the status
 * is derived, the proxy's transaction layout and the callback stub's dispatch by code. The helpers
 * build field-tagged parcels with SafeParcelWriter and compare marshalled bytes.
 */
package signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k3.AccountRequest;
import k3.AccountResponse;
import v3.ParcelCodec;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The interface token every test call to the callbacks stub must begin with.
     */
    private static final String CALLBACKS = "com.google.android.gms.signin.internal.ISignInCallbacks";

    /**
     * Records each AuthResponse the stub delivers, so tests can count deliveries.
     */
    private static final class RecordingCallbacks extends SignInCallbacksStub {
        final List<AuthResponse> responses = new ArrayList<>();

        @Override
        public void onAuthResponse(AuthResponse response) {
            responses.add(response);
        }
    }

    /** A parcel holding one field-tagged object with the given fields, positioned at its start. */
    private static Parcel object(Consumer<Parcel> fields) {
        // beginObjectHeader reserves a size word that finishObjectHeader fills with the bytes
        // written since; rewinding lets a CREATOR start at the header.
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        fields.accept(parcel);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * The marshalled bytes are compared between an object and its copy.
     */
    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    /** Writes value, reads it back with creator and checks that the copy writes the same bytes. */
    private static <T extends Parcelable> T assertRoundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The read must consume exactly what was written, and the copy must write the same bytes,
        // so a dropped or altered field fails here.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertArrayEquals(bytes(value), bytes(copy));
        return copy;
    }

    @Test
    public void everyMessageRoundTripsThroughItsCreator() {
        // Nested ConnectionResult and AccountResponse values must survive the round trip with
        // their codes.
        AuthResponse auth = assertRoundTrip(new AuthResponse(1, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED),
                new AccountResponse(new ConnectionResult(ConnectionResult.SUCCESS))), AuthResponse.CREATOR);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, auth.getResult().getErrorCode());
        assertTrue(auth.getAccount().getResult().isSuccess());
        SignInRequest request = assertRoundTrip(new SignInRequest(1, new AccountRequest(new Account("a@b.it", "com.google"))),
                SignInRequest.CREATOR);
        assertEquals("a@b.it", request.account.getAccount().name);
        assertRoundTrip(new SignInResult(2, 4, new Intent("signin.RESOLVE")), SignInResult.CREATOR);
        assertRoundTrip(new TokenResult(Arrays.asList("email", "profile"), "token"), TokenResult.CREATOR);
    }

    @Test
    public void statusIsSuccessForCodeZeroAndForAToken() {
        // SignInResult is success by default and canceled for code -1; TokenResult is success only
        // when a token is present.
        assertEquals(Status.RESULT_SUCCESS, new SignInResult().getStatus());
        assertEquals(Status.RESULT_CANCELED, new SignInResult(2, -1, null).getStatus());
        assertEquals(Status.RESULT_SUCCESS, new TokenResult(null, "token").getStatus());
        assertEquals(Status.RESULT_CANCELED, new TokenResult(Arrays.asList("email"), null).getStatus());
    }

    @Test
    public void unknownFieldsAreSkippedAndMissingFieldsKeepTheirDefaults() {
        // An unknown field 99 precedes field 1 holding 3, so each creator must skip it and keep
        // defaults for the fields it does not find.
        Parcel versionOnly = object(p -> {
            SafeParcelWriter.writeString(p, 99, "from a newer sender", false);
            SafeParcelWriter.writeInt(p, 1, 3);
        });
        AuthResponse auth = AuthResponse.CREATOR.createFromParcel(versionOnly);
        assertEquals(3, auth.version);
        assertNull(auth.getResult());
        assertNull(auth.getAccount());
        // The same bytes are rewound and read by the next creator.
        versionOnly.setDataPosition(0);
        SignInRequest request = SignInRequest.CREATOR.createFromParcel(versionOnly);
        assertEquals(3, request.version);
        assertNull(request.account);
        versionOnly.setDataPosition(0);
        SignInResult result = SignInResult.CREATOR.createFromParcel(versionOnly);
        assertEquals(3, result.version);
        assertEquals(Status.RESULT_SUCCESS, result.getStatus());
        // Field 99 is skipped and field 2 supplies the token, which makes the status success.
        TokenResult token = TokenResult.CREATOR.createFromParcel(object(p -> {
            SafeParcelWriter.writeInt(p, 99, 7);
            SafeParcelWriter.writeString(p, 2, "token", false);
        }));
        assertEquals(Status.RESULT_SUCCESS, token.getStatus());
    }

    @Test
    public void aReadThatDoesNotEndAtTheObjectEndFails() {
        for (Parcelable.Creator<?> creator : Arrays.asList(AuthResponse.CREATOR, SignInRequest.CREATOR,
                SignInResult.CREATOR, TokenResult.CREATOR)) {
            Parcel parcel = object(p -> SafeParcelWriter.writeInt(p, 99, 7));
            // the object claims 4 bytes, its one field takes 8
            parcel.setDataPosition(4);
            parcel.writeInt(4);
            parcel.setDataPosition(0);
            // Every creator must reject the object with ParseException instead of returning a
            // value.
            assertThrows(SafeParcelReader.ParseException.class, () -> creator.createFromParcel(parcel));
        }
    }

    @Test
    public void signInSendsTransaction12WithTheRequestThenTheCallbacks() throws Exception {
        List<Object> received = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws unless the proxy wrote the ISignInService token first;
                // the request, then the callbacks binder, must follow in that order.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                received.add(code);
                received.add(ParcelCodec.readParcelable(data, SignInRequest.CREATOR));
                received.add(data.readStrongBinder());
                reply.writeNoException();
                return true;
            }
        };
        RecordingCallbacks callbacks = new RecordingCallbacks();
        // Request version 2 with no account; the service checks code 12 and reads both arguments
        // back.
        new SignInServiceProxy(service).signIn(new SignInRequest(2, null), callbacks);
        assertEquals(12, received.get(0));
        assertEquals(2, ((SignInRequest) received.get(1)).version);
        // Inside one process readStrongBinder returns the same local object that was sent.
        assertSame(callbacks, received.get(2));
    }

    @Test
    public void callbacksStubDeliversCode8DropsTheKnownOthersAndRefusesUnknownCodes() throws Exception {
        RecordingCallbacks callbacks = new RecordingCallbacks();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        ParcelCodec.writeParcelable(data, new AuthResponse(5, null, null));
        Parcel reply = Parcel.obtain();
        // Code 8 carries an AuthResponse: transact returns true, the reply holds only the
        // no-exception header, and the response reaches responses.
        assertTrue(callbacks.transact(8, data, reply, 0));
        reply.readException();
        assertEquals(5, callbacks.responses.get(0).version);

        // code -> how many arguments it reads; each is sent as an absent parcelable
        int[][] dropped = {{3, 2}, {4, 1}, {6, 1}, {7, 2}, {9, 1}};
        // Each known code must consume all its null markers, reply with only the no-exception
        // header and deliver nothing.
        for (int[] call : dropped) {
            data = Parcel.obtain();
            data.writeInterfaceToken(CALLBACKS);
            for (int i = 0; i < call[1]; i++) {
                data.writeInt(0);
            }
            reply = Parcel.obtain();
            assertTrue(callbacks.transact(call[0], data, reply, 0));
            assertEquals(0, data.dataAvail());
            reply.readException();
            assertEquals(0, reply.dataAvail());
        }
        // Only the code-8 call reached onAuthResponse.
        assertEquals(1, callbacks.responses.size());

        data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        reply = Parcel.obtain();
        // An unknown code is refused with false, and nothing is written to the reply.
        assertFalse(callbacks.transact(5, data, reply, 0));
        assertEquals(0, reply.dataSize());
    }
}
