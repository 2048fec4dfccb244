package events;

import android.bluetooth.BluetoothDevice;

/** A Bluetooth server device picked in the scan dialog. */
public class BluetoothServerEvent {
    public final BluetoothDevice device;

    public BluetoothServerEvent(BluetoothDevice device) {
        this.device = device;
    }
}
