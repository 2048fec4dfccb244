/*
 * Start screen that loads preferences into the VG singleton, asks for location and nearby-device
 * permissions, and opens the tournament, help, settings and card-view screens. At startup two
 * background threads run. One fills VG.publicAddress from a list of address-echo services, and the
 * other fills VG.localAddress from the device's network interfaces. When launched with invitation
 * extras, the activity stores the server host, port and seat in VG and reduces the menu to
 * joining. Preference changes and restart requests arrive through the default EventBus, which the
 * activity is registered with only between onStart and onStop.
 */
package it.dalnevia.burracoconamici;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import events.PreferenceChangeEvent;
import events.RestartEvent;

import it.dalnevia.burracoconamici.Activity.GuidaActivity;
import it.dalnevia.burracoconamici.Activity.PreferenzeActivity;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.Activity.VediCarteActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import utils.Logger;

public class InizioActivity extends AppCompatActivity {
    private final boolean started = false;
    private final String defaultPlayerName = "Giocatore";
    @BindView(R.id.textViewNomeGiocatore)
    TextView nomeGiocatore = null;
    // The first entry is rebuilt at startup into the app's own lookup address.
    private String[] ipServiceUrls = {"http://www.amazonaws.com", "http://checkip.amazonaws.com", "https://ipinfo.io/ip", "https://wtfismyip.com/text"};

