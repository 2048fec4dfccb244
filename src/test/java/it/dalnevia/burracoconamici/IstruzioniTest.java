/*
 * Walks the two tutorial activities slide by slide. It checks their titles in order, the Fine and
 * Salta buttons that close them, and the analytics events they log. Buttons are found by their
 * visible text. A title is the first visible text under the content view, read after the main
 * looper is idled. Analytics are read from Robolectric's log under the FirebaseAnalytics tag.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import it.dalnevia.burracoconamici.Istruzioni.IstruzioniApp;
import it.dalnevia.burracoconamici.Istruzioni.IstruzioniCon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IstruzioniTest {

    /** Il pulsante con quel testo, visibile. */
    private static Button bottone(Activity activity, String testo) {
        ArrayList<View> trovati = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // the loop below keeps only Button instances.
        activity.getWindow().getDecorView().findViewsWithText(trovati, testo, View.FIND_VIEWS_WITH_TEXT);
        for (View v : trovati) {
            // isShown also requires every ancestor to be visible, so buttons on hidden slides are
            // skipped; null means no such button is showing.
            if (v instanceof Button && v.isShown()) {
                return (Button) v;
            }
        }
        return null;
    }

    /** Scorre le slide con "Avanti" e ne raccoglie i titoli (il primo testo visibile di ognuna). */
    private static List<String> titoli(Activity activity) {
        List<String> titoli = new ArrayList<>();
        while (true) {
            // Idling first applies the slide change from the previous click before the title is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            titoli.add(Avvio.testiVisibili(activity.findViewById(android.R.id.content)).get(0));
            Button avanti = bottone(activity, "Avanti");
            // The walk ends on the first slide with no visible Avanti, and every earlier slide
            // must lack Fine, so Fine appears only on the last one.
            if (avanti == null) {
                return titoli;
            }
            assertTrue(bottone(activity, "Fine") == null);
            avanti.performClick();
        }
    }

    private static List<String> analytics() {
        List<String> eventi = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Each message is kept whole, as the event name followed by its Bundle string, so the
            // assertions compare full strings.
            eventi.add(item.msg);
        }
        return eventi;
    }

    @Test
    public void laGuidaAlProgrammaMostraLeSlideInOrdineEFinisce() {
        IstruzioniApp guida = Robolectric.buildActivity(IstruzioniApp.class).setup().get();
        assertEquals(Arrays.asList("Braritec con @mici", "Torneo di prova", "Selezione", "Ordinamento", "Altro", "Server",
                "Inizio SERVER", "Inizio CLIENT", "Scansione", "Torneo", "Mescolamento"), titoli(guida));
        // Reaching the last slide does not finish the activity; only the Fine click does.
        assertFalse(guida.isFinishing());
        bottone(guida, "Fine").performClick();
        assertTrue(guida.isFinishing());
        // One run logs exactly one begin event and one complete event.
        assertEquals(Arrays.asList("tutorial_begin Bundle[{item_name=AppTutorial}]",
                "tutorial_complete Bundle[{item_name=AppTutorial}]"), analytics());
    }

    @Test
    public void laGuidaAlleConnessioniHaIPermessiESiPuoSaltare() {
        IstruzioniCon guida = Robolectric.buildActivity(IstruzioniCon.class).setup().get();
        assertEquals(Arrays.asList("Connessioni", "Bluetooth", "Wifi (stessa rete)", "Wifi (Direct)", "Permessi",
                "Aforismo 1", "Aforismo 2", "Aforismo 3"), titoli(guida));
        bottone(guida, "Fine").performClick();
        assertTrue(guida.isFinishing());

        guida = Robolectric.buildActivity(IstruzioniCon.class).setup().get();
        // A second instance shows that, after one Avanti, Salta closes the guide too.
        bottone(guida, "Avanti").performClick();
        bottone(guida, "Salta").performClick();
        assertTrue(guida.isFinishing());
        // The log is not cleared between the two runs in this test, so both begin and complete
        // pairs appear, in order.
        assertEquals(Arrays.asList("tutorial_begin Bundle[{item_name=NetTutorial}]",
                "tutorial_complete Bundle[{item_name=NetTutorial}]", "tutorial_begin Bundle[{item_name=NetTutorial}]",
                "tutorial_complete Bundle[{item_name=NetTutorial}]"), analytics());
    }
}
