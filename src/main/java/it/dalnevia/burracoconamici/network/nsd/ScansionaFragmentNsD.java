/*
 * Dialog that searches the connected Wi-Fi network with DNS-SD for "_http._tcp." services. It
 * keeps those whose name starts with "BCA_" and ends with position, lists them, and posts the
 * tapped one as an NsdServerEvent before closing. onCreateView checks that Wi-Fi is available and
 * connected, builds the list, and calls startDiscovery to create the NsdManager and its listener;
 * the search itself starts only from ButtonScan. The listener callbacks post private events on the
 * EventBus, and the ThreadMode.MAIN subscribers update listItems and services, which stay parallel
 * so a row index selects its service. The fragment is on the bus only between onStart and onStop.
 */
package it.dalnevia.burracoconamici.network.nsd;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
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

import events.NsdServerEvent;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//
// dialog di richiesta scansione wifi service discovery
//
public class ScansionaFragmentNsD extends DialogFragment {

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
    private ArrayList<HashMap<String,String>> listItems;
    private ArrayList<NsdServiceInfo> services;
    private final String nameKey = "Nome";
    private final String addressKey= "Indirizzo";

    private NetworkInfo wifiInfo;
    /**
     * Matched against the end of each found service name and shown in the row text. It must be set
     * before services are found, since endsWith(null) throws.
     */
    public String position;
    /**
     * Both stay null when the Wi-Fi checks fail. nsdManager is then tested as a flag by the click
     * handler and onDestroyView.
     */
    private NsdManager.DiscoveryListener discoveryListener = null;
    private NsdManager nsdManager = null;

    @OnClick(R.id.BtDiscoverChiudiButton)
    public void ButtonChiudi() {
        dismiss();
    }

