/*
 * Robolectric tests that open ScansionaFragmentBth on a bare Activity and check its device list,
 * its scan controls and its two no-Bluetooth messages. mostra creates the activity, shows the
 * dialog and drains the main looper so the view exists. dispositivo prepares shadowed remote
 * devices. trova and annuncia send broadcasts through the same activity and drain the looper
 * again, so the dialog's receivers run before each assertion. annuncia uses the activity that
 * mostra stored, so it works only after mostra.
 */
package it.dalnevia.burracoconamici.network.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.dalnevia.burracoconamici.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Il dialog di scansione Bluetooth: accoppiati, poi i trovati, e i due casi senza Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ScansionaFragmentBthTest {

    /**
     * Under Robolectric this is a shadow adapter; its enabled state and bonded set are configured
     * before mostra so the dialog sees them when it opens.
     */
    private final BluetoothAdapter adattatore = BluetoothAdapter.getDefaultAdapter();
    /**
     * Reassigned by every mostra call; annuncia broadcasts through it.
     */
    private Activity activity;

    @Test
    public void elencaGliAccoppiatiPoiITrovatiSenzaDoppioni() {
        BluetoothDevice accoppiato = dispositivo("AA:AA:AA:AA:AA:01", "Tavolo", BluetoothDevice.BOND_BONDED);
        BluetoothDevice trovato = dispositivo("BB:BB:BB:BB:BB:02", "Amico", BluetoothDevice.BOND_NONE);
        shadowOf(adattatore).setEnabled(true);
        shadowOf(adattatore).setBondedDevices(Collections.singleton(accoppiato));
        View dialog = mostra();
        assertEquals(List.of("Tavolo [ACCOPPIATO]"), nomi(dialog));

        // Clicking scan starts discovery: the button is disabled, the progress bar is shown and
        // the shadow adapter reports an active discovery.
        dialog.findViewById(R.id.BtDiscoverScanButton).performClick();
        assertFalse(dialog.findViewById(R.id.BtDiscoverScanButton).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.BtDiscoverBar).getVisibility());
        assertTrue(adattatore.isDiscovering());

        // The unbonded device is announced twice and the bonded one again, yet the list keeps two
        // rows: repeats and already-bonded devices add nothing, and the bonded device stays first.
        trova(trovato);
        trova(accoppiato);
        trova(trovato);
        assertEquals(List.of("Tavolo [ACCOPPIATO]", "Amico"), nomi(dialog));

        // The end-of-discovery broadcast re-enables the button and hides the bar.
        annuncia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(dialog.findViewById(R.id.BtDiscoverScanButton).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.BtDiscoverBar).getVisibility());
    }

    @Test
    public void diceSeIlBluetoothMancaOESpento() {
        // The supported flag is static on the shadow, so it is set back to true before the second
        // case rather than left false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Bluetooth NON disponibile", testo(mostra()));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adattatore).setEnabled(false);
        View dialog = mostra();
        assertEquals("Bluetooth NON abilitato, abilitare !", testo(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.BtDiscoverScanButton).getVisibility());
    }

    /**
     * idle() runs the work that show queued on the main looper; without it getView would not yet
     * hold the dialog layout.
     */
    private View mostra() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScansionaFragmentBth scansione = new ScansionaFragmentBth();
        scansione.show(activity.getFragmentManager(), "Scansione dispositivi Bth");
        shadowOf(Looper.getMainLooper()).idle();
        return scansione.getView();
    }

    /**
     * The name and bond state set on the shadow are what the dialog reads, e.g. BOND_BONDED gives
     * the " [ACCOPPIATO]" suffix.
     */
    private BluetoothDevice dispositivo(String indirizzo, String nome, int stato) {
        BluetoothDevice device = adattatore.getRemoteDevice(indirizzo);
        shadowOf(device).setName(nome);
        shadowOf(device).setBondState(stato);
        return device;
    }

    private void trova(BluetoothDevice device) {
        annuncia(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void annuncia(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String testo(View dialog) {
        return ((TextView) dialog.findViewById(R.id.BtDiscoverTestoIniziale)).getText().toString();
    }

    /**
     * Each row is a map, and its visible name is stored under "Nome".
     */
    @SuppressWarnings("unchecked")
    private static List<String> nomi(View dialog) {
        ListView lista = dialog.findViewById(R.id.BtDiscoverListaDevice);
        List<String> nomi = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            nomi.add(((Map<String, String>) lista.getAdapter().getItem(i)).get("Nome"));
        return nomi;
    }
}