    /**
     * Interfaces are scanned in enumeration order and only the first non-loopback IPv4 address is
     * kept. The method returns false when none exists or the interfaces cannot be read, leaving
     * VG.localAddress unchanged.
     */
    private static boolean findLocalIpv4() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress nextElement = inetAddresses.nextElement();
                    if (!nextElement.isLoopbackAddress() && (nextElement instanceof Inet4Address)) {
                        Logger.log("***** IP=" + nextElement.getHostAddress());
                        VG.getInstance().localAddress = (Inet4Address) nextElement;
                        return true;
                    }
                }
            }
            return false;
        } catch (SocketException e) {
            Logger.log(e.toString());
            return false;
        }
    }

    private void resolvePublicIp() {
        String[] strArr = this.ipServiceUrls;
        // This adds the last suffix to the first URL. It must run after onCreate and the worker
        // thread have appended their pieces, which holds because it is called only from that
        // thread after its own append.
        strArr[0] = strArr[0] + ".php";
        // Services are tried in order and the first valid IPv4 answer wins. If none answers,
        // VG.publicAddress keeps its previous value.
        for (String url : strArr) {
            Inet4Address address = fetchIpFromUrl(url);
            if (address != null) {
                Logger.log("Pubblico da " + url + ": " + address.getHostAddress());
                VG.getInstance().publicAddress = address;
                return;
            }
        }
    }

    private void requestLocationPermission() {
        // Both branches request the same six permissions with request code 30, which is the code
        // onRequestPermissionsResult checks for.
        final String[] strArr = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH", "android.permission.CHANGE_WIFI_STATE", "android.permission.NEARBY_WIFI_DEVICES"};
        // When the system reports that a rationale is due, a confirm dialog asks first and the
        // request is made only on confirmation. Otherwise a welcome dialog is shown and the
        // request fires when it is dismissed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            Logger.showConfirm(this, "Come ampiamente documentato su internet, per la scansione Bluetooh e P2P necessitano i permessi di locazione.\nSe non si concedono i dispositivi potrebbero non essere rilevati.\nConcedere permessi ?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(InizioActivity.this, strArr, 30);
                }
            }, null);
        } else {
            Logger.showDialog(this, "Benvenuti a Braritec con Amici!\nVerranno richiesti i permessi per la localizzazione, sono necessari per la scansione Bluetooh e P2P.", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ActivityCompat.requestPermissions(InizioActivity.this, strArr, 30);
                }
            });
        }
    }

    @OnClick
    void config(View view) {
        startActivity(new Intent(this, PreferenzeActivity.class));
    }

    @OnClick
    void esci(View view) {
        // Clearing the host and port before finishing drops any invitation target stored in VG.
        VG.getInstance().serverHost = null;
        VG.getInstance().port = 0;
        finish();
    }

    private Inet4Address fetchIpFromUrl(String url) {
        URLConnection connection;
        try {
            connection = new URL(url).openConnection();
        } catch (MalformedURLException e) {
            Logger.log(e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.log(e.getMessage());
            return null;
        }
        // Connect and read waits are each bounded to 4000 ms, so a silent service holds up the
        // next one for a limited time.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        InputStreamReader inputStreamReader = null;
        String answer;
        try {
            char[] buffer = new char[32];
            inputStreamReader = new InputStreamReader(connection.getInputStream());
            inputStreamReader.read(buffer, 0, 32);
            answer = new String(buffer);
            if (answer.length() >= 0) {
                answer = answer.trim();
                Logger.log("Linea: " + answer);
            }
        } catch (IOException e) {
            Logger.log("ERRORE: " + e.getMessage());
            answer = null;
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    Logger.log("inp: " + e);
                }
            }
        }
        Inet4Address inet4Address = null;
        // Only text matching Android's dotted-address pattern is resolved, so getByName parses a
        // literal rather than looking up a host name. A read failure, a non-matching reply or a
        // resolution error all yield null.
        if (answer != null && Patterns.IP_ADDRESS.matcher(answer).matches()) {
            try {
                inet4Address = (Inet4Address) Inet4Address.getByName(answer);
            } catch (UnknownHostException e) {
                Logger.log("Host convert " + e.getMessage());
            }
        }
        return inet4Address;
    }

    @OnClick
    void guida(View view) {
        startActivity(new Intent(this, GuidaActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_inizio);
        ButterKnife.bind(this);
        String[] strArr = this.ipServiceUrls;
        strArr[0] = strArr[0].substring(0, 11);
        // It is called directly with a null event because the EventBus registration made in
        // onStart is not yet active.
        readPreferenze(null);
        // Any result other than 0 (PERMISSION_GRANTED) starts the permission flow. The
        // default-name reminder is shown only when permission is already granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            requestLocationPermission();
            Logger.log("NO PERMESSI");
        } else {
            Logger.log("PERMESSI OK");
            if (VG.getInstance().playerName.equalsIgnoreCase("Giocatore")) {
                Logger.showDialog(this, "Il nome giocatore è quello standard, dovresti andare nella configurazione ed impostare il tuo nome");
            }
        }
        String[] strArr2 = this.ipServiceUrls;
        // Spaces are removed and the app name is lowercased before appending. For example, an app
        // name "A B" contributes "ab".
        strArr2[0] = strArr2[0] + getString(R.string.app_name).replace(" ", "").toLowerCase();
        String[] strArr3 = this.ipServiceUrls;
        strArr3[0] = strArr3[0] + ".it";
        // The public lookup runs off the main thread because it performs blocking network reads,
        // one service after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] strArr4 = InizioActivity.this.ipServiceUrls;
                strArr4[0] = strArr4[0] + "/ip/mioIP";
                InizioActivity.this.resolvePublicIp();
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InizioActivity.findLocalIpv4();
            }
        }).start();
        ((TextView) findViewById(R.id.textStartUp)).append(" 2.3");
        // A non-null bundle means the activity is being recreated, so the invitation extras are
        // not applied again.
        if (bundle != null) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ip = extras.getString("IP", "");
            String position = extras.getString("POS", "");
            int port = extras.getInt("PORTA", 0);
            // The invitation is accepted only with a non-empty IP, a positive port and a
            // one-character seat. For example, a missing PORTA reads as 0, and all the extras are
            // then ignored.
            if (ip.length() <= 0 || port <= 0 || position.length() != 1) {
                return;
            }
            VG.getInstance().serverHost = ip;
            VG.getInstance().port = port;
            VG.getInstance().inviteSeat = position;
            // Hides the test and server buttons so only joining the
            // invitation remains.
            findViewById(R.id.buttonTorneoTest).setVisibility(View.GONE);
            findViewById(R.id.buttonTorneoServer).setVisibility(View.GONE);
            ((Button) findViewById(R.id.buttonTorneoClient)).setText("Connettiti all'invito");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 30 && grantResults.length == 1) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This pairs with the unregister call in onStop, so subscribers receive events only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void readPreferenze(PreferenceChangeEvent preferenceChangeEvent) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        VG.getInstance().playerName = defaultSharedPreferences.getString("prefGiocatore", "Giocatore");
        VG.getInstance().animationsOn = defaultSharedPreferences.getBoolean("prefAnimazioni", true);
        VG.getInstance().initialAnimationOn = defaultSharedPreferences.getBoolean("prefAnimazioneIniziale", true);
        VG.getInstance().vibrationOn = defaultSharedPreferences.getBoolean("prefVibrazioni", true);
        VG.getInstance().tableSoftwareLayer = defaultSharedPreferences.getBoolean("prefHardwareFrame", false);
        VG.getInstance().adsSoftwareLayer = defaultSharedPreferences.getBoolean("prefHardwarePubblicita", false);
        VG.getInstance().internetServerOn = defaultSharedPreferences.getBoolean("prefServerInternet", false);
        VG.getInstance().whatsAppInvites = defaultSharedPreferences.getBoolean("prefServerWUP", true);
        if (VG.getInstance().playerName == null || VG.getInstance().playerName.length() < 1) {
            VG.getInstance().playerName = "Giocatore";
        }
        this.nomeGiocatore.setText(VG.getInstance().playerName);
    }

    @Subscribe
    public void riparti(RestartEvent restartEvent) {
        // Reopens the tournament screen in the mode carried by the event. The handlers ignore
        // their view argument, so null is passed.
        if (restartEvent.isServer) {
            torneoServer(null);
        } else {
            torneoClient(null);
        }
    }

    @OnClick
    void torneoClient(View view) {
        Intent intent = new Intent(this, TorneoActivity.class);
        // TipoTorneo selects the mode, as set by the three handlers: 0 for test, 1 for server, 2
        // for client.
        intent.putExtra("TipoTorneo", 2);
        startActivity(intent);
    }

    @OnClick
    void torneoDiTest(View view) {
        Intent intent = new Intent(this, TorneoActivity.class);
        intent.putExtra("TipoTorneo", 0);
        startActivity(intent);
    }

    @OnClick
    void torneoServer(View view) {
        Intent intent = new Intent(this, TorneoActivity.class);
        intent.putExtra("TipoTorneo", 1);
        startActivity(intent);
    }

    @OnClick
    void vediCarte(View view) {
        startActivity(new Intent(this, VediCarteActivity.class));
    }
}
