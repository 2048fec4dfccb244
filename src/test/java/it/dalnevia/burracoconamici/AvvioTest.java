/*
 * Tests the app's start under Robolectric. Launching the manifest launcher through Avvio must show
 * LoginActivity with the expired-trial text and a disabled enter button. InizioActivity must show
 * the saved player name and start each screen with the expected tournament type. The fixed
 * 360x640dp xhdpi configuration and native graphics let Avvio draw the screen into a real PNG.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import it.dalnevia.burracoconamici.Activity.GuidaActivity;
import it.dalnevia.burracoconamici.Activity.LoginActivity;
import it.dalnevia.burracoconamici.Activity.PreferenzeActivity;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.Activity.VediCarteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AvvioTest {

    /**
     * The temporary folder keeps the launch image out of the project and removes it after the
     * test.
     */
    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();

    @Test
    public void lAvvioMostraIlLoginScaduto() throws Exception {
        File immagine = new File(cartella.getRoot(), "avvio.png");
        Activity activity = Avvio.avvia(immagine);

        assertTrue(RuntimeEnvironment.getApplication() instanceof VG);
        assertTrue(activity instanceof LoginActivity);
        // A non-empty file shows that the decor view was drawn and compressed to PNG.
        assertTrue(immagine.length() > 0);
        assertTrue(Avvio.testiVisibili(activity.getWindow().getDecorView()).contains("Periodo di prova scaduto"));
        View entra = activity.findViewById(R.id.buttonPass);
        assertFalse(entra.isEnabled());
        // The button is disabled, so the click starts no activity.
        entra.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ilMenuMostraIlNomeEApreOgniSchermata() {
        // commit writes synchronously, so the name is stored before the activity's setup reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("prefGiocatore", "Mario").commit();
        InizioActivity activity = Robolectric.buildActivity(InizioActivity.class).setup().get();
        assertEquals("Mario", ((TextView) activity.findViewById(R.id.textViewNomeGiocatore)).getText().toString());

        apre(activity, R.id.buttonVediCarte, VediCarteActivity.class, -1);
        apre(activity, R.id.buttonTorneoTest, TorneoActivity.class, 0);
        apre(activity, R.id.buttonTorneoServer, TorneoActivity.class, 1);
        apre(activity, R.id.buttonTorneoClient, TorneoActivity.class, 2);
        apre(activity, R.id.buttonConfig, PreferenzeActivity.class, -1);
        apre(activity, R.id.buttonGuida, GuidaActivity.class, -1);

        activity.findViewById(R.id.buttonUscita).performClick();
        // The exit button finishes the menu activity.
        assertTrue(activity.isFinishing());
    }

    private static void apre(Activity activity, int bottone, Class<?> schermata, int tipoTorneo) {
        activity.findViewById(bottone).performClick();
        // Idling the main looper runs any work the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // started by its own button.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(schermata.getName(), intent.getComponent().getClassName());
        // −1 is both the default for a missing extra and the value expected for screens that take
        // no tournament type.
        assertEquals(tipoTorneo, intent.getIntExtra("TipoTorneo", -1));
    }
}
