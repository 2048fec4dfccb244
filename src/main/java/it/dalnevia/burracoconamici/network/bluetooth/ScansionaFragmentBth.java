/*
 * Dialog listing Bluetooth devices: it shows devices already paired when it opens, adds unpaired
 * ones found by a discovery scan, and posts the tapped device on the EventBus as a
 * BluetoothServerEvent before closing. onCreateView checks that the adapter exists and is enabled;
 * if not, it shows only a message and the close button. Otherwise it builds the list, registers
 * one BroadcastReceiver for found-device and discovery-finished broadcasts, and adds the bonded
 * devices. listItems and devices are parallel lists, so row i always shows devices.get(i).
 * onDestroyView unregisters the receiver and cancels any running discovery.
 */
package it.dalnevia.burracoconamici.network.bluetooth;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import utils.Logger;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import events.BluetoothServerEvent;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

//
// dialog di scansione dei dispositivi bluetooth
//
public class ScansionaFragmentBth extends DialogFragment {

    @BindView(R.id.BtDiscoverListaDevice)
    ListView mListView;

    @BindView(R.id.BtDiscoverScanButton)
    Button mScanButton;

    @BindView(R.id.BtDiscoverTestoIniziale)
    TextView  mTestoIniziale;

    @BindView(R.id.BtDiscoverChiudiButton)
    Button  mChiudiButton;

    @BindView(R.id.BtDiscoverBar)
    ProgressBar mBar;


    private SimpleAdapter adapter;
    /**
     * Each row is a map under nameKey and addressKey, fed to the SimpleAdapter. devices holds the
     * matching BluetoothDevice at the same index.
     */
    private ArrayList<HashMap<String,String>> listItems;
    private ArrayList<BluetoothDevice> devices;
    private final String nameKey = "Nome";
    private final String addressKey= "Indirizzo";
    /**
     * Stays null when the device has no Bluetooth, and onDestroyView checks it before cancelling
     * discovery. It is set but left unused when Bluetooth is disabled.
     */
    private BluetoothAdapter bluetoothAdapter = null;


    @OnClick(R.id.BtDiscoverChiudiButton)
    public void ButtonChiudi() {
        dismiss();
    }


    @OnClick(R.id.BtDiscoverScanButton)
    public void ButtonScan() {

        // The button stays disabled until ACTION_DISCOVERY_FINISHED re-enables it, so a second
        // discovery is not started while one runs; a discovery that does not start gives it back
        // at once. The button is only visible when the adapter exists and is enabled at creation,
        // so bluetoothAdapter is non-null here.
        mScanButton.setEnabled( false );
        mBar.setVisibility( View.VISIBLE );
        if( bluetoothAdapter.startDiscovery() == false ) {
            mScanButton.setEnabled( true );
            mBar.setVisibility( View.GONE );
        }
    }



    /**
     * Called once from onCreateView, after the list exists, so paired devices appear with the
     * marked label before any scan.
     */
    private void addBondedDevices() {

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for( BluetoothDevice device : pairedDevices )
            addDevice( device, true);
    }

    /**
     * Rows are compared as whole maps, so a device is skipped only when both its label and its
     * address match an existing row. A paired "X [ACCOPPIATO]" and an unpaired "X" with the same
     * address would count as different rows. notifyDataSetChanged runs even when nothing was
     * added.
     */
    public void addDevice(BluetoothDevice device, boolean isAlreadyPaired)
    {
        HashMap<String,String> item;

        item = new HashMap<String,String>();
        item.put( nameKey, device.getName() + (isAlreadyPaired ? " [ACCOPPIATO]" : "") );
        item.put( addressKey, device.getAddress() );
        if( listItems.contains( item ) == false  ) {
            listItems.add(item);
            devices.add( device);
        }
        adapter.notifyDataSetChanged();
    }


    // ----------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.fragment_scansiona, container, false);

        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE);
        // personalizzo background dialog:
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
        // Only the close button or the back key can close the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        ButterKnife.bind( this, view);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On this path and the next, the list, the adapter and the receiver are never set up. The
        // unregister in onDestroyView then throws, and the exception is caught there.
        if( bluetoothAdapter == null) {
            mScanButton.setVisibility( View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText( "Bluetooth NON disponibile");
            return view;
        }

        if ( bluetoothAdapter.isEnabled() == false)
        {
            mScanButton.setVisibility( View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText( "Bluetooth NON abilitato, abilitare !");
            return view;
        }

        // interrompe un'eventuale scansione in corso:
        if( bluetoothAdapter.isDiscovering() )
            bluetoothAdapter.cancelDiscovery();

        listItems = new ArrayList<HashMap<String,String>>();
        devices = new ArrayList<BluetoothDevice>();

        adapter = new SimpleAdapter( getActivity(), listItems, android.R.layout.two_line_list_item,
                new String[]{nameKey, addressKey},
                new int[]{ android.R.id.text1, android.R.id.text2 } );
        mListView.setAdapter( adapter );
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l) {

                // Index i is valid in devices because addDevice appends to both lists together.
                EventBus.getDefault().post( new BluetoothServerEvent(devices.get(i) ) );
                dismiss();
            }

        });

        // quando trova un device bluetooth:
        getActivity().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // quando finita operazione
        getActivity().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        addBondedDevices(); // aggiunge gli altri apparati bt già accoppati con noi;

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Throws when onCreateView returned early and never registered the receiver; the exception
        // is only logged.
        try {
            getActivity().unregisterReceiver(receiver);
            Logger.log("UN Registrato receiver bt");
        }
        catch( Exception ex)
        {
            Logger.log("UNregister btReceiver " + ex.getMessage());
        }

        // Stops a scan the user started so it does not keep running after the dialog is gone.
        if( bluetoothAdapter != null)
            if( bluetoothAdapter.isDiscovering() )
                bluetoothAdapter.cancelDiscovery();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();

            if( BluetoothDevice.ACTION_FOUND.equals( action)) {

                BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);

                Logger.log( "Trovato "+ device.getName()+ " " + device.getAddress() );

                // Bonded devices are skipped because addBondedDevices already listed them with the
                // paired label.
                if( device.getBondState() != BluetoothDevice.BOND_BONDED ) {

                    boolean presente = false;
                    // Loops to devices.size() but reads listItems, relying on both lists having
                    // the same length. Addresses match ignoring case, e.g. "aa:bb" equals "AA:BB".
                    for( int i=0; i< devices.size(); i++)
                        if( listItems.get(i).get( addressKey ).equalsIgnoreCase( device.getAddress()) )
                            presente = true;

                    if( presente == false )// se non presente lo salvo e visualizzo;
                        addDevice( device, false );
                }
            }
            else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action))
            {
                // Discovery has ended, so the scan button can start a new one and the progress bar
                // is hidden.
                mScanButton.setEnabled( true );
                mBar.setVisibility(View.GONE);
            }
        }
    };

}
