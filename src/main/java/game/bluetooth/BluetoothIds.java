package game.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Classe di servizio che mantiene gli UUID Bluetooth usati
 * dai giocatori e dal server
 */
public class BluetoothIds {

    /**
     * Indexed by seat 0 to 3; the server uses seat 3 for itself in its handshake reply.
     */
    private static final String[] POSITION_NAMES = new String[] {
            "Nord",
            "Est",
            "Ovest",
            "Sud"
    };

    /**
     * Only three entries, for the client seats 0 to 2. Seat 3 has a name but no UUID, so either
     * UUID method throws ArrayIndexOutOfBoundsException for it.
     */
    public static final String[] SERVICE_UUIDS = new String[]{
            "805c1ac2-4e6b-4659-b94f-426341624361",
            "f513bdfa-916e-488f-bc04-426341624361",
            "8f0b6257-a74f-428c-8786-426341624361"
    };

    /**
     * Restituisce l'UUID relativo al seggio specificato
     *
     * @param position il seggio di cui si vuole l'UUID
     * @return l'UUID relativo al seggio
     */
    public static UUID getUuidForAdapter(int position, BluetoothAdapter adapter)
    {
        return UUID.fromString(SERVICE_UUIDS[position]);
    }

    /**
     * Restituisce l'UUID relativo al seggio specificato
     *
     * @param position il seggio di cui si vuole l'UUID
     * @return l'UUID relativo al seggio
     */
    public static UUID getUuidForDevice(int position, BluetoothDevice device)
    {
        return UUID.fromString(SERVICE_UUIDS[position]);
    }

    /**
     * Restituisce il nome in italiano del seggio dato in input.
     *
     * @param position il seggio di cui si vuole il nome
     * @return il nome del seggio
     */
    public static String getPositionName(int position)
    {
        return POSITION_NAMES[position];
    }

}
