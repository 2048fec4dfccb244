/*
 * Shows a dialog that searches for nearby Wi-Fi Direct peers advertising DNS-SD TXT records, and
 * lets the user pick one to connect to. onCreateView checks that Wi-Fi exists and is enabled and
 * opens a P2P channel on the main looper; if a check fails, it shows the reason and returns before
 * any list or adapter is made. Pressing scan registers a TXT-record listener, adds a service
 * request and starts service discovery. Each usable record goes to addDevice, which adds a row to
 * two parallel lists shown by the adapter. A tap on a row posts a ConnectDeviceEvent on the
 * EventBus and closes the dialog, and onDestroyView stops discovery.
 */
package it.dalnevia.burracoconamici.network.wifi;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Looper;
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

import events.ConnectDeviceEvent;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ScansionaFragmentWiFi extends DialogFragment {


    @BindView(R.id.BtDiscoverListaDevice)
    ListView mListView;
    @BindView(R.id.BtDiscoverScanButton)
    Button mScanButton;
    @BindView(R.id.BtDiscoverChiudiButton)
    Button mChiudiButton;
    @BindView(R.id.BtDiscoverTestoIniziale)
    TextView mTestoIniziale;
    @BindView(R.id.BtDiscoverBar)
    ProgressBar mBar;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private WifiManager wifiManager;
    /**
     * devices and deviceEntries are kept parallel: index i of each describes the same row, and the
     * click handler relies on this when it reads both by list position.
     */
    private ArrayList<WifiP2pDevice> devices;
    private ArrayList<HashMap<String, String>> deviceEntries;
    private Context context;
    private SimpleAdapter adapter;
    /**
     * Seat the user is joining; startDiscovery compares it with Destra, Sinistra and Compagno to
     * choose which TXT port key to read, so it must be set before scanning starts.
     */
    public String position;
    /**
     * nameKey and addressKey are shared by addDevice, the adapter's from-array and the click
     * handler, which reads the address text back to find the port.
     */
    private final String nameKey = "Nome";
    private final String addressKey = "Indirizzo";

    /**
     * Created on the first scan and reused by any later call of startDiscovery.
     */
    WifiP2pManager.DnsSdTxtRecordListener dnsSdTxtRecordListener = null;

    public ScansionaFragmentWiFi() {
    }

    @OnClick
    public void ButtonChiudi() {
        dismiss();
    }

    @OnClick
    public void ButtonScan() {
        // Hiding the scan button means a scan can be started only once from this dialog.
        mScanButton.setVisibility(View.GONE);
        mChiudiButton.setVisibility(View.VISIBLE);
        mBar.setVisibility(View.VISIBLE);
        startDiscovery();
    }


    /**
     * Adds one row per distinct name and address pair. HashMap equality compares contents, so a
     * peer reported again with the same version and port is not listed twice, while a changed port
     * gives a new row.
     */
    public void addDevice(WifiP2pDevice device, int port, int versione) {

        HashMap<String, String> deviceEntry = new HashMap<String, String>();
        // Only versione 23 gets the "address@port" form, e.g. port 5000 gives deviceAddress + "@5000".
        // The click handler treats a missing '@' as an incompatible peer.
        String indirizzo;
        // la porta viene mostrata solo per la versione compatibile (23)
        if (versione == 23)
            indirizzo = device.deviceAddress + '@' + port;
        else
            indirizzo = device.deviceAddress + "Versioni diverse, aggiornare";

        deviceEntry.put(nameKey, device.deviceName);
        deviceEntry.put(addressKey, indirizzo);

        if (!deviceEntries.contains(deviceEntry)) {
            deviceEntries.add(deviceEntry);
            devices.add(device);
        }
        // Runs even when the entry was a duplicate, so the list is refreshed on every report.
        adapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scansiona, container, false);
        // The dialog has no title bar and a transparent background, and taps outside it do not
        // close it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        // Binding fills the @BindView fields, which every branch below uses.
        ButterKnife.bind(this, rootView);

        context = getActivity();
        // Each failed check below puts its reason in the initial text, swaps scan for close and
        // returns early, so no adapter or click listener is installed.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            mScanButton.setVisibility(View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText("Wifi  NON disponibile");
            return rootView;
        } else if (!wifiManager.isWifiEnabled()) {
            mScanButton.setVisibility(View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText("Wifi  NON abilitata");
            return rootView;
        }

        // Channel callbacks arrive on the main looper; the null listener means loss of the channel
        // is not reported.
        wifiP2pManager = (WifiP2pManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null)
            channel = wifiP2pManager.initialize(getActivity().getApplicationContext(), Looper.getMainLooper(), null);
        else
            channel = null;

        if (wifiP2pManager == null || channel == null) {
            mScanButton.setVisibility(View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText("Errore inizializzazione");
            return rootView;
        } else if (wifiP2pManager == null || channel == null) {
            mScanButton.setVisibility(View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText("Errore attivazione Wifi-Direct");
            return rootView;
        } else {
            Logger.log("Manager " + wifiP2pManager.toString());
            Logger.log("Channel " + channel.toString());
        }


        // The lists are created again for each new view, so rows from an earlier view do not carry
        // over.
        deviceEntries = new ArrayList<HashMap<String, String>>();
        devices = new ArrayList<WifiP2pDevice>();
        // two_line_list_item shows the device name on its first line and the address text on its
        // second.
        adapter = new SimpleAdapter(getActivity(), deviceEntries, android.R.layout.two_line_list_item, new String[]{nameKey, addressKey}, new int[]{android.R.id.text1, android.R.id.text2});
        mListView.setAdapter(adapter);

        // quando clicco sul device vero suo interno faccio partire
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position indexes both parallel lists.
                final WifiP2pDevice device = devices.get(position);
                String indirizzo = deviceEntries.get(position).get(addressKey);
                if (!indirizzo.contains("@")) {
                    Logger.showDialog(context, "Versioni incompatibili, aggiornare" + device.deviceAddress);
                    return;
                }
                // The port is the text after '@'; an address ending in @5000 gives 5000.
                int port = Integer.parseInt(indirizzo.substring(indirizzo.indexOf("@") + 1));
                // The event carries the manager and channel, so the receiver works in the same P2P
                // session that found the peer.
                EventBus.getDefault().post(new ConnectDeviceEvent(device, port, wifiP2pManager, channel));
                dismiss();
            }
        });
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown stops the discovery and drops the service requests and response listeners on
        // the channel. Any exception here is only logged, so closing the dialog does not fail.
        try {
            if (wifiP2pManager != null && channel != null) {
                // Null listeners mean the results of these three calls are not reported.
                wifiP2pManager.stopPeerDiscovery(channel, null);
                wifiP2pManager.clearServiceRequests(channel, null);
                wifiP2pManager.setDnsSdResponseListeners(channel, null, null);
            }
        } catch (Exception e) {
            Logger.log("Errore distruzione " + e.getMessage());
        }
        Logger.log("DESTROY VIEW");

    }

    /**
     * Reached only through ButtonScan. Its button is hidden whenever onCreateView could not set up
     * the manager and channel, so both are used here without null checks.
     */
    private void startDiscovery() {
        if (dnsSdTxtRecordListener == null) {
            dnsSdTxtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
                @Override
                public void onDnsSdTxtRecordAvailable(String fullDomain, Map txtRecord, WifiP2pDevice device) {
                    Logger.log("**********************************");
                    Logger.log("DnsSdTxtRecord available -" + txtRecord.toString());
                    Logger.log("**********************************" + fullDomain);
                    Logger.log(device.toString());
                    Logger.log("**********************************");
                    // TXT records without BCA_Versione, or with a missing or non-numeric version or
                    // port for this seat, are ignored.
                    if (!txtRecord.containsKey("BCA_Versione")) return;
                    try {
                        // The version is parsed before any port, so a non-numeric version drops
                        // the record at once.
                        int versioneFirstDevice = Integer.parseInt((String) txtRecord.get("BCA_Versione"));
                        // If position matches none of the three seats, the port stays 0, which
                        // gives an address ending in @0 when the version is 23.
                        int portaTrovata = 0;
                        if (position.equalsIgnoreCase("Destra")) {
                            // Integer.parseInt(null) throws NumberFormatException, so a record
                            // without the key for this seat is dropped by the catch below.
                            portaTrovata = Integer.parseInt((String) txtRecord.get("BCA_Destra"));
                        }
                        if (position.equalsIgnoreCase("Sinistra")) {
                            portaTrovata = Integer.parseInt((String) txtRecord.get("BCA_Sinistra"));
                        }
                        if (position.equalsIgnoreCase("Compagno")) {
                            portaTrovata = Integer.parseInt((String) txtRecord.get("BCA_Compagno"));
                        }
                        addDevice(device, portaTrovata, Integer.parseInt((String) txtRecord.get("BCA_Versione")));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // These logs run only after the record was passed to addDevice.
                    Logger.log("Porta Dx: " + txtRecord.get("BCA_Destra"));
                    Logger.log("Porta Sx: " + txtRecord.get("BCA_Sinistra"));
                    Logger.log("Porta Co: " + txtRecord.get("BCA_Compagno"));
                }
            };
        }
        // The listener is set before the request and discovery so that records from this scan
        // reach it. The service-response listener is null, so only TXT records are handled.
        wifiP2pManager.setDnsSdResponseListeners(channel, null, dnsSdTxtRecordListener);
        // newInstance with no arguments asks for all Bonjour services; the filtering by
        // BCA_Versione happens in the listener.
        WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        wifiP2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.log("Success add service");
            }

            @Override
            public void onFailure(int code) {
                Logger.log("failure add service");
            }
        });
        // The outcomes of both addServiceRequest and discoverServices are only logged; the user
        // sees no message and the progress bar stays shown.
        wifiP2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.log("Successo aggiunto discover");

            }

            @Override
            public void onFailure(int reason) {
                Logger.log(reason == WifiP2pManager.P2P_UNSUPPORTED ? "P2P non è supportato in questo dispositivo." : "FALLITA PER BOH");
            }
        });

    }

}
