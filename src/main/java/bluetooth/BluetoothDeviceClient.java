/*
 * Connects this client to a Bluetooth server device on a background thread, opening an RFCOMM
 * socket to the service UUID picked from the seat position and the device. A connected socket goes
 * to a new ClientReadThread that is stored in connection and started. A failure is reported
 * through the handler, the socket is closed and disconnect() runs.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import game.bluetooth.BluetoothClient;
import game.bluetooth.BluetoothIds;

import java.io.IOException;

/**
 * Client that joins a Bluetooth server on the RFCOMM service of its own seat.
 */
public class BluetoothDeviceClient extends BluetoothClient {

    private final BluetoothDevice device;

    public BluetoothDeviceClient(Context context, Handler handler, int position, String name, BluetoothDevice device) {
        super(context, handler, position, name);
        this.device = device;
    }

    @Override
    public void connect() {
        // connect() blocks until the server accepts or fails, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    log("Connessione a " + device.getAddress());
                    socket = device.createRfcommSocketToServiceRecord(BluetoothIds.getUuidForDevice(position, device));
                    socket.connect();
                    log("Connesso " + device.getAddress());
                } catch (IOException e) {
                    String text = "Fallita connessione a " + device.getName() + " (" + device.getAddress() + ") - " + e.getMessage();
                    // Message code 1 carries the text's byte length in arg1 and the bytes
                    // themselves as obj.
                    handler.obtainMessage(1, text.getBytes().length, 0, text.getBytes()).sendToTarget();
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException e2) {
                        log("Errore chiusura socket " + e2.getMessage());
                    }
                    disconnect();
                    // Returning here keeps a socket that never connected from reaching a read
                    // thread.
                    return;
                }
                // An earlier connection's socket is closed before the field is overwritten, so it
                // is not left open.
                if (connection != null) {
                    connection.closeSocket();
                }
                log("Partito thread");
                connection = new ClientReadThread(socket);
                connection.start();
            }
        }).start();
    }
}