    @OnClick(R.id.BtDiscoverScanButton)
    public void ButtonScan() {

        // The scan button is hidden for good, so discovery is started at most once per dialog with
        // the single listener instance.
        mScanButton.setVisibility( View.GONE );
        mChiudiButton.setVisibility( View.VISIBLE );
        mBar.setVisibility(View.VISIBLE);

        nsdManager.discoverServices(
                "_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener );

    }

    // ----------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.fragment_scansiona, container, false);

        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE);
        // personalizzo background dialog:
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        ButterKnife.bind( this, view);

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
        wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when there is no Wi-Fi network type, which is handled the
        // same as Wi-Fi being unavailable.
        if( wifiInfo == null || wifiInfo.isAvailable() == false ) {
            mScanButton.setVisibility( View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText( "Wifi NON disponibile");
            return view;
        }

        if ( wifiInfo.isConnected() == false)
        {
            mScanButton.setVisibility( View.GONE);
            mChiudiButton.setVisibility(View.VISIBLE);
            mTestoIniziale.setText( "Wifi NON connesso, connettersi alla rete !");
            return view;
        }

        listItems = new ArrayList<HashMap<String,String>>();
        services = new ArrayList<NsdServiceInfo>();

        adapter = new SimpleAdapter( getActivity(), listItems, android.R.layout.two_line_list_item,
                new String[]{nameKey, addressKey},
                new int[]{ android.R.id.text1, android.R.id.text2 } );
        mListView.setAdapter( adapter );
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l) {
                // Rows only exist after startDiscovery, so this check guards the case where the
                // list was never set up.
                if( nsdManager != null) {
                    EventBus.getDefault().post( new NsdServerEvent(services.get(i)));
                    dismiss();
                }
            }
        });

        // Only prepares nsdManager and discoveryListener; no search runs until the scan button is
        // pressed.
        startDiscovery();

        return view;
    }

    @Override
    public void onDestroyView() {

        // By now onStop has already unregistered the bus, so events posted by a stopping discovery
        // reach none of this fragment's subscribers.
        super.onDestroyView();

        try {
            if( nsdManager != null)
                nsdManager.stopServiceDiscovery(discoveryListener);
        }
        catch( IllegalArgumentException ex) {
            // listener non registrato: nessuna ricerca avviata
        }

    }

    // ---------------------------------------------------------------------------
    // private class per i messaggi bus interni:
    private class ServiceFoundEvent {
        public NsdServiceInfo serviceInfo;
        public ServiceFoundEvent( NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }
    }
    private class ServiceLostEvent {
        public NsdServiceInfo serviceInfo;
        public ServiceLostEvent( NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }
    }
    private class DiscoveryFinishedEvent {
    }

    /**
     * Builds the row address from the host name, falls back to the host address, and leaves it
     * empty when getHost() is null. For example, with position "2" and no host, the row text is "
     * - BCA posizione 2 libera". Repeated found callbacks for the same service produce an equal
     * map, so no duplicate row is added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void aggiungiServizio(ServiceFoundEvent msg )
    {
        Logger.log( "Arrivato messaggio");
        NsdServiceInfo serviceInfo = msg.serviceInfo;

        HashMap<String,String> item;

        item = new HashMap<String,String>();
        item.put( nameKey, serviceInfo.getServiceName() );
        String address = "";
        if( serviceInfo.getHost() != null && serviceInfo.getHost().getHostName() != null)
            address = serviceInfo.getHost().getHostName();
        if( address.length() <= 0 && serviceInfo.getHost() != null && serviceInfo.getHost().getHostAddress() != null)
            address = serviceInfo.getHost().getHostAddress();
        item.put( addressKey, address + " - BCA posizione "+this.position+" libera" );
        if( listItems.contains( item ) == false  ) {
            listItems.add(item);
            services.add( serviceInfo);
            Logger.log( "inserito");
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Removes only the first service whose name matches ignoring case, then rebuilds every row
     * from services in order to keep both lists parallel. Rebuilt rows get a fixed address text,
     * so the host and position shown before are lost. For example, [BCA_a2, BCA_b2] losing
     * "bca_a2" leaves one row for BCA_b2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rimuoviServizio(ServiceLostEvent msg )
    {
        NsdServiceInfo serviceInfo = msg.serviceInfo;
        for( int x= 0; x< services.size(); x++)
        {
            if( services.get(x).getServiceName().equalsIgnoreCase( serviceInfo.getServiceName() )) {
                services.remove(x);
                break;
            }
        }
        listItems.clear();
        for( NsdServiceInfo service: services ) {
            HashMap<String,String> item;
            item = new HashMap<String,String>();
            item.put( nameKey, service.getServiceName() );
            item.put( addressKey, "Braritec con amici, posizione libera" );
            listItems.add(item);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events posted while the dialog is not
        // started find no subscriber here.
        EventBus.getDefault().register( this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister( this);
        super.onStop();
    }

    /**
     * Reached on every way discovery can end. The scan button stays hidden, so no new search
     * follows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ricercaFinita( DiscoveryFinishedEvent msg  )
    {
        mBar.setVisibility( View.GONE );
    }
    // ---------------------------------------------------------------------------

    // -----------------------------------------------------------------
    // prepara NsdManager e listener per la ricerca dei servizi:
    public void startDiscovery()
    {
        // The application context is used so the manager does not hold on to the activity.
        nsdManager = (NsdManager) getActivity().getApplicationContext().getSystemService( Context.NSD_SERVICE);

        // Every way the search can end produces a DiscoveryFinishedEvent, whose subscriber ricercaFinita
        // hides the progress bar.
        discoveryListener  = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // If the start fails, the bar would stay visible without the event posted below.
                Logger.log("Discovery failed: Error code:" + errorCode);
                try {
                    nsdManager.stopServiceDiscovery(this);
                }
                catch( IllegalArgumentException ex) {
                    // listener gia' tolto da NsdManager al fallimento
                }
                EventBus.getDefault().post(new DiscoveryFinishedEvent() );
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.log("Discovery failed: Error code:" + errorCode);
                try {
                    nsdManager.stopServiceDiscovery(this);
                }
                catch( IllegalArgumentException ex) {
                    // listener gia' tolto da NsdManager al fallimento
                }
                EventBus.getDefault().post(new DiscoveryFinishedEvent() );
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.log("Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.log("Discovery stopped: " + serviceType);
                EventBus.getDefault().post(new DiscoveryFinishedEvent() );
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Logger.log("Service discovery success "+service);

                if( service.getServiceName().startsWith( "BCA_" ) == false )
                    return;
                if( service.getServiceType().equalsIgnoreCase( "_http._tcp." ) == false )
                    return;
                // il servizio termina con la posizione che mi interessa:
                if(service.getServiceName().endsWith( position) == false) {
                    return;
                }
                EventBus.getDefault().post( new ServiceFoundEvent( service));
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                    // Lost services are not filtered; rimuoviServizio only drops names it already holds.
                    EventBus.getDefault().post( new ServiceLostEvent( service));
                Logger.log( "service lost " + service);
            }
        };

    }


}
