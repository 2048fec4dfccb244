/*
 * Robolectric tests for the app's non-game screens: login, start menu, preferences, guide and card
 * viewer, run on a simulated 360x640dp screen. Each test builds an activity through its whole
 * lifecycle with setup(), clicks views with performClick and drains the main looper before
 * asserting. The tests check visible text, the intents started, dialogs, permission requests, and
 * the fields that the menu fills in the VG singleton from the default shared preferences. The
 * activities read preferences and VG state when they are created, so every test writes them before
 * building the activity that should see them.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.dalnevia.burracoconamici.Activity.GuidaActivity;
import it.dalnevia.burracoconamici.Activity.LoginActivity;
import it.dalnevia.burracoconamici.Activity.PreferenzeActivity;
import it.dalnevia.burracoconamici.Activity.VediCarteActivity;
import it.dalnevia.burracoconamici.Istruzioni.IstruzioniApp;
import it.dalnevia.burracoconamici.Istruzioni.IstruzioniCon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchermateTest {

    /**
     * This is the default preferences store of the Robolectric application, which the screens
     * under test read. Writing it with commit() stores the values synchronously, so an activity
     * built on the next line already sees them.
     */
    private static SharedPreferences preferenze() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the tasks already queued on the paused main looper: posted click work, dialog dismiss
     * callbacks and toasts. Delayed tasks whose time has not come stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the layout has no such id.
     */
    private static String testo(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ilLoginScadutoNonSiPassaNeConPasswordNeConOkpass() {
        // la password giusta digitata: il controllo di scadenza ha tolto l'ascoltatore
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editPass)).setText("3011");
        // The click is checked for every effect it could have: no activity is started, the OKPASS
        // flag is never written true (the default read is false), and no toast appears. Together
        // these show that nothing handled the click.
        login.findViewById(R.id.buttonPass).performClick();
        idle();
        // getNextStartedActivity also consumes the intent it returns, so null here means no
        // startActivity call happened since the activity was built.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(preferenze().getBoolean("OKPASS", false));
        assertNull(ShadowToast.getLatestToast());

        // il flag OKPASS salvato nasconde la password, ma la scadenza resta in vigore
        preferenze().edit().putBoolean("OKPASS", true).commit();
        // A new activity is built after the commit so that its onCreate reads the saved OKPASS
        // flag. The first activity has already read the old value.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.editPass).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.textScaduto).getVisibility());
        // The button is disabled and is still clicked below. The test therefore requires that the
        // expired state neither navigates away nor finishes the activity, even if a click gets
        // through.
        assertFalse(login.findViewById(R.id.buttonPass).isEnabled());
        login.findViewById(R.id.buttonPass).performClick();
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void ilMenuLeggePreferenzeVersioneEIndirizzi() throws Exception {
        // Each boolean is set to a distinct, known value so that each assertion below ties one
        // preference key to one VG field.
        preferenze().edit().putString("prefGiocatore", "Luisa").putBoolean("prefAnimazioni", false)
                .putBoolean("prefAnimazioneIniziale", false).putBoolean("prefVibrazioni", false)
                .putBoolean("prefHardwareFrame", true).putBoolean("prefHardwarePubblicita", true)
                .putBoolean("prefServerInternet", true).putBoolean("prefServerWUP", false).commit();
        // l'indirizzo pubblico passa dal proxy: un piccolo proxy HTTP su questa macchina risponde
        final String[] richiesta = new String[1];
        // Port 0 lets the OS pick a free port, read back later with getLocalPort. The backlog is
        // 5, and binding to loopback keeps the responder unreachable from other hosts.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The thread serves connections until the socket is closed. After close(), accept()
        // throws, the empty catch swallows the exception and the loop condition ends the thread.
        // The thread keeps the first request line in richiesta[0] for the assertion at 138.
        Thread risponditore = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    richiesta[0] = in.readLine();
                    // Headers are skipped up to the blank line that ends them. If the client
                    // closes early, readLine returns null, and the resulting NullPointerException
                    // is caught so the loop goes on to the next connection.
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // Content-Length must match the body byte for byte: the 11 characters of the
                    // address string are 11 US-ASCII bytes.
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 11\r\n\r\n203.0.113.7".getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception ignore) {
                }
            }
        });
        risponditore.start();
        // The previous JVM-wide value is saved so the finally block can restore it for later
        // tests.
        String porta = System.getProperty("http.proxyPort");
        // The JDK's HTTP client uses this property as the proxy port. Requests then reach the
        // local responder, and because they go through a proxy, their request line carries the
        // absolute URL asserted at 138.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The singleton is fetched before the menu is built so the assertions read the same
        // instance that the menu fills.
        VG vg = VG.getInstance();
        try {
            InizioActivity menu = Robolectric.buildActivity(InizioActivity.class).setup().get();
            assertEquals("Luisa", testo(menu, R.id.textViewNomeGiocatore));
            assertEquals("Luisa", vg.playerName);
            assertFalse(vg.animationsOn);
            assertFalse(vg.initialAnimationOn);
            assertFalse(vg.vibrationOn);
            assertTrue(vg.tableSoftwareLayer);
            assertTrue(vg.adsSoftwareLayer);
            assertTrue(vg.internetServerOn);
            assertFalse(vg.whatsAppInvites);
            assertTrue(testo(menu, R.id.textStartUp).endsWith(" 2.3"));

            // The addresses are resolved in the background, so the loop polls up to 100 times at
            // 100 ms, about 10 s. Because && binds tighter than ||, it keeps waiting while the
            // public address is missing, or while the local address is missing on a host that has
            // a non-loopback IPv4. On a host with no such address, the local address is not waited
            // for.
            for (int i = 0; i < 100 && (vg.publicAddress == null || vg.localAddress == null && haIpv4()); i++) {
                Thread.sleep(100);
            }
            assertEquals("GET http://www.braritecconamici.it/ip/mioIP.php HTTP/1.1", richiesta[0]);
            assertEquals("203.0.113.7", vg.publicAddress.getHostAddress());
            // The local address is checked only when the host has a non-loopback IPv4. It must
            // then belong to an existing network interface.
            if (haIpv4()) {
                assertFalse(vg.localAddress.isLoopbackAddress());
                assertNotNull(NetworkInterface.getByInetAddress(vg.localAddress));
            }
        } finally {
            System.setProperty("http.proxyPort", porta);
            proxy.close();
            risponditore.join(10000);
        }
    }

    /**
     * Scans every address of every interface and returns true at the first IPv4 address that is
     * not loopback. It returns false when none is found.
     */
    private static boolean haIpv4() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void ilMenuChiedeIPermessiDiLocalizzazione() {
        // The expected array is compared with List equality at 175 and 189, so both the order and
        // the count of permissions must match the request exactly.
        String[] permessi = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH",
                "android.permission.CHANGE_WIFI_STATE", "android.permission.NEARBY_WIFI_DEVICES"};
        // prima volta: benvenuto, poi alla chiusura la richiesta
        InizioActivity menu = Robolectric.buildActivity(InizioActivity.class).setup().get();
        // On first launch, the latest dialog is the welcome message. The permission request must
        // wait until that dialog is dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Benvenuti a Braritec con Amici!"));
        assertNull(shadowOf(menu).getLastRequestedPermission());
        dialog.dismiss();
        idle();
        // Dismissing the welcome dialog and draining the looper triggers the request with this
        // request code.
        assertEquals(30, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(permessi), Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));

        // dopo un rifiuto: conferma, la richiesta solo con "Si"
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION", true);
        // With the rationale flag set for coarse location, the menu asks for confirmation before
        // requesting anything.
        menu = Robolectric.buildActivity(InizioActivity.class).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Concedere permessi ?"));
        // Choosing No must leave the permission unrequested.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(menu).getLastRequestedPermission());
        // Each built activity has its own shadow, so a new menu is needed to check that choosing
        // Yes leads to a request. The confirmation dialog is again the latest one.
        menu = Robolectric.buildActivity(InizioActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(permessi), Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));

        // permesso già concesso e nome vuoto: nome standard e l'avviso di cambiarlo
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        preferenze().edit().putString("prefGiocatore", "").commit();
        // Resetting the dialog shadows makes getLatestAlertDialog return only a dialog created by
        // the next menu, not one left from earlier steps.
        ShadowAlertDialog.reset();
        menu = Robolectric.buildActivity(InizioActivity.class).setup().get();
        assertEquals("Giocatore", testo(menu, R.id.textViewNomeGiocatore));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Il nome giocatore è quello standard"));
        // With the permission already granted, no request is made. The only dialog shown is the
        // one about the default player name.
        assertNull(shadowOf(menu).getLastRequestedPermission());
    }

    @Test
    public void lInvitoLasciaSoloConnettitiEUscendoSiCancella() {
        // An intent carrying IP, PORTA and POS extras; the menu copies their values into VG.
        Intent invito = new Intent(RuntimeEnvironment.getApplication(), InizioActivity.class)
                .putExtra("IP", "127.0.0.1").putExtra("PORTA", 5000).putExtra("POS", "D");
        InizioActivity menu = Robolectric.buildActivity(InizioActivity.class, invito).setup().get();
        VG vg = VG.getInstance();
        assertEquals("127.0.0.1", vg.serverHost);
        assertEquals(5000, vg.port);
        assertEquals("D", vg.inviteSeat);
        // While an invitation is pending, the tournament test and server buttons are removed from
        // the layout and the client button is relabelled.
        assertEquals(View.GONE, menu.findViewById(R.id.buttonTorneoTest).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.buttonTorneoServer).getVisibility());
        assertEquals("Connettiti all'invito", testo(menu, R.id.buttonTorneoClient));
        // Exiting finishes the menu and clears the host and port stored in VG.
        menu.findViewById(R.id.buttonUscita).performClick();
        assertTrue(menu.isFinishing());
        assertNull(vg.serverHost);
        assertEquals(0, vg.port);

        // un invito incompleto (posizione di due lettere) lascia il menu normale
        invito.putExtra("POS", "DS");
        // The same intent, now with a two-letter POS. serverHost is still null from the exit
        // above, so a null here proves the menu did not take the invitation.
        menu = Robolectric.buildActivity(InizioActivity.class, invito).setup().get();
        assertNull(vg.serverHost);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.buttonTorneoTest).getVisibility());
        assertEquals("Partecipa a una partita", testo(menu, R.id.buttonTorneoClient));
    }

    @Config(qualifiers = "w360dp-h2000dp-xhdpi")
    @Test
    public void lePreferenzeHannoLeChiaviEAllUscitaIlMenuLeRilegge() {
        // The menu controller stays alive through the test. No lifecycle step is driven on it
        // before 247, so the updated name and flag seen there come from the preferences screen
        // closing.
        ActivityController<InizioActivity> menu = Robolectric.buildActivity(InizioActivity.class).setup();
        ActivityController<PreferenzeActivity> controller = Robolectric.buildActivity(PreferenzeActivity.class).setup();
        // The PreferenceFragment is added by a fragment transaction that runs on the main looper,
        // so the looper must be drained before findFragmentById can return it.
        idle();
        PreferenzeActivity activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String chiave : new String[]{"prefGiocatore", "prefAnimazioni", "prefAnimazioneIniziale", "prefVibrazioni",
                "prefHardwareFrame", "prefHardwarePubblicita", "prefServerInternet", "prefServerWUP"}) {
            // The key is passed as the assertion message, so a failure names the missing
            // preference.
            assertNotNull(chiave, fragment.findPreference(chiave));
        }
        assertTrue(fragment.findPreference("prefVibrazioni").isEnabled());

        // The values are written straight to the store, not through the preference widgets, so the
        // test checks only that the menu rereads the store.
        preferenze().edit().putString("prefGiocatore", "Nuovo").putBoolean("prefAnimazioni", false).commit();
        ListView lista = fragment.getView().findViewById(android.R.id.list);
        // The close button is the last child of the list, placed after the preference rows.
        Button chiudi = (Button) lista.getChildAt(lista.getChildCount() - 1);
        assertEquals("Chiudi", chiudi.getText().toString());
        chiudi.performClick();
        assertTrue(activity.isFinishing());
        // The preferences activity is driven through pause, stop and destroy, as happens when it
        // closes.
        controller.pause().stop().destroy();
        assertEquals("Nuovo", testo(menu.get(), R.id.textViewNomeGiocatore));
        assertFalse(VG.getInstance().animationsOn);
        menu.pause().stop().destroy();
    }

    @Test
    public void senzaVibrazioneLaPreferenzaESpentaEDiceIlPerche() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator reports no hardware, so the preferences screen must show vibration
        // unchecked, disabled and with an explanatory summary.
        shadowOf(vibrator).setHasVibrator(false);
        PreferenzeActivity activity = Robolectric.buildActivity(PreferenzeActivity.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference vibrazioni = (CheckBoxPreference) fragment.findPreference("prefVibrazioni");
        assertFalse(vibrazioni.isChecked());
        assertFalse(vibrazioni.isEnabled());
        assertEquals("Il dispositivo NON dispone di vibrazione", vibrazioni.getSummary().toString());
    }

    @Test
    public void laGuidaMostraInfoEApreLeSueSchermate() throws Exception {
        // The addresses are set in VG before the guide is built, because the guide formats them
        // when it is created.
        VG.getInstance().localAddress = (Inet4Address) InetAddress.getByName("192.0.2.2");
        VG.getInstance().publicAddress = (Inet4Address) InetAddress.getByName("203.0.113.7");
        GuidaActivity guida = Robolectric.buildActivity(GuidaActivity.class).setup().get();
        assertEquals("Ip dispositivo: 192.0.2.2", testo(guida, R.id.mioIp));
        assertEquals("Ip pubblico: 203.0.113.7", testo(guida, R.id.publicIp));
        assertEquals("Versione BCA: 2.3", testo(guida, R.id.miaVersione));
        String info = testo(guida, R.id.mioAndroid);
        assertTrue(info, info.startsWith("Android release: "));
        // The expected SIZE is read from the same integer resource that the screen resolves, so it
        // follows whichever resource bucket the qualifiers select.
        assertTrue(info, info.contains("\nAPI: 35\nSIZE: " + guida.getResources().getInteger(R.integer.SizePhone)));

        // The three store buttons are checked in turn. apre consumes each started intent, so each
        // check sees only its own button's intent.
        apre(guida, R.id.buttonVota, "market://details?id=it.dalnevia.burracoconamici");
        apre(guida, R.id.buttonDalneVia, "market://details?id=it.dalnevia.dalnevia");
        apre(guida, R.id.buttonSegnapunti, "market://details?id=it.dalnevia.segnapuntiburraco");
        // Sharing goes through a chooser intent whose EXTRA_INTENT holds the actual ACTION_SEND
        // plain-text intent.
        guida.findViewById(R.id.buttonCondividi).performClick();
        Intent scelta = shadowOf(guida).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent condividi = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, condividi.getAction());
        assertEquals("text/plain", condividi.getType());
        assertEquals("https://play.google.com/store/apps/details?id=it.dalnevia.burracoconamici", condividi.getStringExtra(Intent.EXTRA_TEXT));
        guida.findViewById(R.id.buttonGuidaConnessioni).performClick();
        assertEquals(IstruzioniCon.class.getName(), shadowOf(guida).getNextStartedActivity().getComponent().getClassName());
        guida.findViewById(R.id.buttonGuidaProgramma).performClick();
        assertEquals(IstruzioniApp.class.getName(), shadowOf(guida).getNextStartedActivity().getComponent().getClassName());
        guida.findViewById(R.id.confbuttonChiudi).performClick();
        assertTrue(guida.isFinishing());

        // indirizzi non ancora noti: restano i trattini
        VG.getInstance().localAddress = null;
        // With both addresses null, the guide shows a dash in their place.
        VG.getInstance().publicAddress = null;
        guida = Robolectric.buildActivity(GuidaActivity.class).setup().get();
        assertEquals("Ip dispositivo: -", testo(guida, R.id.mioIp));
        assertEquals("Ip pubblico: -", testo(guida, R.id.publicIp));
    }

    /**
     * Clicks the button, consumes the next started intent and checks that it is a VIEW intent with
     * exactly the given data URI.
     */
    private static void apre(GuidaActivity guida, int bottone, String indirizzo) {
        guida.findViewById(bottone).performClick();
        Intent intent = shadowOf(guida).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(indirizzo, intent.getDataString());
    }

    @Test
    public void vediCarteCaricaOgniTipoEScorreSenzaGirare() {
        VediCarteActivity carte = Robolectric.buildActivity(VediCarteActivity.class).setup().get();
        assertEquals("Selezionare la tipologia...", testo(carte, R.id.vediCarta_NomeCarta));
        // Before a card type is chosen, the counter shows 0 / 0, and the forward and back buttons
        // must leave it unchanged.
        assertEquals("0 / 0", testo(carte, R.id.vediCarta_conta));
        carte.findViewById(R.id.vediCarta_ButtonAvanti).performClick();
        carte.findViewById(R.id.vediCarta_ButtonIndietro).performClick();
        assertEquals("0 / 0", testo(carte, R.id.vediCarta_conta));

        mostra(carte, R.id.vediCarta_ButtonCuori, "Asso Cuori", "1 / 13", R.drawable.carta_1_cuori);
        // Going back from the first card stays on card 1; the viewer does not wrap around.
        mostra(carte, R.id.vediCarta_ButtonIndietro, "Asso Cuori", "1 / 13", R.drawable.carta_1_cuori);
        mostra(carte, R.id.vediCarta_ButtonAvanti, "2 Cuori", "2 / 13", R.drawable.carta_2_cuori);
        // Starting from card 2, eleven clicks reach card 13. The twelfth click and the one at 324
        // are ignored, showing that the viewer also stops at the end.
        for (int i = 0; i < 12; i++) {
            carte.findViewById(R.id.vediCarta_ButtonAvanti).performClick();
        }
        mostra(carte, R.id.vediCarta_ButtonAvanti, "Re Cuori", "13 / 13", R.drawable.carta_k_cuori);
        mostra(carte, R.id.vediCarta_ButtonIndietro, "Donna Cuori", "12 / 13", R.drawable.carta_q_cuori);
        // Choosing another suit restarts the counter at 1 / 13.
        mostra(carte, R.id.vediCarta_ButtonQuadri, "Asso Quadri", "1 / 13", R.drawable.carta_1_quadri);
        mostra(carte, R.id.vediCarta_ButtonFiori, "Asso Fiori", "1 / 13", R.drawable.carta_1_fiori);
        mostra(carte, R.id.vediCarta_ButtonPicche, "Asso Picche", "1 / 13", R.drawable.carta_1_picche);
        mostra(carte, R.id.vediCarta_ButtonAvanti, "2 Picche", "2 / 13", R.drawable.carta_2_picche);
        mostra(carte, R.id.vediCarta_ButtonJolly, "Jolly Jolly", "1 / 2", R.drawable.carta_jokerblu);
        // The joker set has two cards, so a further forward click at 332 stays on 2 / 2.
        mostra(carte, R.id.vediCarta_ButtonAvanti, "Jolly Jolly", "2 / 2", R.drawable.carta_jokerrosso);
        mostra(carte, R.id.vediCarta_ButtonAvanti, "Jolly Jolly", "2 / 2", R.drawable.carta_jokerrosso);
        mostra(carte, R.id.vediCarta_ButtonSfondo, "Dorso ", "1 / 2", R.drawable.carta_dietroblu);
        mostra(carte, R.id.vediCarta_ButtonAvanti, "Dorso ", "2 / 2", R.drawable.carta_dietrorosso);
    }

    /**
     * Checks the name, the counter and, through the drawable shadow, the resource id of the image
     * shown after the click.
     */
    private static void mostra(VediCarteActivity carte, int bottone, String nome, String conta, int immagine) {
        carte.findViewById(bottone).performClick();
        assertEquals(nome, testo(carte, R.id.vediCarta_NomeCarta));
        assertEquals(conta, testo(carte, R.id.vediCarta_conta));
        assertEquals(immagine, shadowOf(((ImageView) carte.findViewById(R.id.vediCarta_CartaAttuale)).getDrawable()).getCreatedFromResId());
    }
}
