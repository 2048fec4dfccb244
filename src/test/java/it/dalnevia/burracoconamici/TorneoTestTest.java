/*
 * Plays test-mode hands in TorneoActivity by clicking views the way a player would. The tests set
 * players, starter and deck order with the radio buttons, then shuffle, deal, draw from the
 * mazzetto or the discard pile, select cards in the hand views, meld onto pile columns and
 * discard. Finally they read the scoring dialog. apriTavolo opens the table with animations off,
 * and chiudiTavolo destroys it after each test. Every click goes through clic, which drains the
 * main looper, so each move has finished before the next assertion. Messages are read from the
 * last child of the content frame, and columns are reached through pila and etichetta.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import cards.CardImageView;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;
import it.dalnevia.burracoconamici.Helper.PilaVerticale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Il torneo di prova (TipoTorneo 0): tutti i posti su questo dispositivo, carte scoperte, mosse
 * fatte cliccando le viste di TorneoActivity come farebbe un giocatore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class TorneoTestTest {

    private TorneoActivity a;
    /**
     * The controller is kept so that chiudiTavolo can drive the activity through pause, stop and
     * destroy after each test.
     */
    private ActivityController<TorneoActivity> tavolo;
    private final VG vg = (VG) RuntimeEnvironment.getApplication();

    /** Il tavolo come lo apre il bottone del menu, con le animazioni spente in VG (prefAnimazioni e prefAnimazioneIniziale). */
    private void apriTavolo() {
        // Both flags are cleared before the activity is built, so cards appear at once and no
        // clock advance is needed.
        vg.animationsOn = false;
        vg.initialAnimationOn = false;
        Intent intent = new Intent(vg, TorneoActivity.class).putExtra("TipoTorneo", 0);
        tavolo = Robolectric.buildActivity(TorneoActivity.class, intent).setup();
        a = tavolo.get();
    }

    /** Il tavolo lasciato aperto resterebbe iscritto all'EventBus per i test seguenti. */
    @After
    public void chiudiTavolo() {
        // tavolo is null when a test fails before apriTavolo runs, and then there is nothing to
        // close.
        if (tavolo != null) tavolo.pause().stop().destroy();
    }

    @Test
    public void unaManoDalMescolareAlPunteggio() {
        apriTavolo();
        // Preparazione: due giocatori, inizio io, mazzo non mescolato
        clic(R.id.radio_dueGiocatoriTest);
        clic(R.id.radio_mazzoOrdinatoTest);
        // Dealing stays disabled until the cards have been shuffled.
        assertFalse(a.findViewById(R.id.buttonDaiLeCarteTest).isEnabled());
        clic(R.id.buttonMischiaLeCarteTest);
        assertEquals(108, vg.fullDeck.size());
        assertEquals(11, vg.pozzetto1.size());
        assertEquals(11, vg.pozzetto2.size());
        assertTrue(a.findViewById(R.id.buttonDaiLeCarteTest).isEnabled());
        assertFalse(a.findViewById(R.id.buttonMischiaLeCarteTest).isEnabled());

        // Distribuzione
        clic(R.id.buttonDaiLeCarteTest);
        assertEquals("[Donna Cuori, Re Cuori, Asso Cuori, 2 Cuori, 3 Cuori, 4 Cuori, 5 Cuori, 6 Cuori, 7 Cuori, 8 Cuori, 9 Cuori]",
                vg.player1Hand.toString());
        assertEquals(11, vg.player3Hand.size());
        assertEquals("[10 Cuori]", carte(R.id.pilaScarti).toString());
        // 108 - 22 pozzetto cards - 22 dealt cards - 1 card turned up on the discard pile = 63
        // left in the mazzetto.
        assertEquals("63", testo(R.id.textViewNCarteMazzetto));
        assertEquals("Io - pesca", testo(R.id.textViewAChiTocca));
        assertEquals(View.GONE, a.findViewById(R.id.sceltaLayout).getVisibility());
        assertEquals(R.drawable.bordi_pila_mia_tocca_a_me, shadowOf(a.findViewById(R.id.mioLayout).getBackground()).getCreatedFromResId());

        // Io: prendo lo scarto (il 10, da solo, non si può riscartare)
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals("Errore Io - pesca", messaggio());
        clic(R.id.pilaScarti);
        assertEquals(12, vg.player1Hand.size());
        assertEquals("Io - cala/scarta", testo(R.id.textViewAChiTocca));
        // Once a card has been taken, drawing again is refused.
        clic(R.id.mazzetto);
        assertTrue(messaggio().startsWith("Non devo pescare"));
        clic(R.id.pilaScarti);
        assertTrue(messaggio().startsWith("Selezionare UNA carta da scartare"));
        // Clicks toggle selection. The 10 stays selected after the refused discard, so at 559
        // clicking it again deselects it, and only the two court cards are selected: too few to
        // meld.
        seleziona(R.id.miaPila, "10 Cuori");
        clic(R.id.pilaScarti);
        assertEquals("Non puoi scartare la carta appena presa", messaggio());
        seleziona(R.id.miaPila, "10 Cuori", "Donna Cuori", "Re Cuori");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals("Bisogna scendere almeno 3 carte.", messaggio());
        // Nine more cards join the queen and king already selected. Melding all 11 would leave
        // only the 10 just taken, which is refused.
        seleziona(R.id.miaPila, "Asso Cuori", "2 Cuori", "3 Cuori", "4 Cuori", "5 Cuori", "6 Cuori", "7 Cuori",
                "8 Cuori", "9 Cuori");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals("Non posso rimanere in mano con la carta appena pescata", messaggio());
        // These clicks deselect the queen and king and reselect the 10, leaving ace to 10
        // selected: the 10 cards counted at 568.
        seleziona(R.id.miaPila, "Donna Cuori", "Re Cuori", "10 Cuori");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals(10, pila(R.id.fasciaCentraleLayoutMio, 0).getChildCount());
        assertEquals("Pulito", etichetta(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals(R.drawable.sfondo_pile_verticali_braritec_pulito,
                shadowOf(pila(R.id.fasciaCentraleLayoutMio, 0).getBackground()).getCreatedFromResId());
        assertEquals("[Donna Cuori, Re Cuori]", vg.player1Hand.toString());
        seleziona(R.id.miaPila, "Donna Cuori");
        clic(R.id.pilaScarti);
        assertEquals("Sinistra - pesca", testo(R.id.textViewAChiTocca));

        // Sinistra: prende la donna scartata, cala tutto e prende il pozzetto al volo, poi scarta
        clic(R.id.pilaScarti);
        // Left holds 11 dealt cards plus the queen just taken. Selecting all 12 and melding them
        // empties the hand, which is why the pozzetto is taken at once.
        seleziona(R.id.sinistraPila, "Asso Cuori", "2 Cuori", "3 Cuori", "4 Cuori", "5 Cuori", "6 Cuori", "7 Cuori",
                "8 Cuori", "9 Cuori", "10 Cuori", "Jack Cuori", "Donna Cuori");
        clic(pila(R.id.fasciaCentraleLayoutAvversari, 0));
        assertEquals("Pulito", etichetta(R.id.fasciaCentraleLayoutAvversari, 0));
        assertEquals("[4 Picche, 5 Picche, 6 Picche, 7 Picche, 8 Picche, 9 Picche, 10 Picche, Jack Picche, Donna Picche, Re Picche, Jolly Jolly]",
                vg.player3Hand.toString());
        assertEquals("Mio", testo(R.id.textDiChieIlPozzetto));
        assertEquals("Sinistra - cala/scarta", testo(R.id.textViewAChiTocca));
        seleziona(R.id.sinistraPila, "4 Picche");
        clic(R.id.pilaScarti);

        // Io: pesco il fante, lo calo sulla scala e scarto il re: mano vuota, pozzetto dopo lo scarto
        clic(R.id.mazzetto);
        // Drawing one card takes the count from 63 to 62.
        assertEquals("62", testo(R.id.textViewNCarteMazzetto));
        seleziona(R.id.miaPila, "Jack Cuori");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals(11, pila(R.id.fasciaCentraleLayoutMio, 0).getChildCount());
        seleziona(R.id.miaPila, "Re Cuori");
        // Discarding the last card empties my hand, so my pozzetto arrives after the discard, as
        // hand 1 shows below.
        clic(R.id.pilaScarti);
        assertEquals("[6 Picche, 7 Picche, 8 Picche, 9 Picche, 10 Picche, Jack Picche, Donna Picche, Re Picche, Asso Picche, 2 Picche, 3 Picche]",
                vg.player1Hand.toString());
        assertTrue(vg.game.potTakenByMe);
        assertEquals(View.GONE, a.findViewById(R.id.textDiChieIlPozzetto).getVisibility());
        assertEquals("Sinistra - pesca", testo(R.id.textViewAChiTocca));
        clic(R.id.mazzetto);
        seleziona(R.id.sinistraPila, "Donna Cuori");
        clic(R.id.pilaScarti);

        // Io: prendo i tre scarti, donna e re sulla scala; chiudere vuole uno scarto che non sia una pinella
        clic(R.id.pilaScarti);
        seleziona(R.id.miaPila, "Donna Cuori", "Re Cuori");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals(13, pila(R.id.fasciaCentraleLayoutMio, 0).getChildCount());
        // Eleven of the 12 cards are selected, leaving only the 2 of spades, which is a pinella
        // and cannot be the closing discard.
        seleziona(R.id.miaPila, "Asso Picche", "3 Picche", "4 Picche", "6 Picche", "7 Picche", "8 Picche", "9 Picche",
                "10 Picche", "Jack Picche", "Donna Picche", "Re Picche");
        clic(pila(R.id.fasciaCentraleLayoutMio, 1));
        assertEquals("Non posso chiudere scartando una pinella", messaggio());
        // Adding the 2 selects all 12 cards. Nothing would be left to discard, so the closing is
        // refused.
        seleziona(R.id.miaPila, "2 Picche");
        clic(pila(R.id.fasciaCentraleLayoutMio, 1));
        assertEquals("Devo scartare per chiudere", messaggio());
        // Deselecting the ace leaves 11 cards, with the 2 in them, to meld as a semipulito run,
        // and keeps the ace for the closing discard.
        seleziona(R.id.miaPila, "Asso Picche");
        clic(pila(R.id.fasciaCentraleLayoutMio, 1));
        assertEquals("Semipulito", etichetta(R.id.fasciaCentraleLayoutMio, 1));
        assertEquals(R.drawable.sfondo_pile_verticali_braritec_semi_pulito,
                shadowOf(pila(R.id.fasciaCentraleLayoutMio, 1).getBackground()).getCreatedFromResId());
        seleziona(R.id.miaPila, "Asso Picche");
        clic(R.id.pilaScarti);

        // Punteggio: 200 + 150 + 220 punti carte + 100 chiusura; sinistra 200 + 110 - 105 rimasti in mano
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The texts shown in the dialog; each player's score block follows that player's heading.
        List<String> testi = Avvio.testiVisibili(dialog.getWindow().getDecorView());
        assertTrue(testi.toString(), testi.contains("Hai VINTO"));
        String mio = testi.get(testi.indexOf("Hai VINTO") + 1);
        // The first block adds 200 + 150 + 220 + 100 = 670.
        assertTrue(mio, mio.contains("Puliti: 1 = 200") && mio.contains("Semipuliti: 1 = 150")
                && mio.contains("Punti carte: 220") && mio.contains("Chiusura: 100") && mio.contains("Totale: 670"));
        // Left's block adds 200 + 110 - 105 + 0 = 205.
        assertTrue(testi.toString(), testi.get(testi.indexOf("Hai VINTO") + 2).contains(
                "Puliti: 1 = 200\nSemipuliti: 0 = 0\nSporchi: 0 = 0\nPunti carte: 110\nChiusura: 0\nPenalità: -105\nPrecedente: 0\nTotale: 205"));
        // After the last hand the positive button is hidden, and the negative button closes the
        // table.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void quattroGiocatoriIniziaIlCompagnoConLeAnimazioni() {
        apriTavolo();
        // These flags are set after the table opens and before dealing, so the deal animation
        // runs.
        vg.animationsOn = true;
        vg.initialAnimationOn = true;
        // Con due giocatori iniziano solo io o sinistra
        clic(R.id.radio_dueGiocatoriTest);
        // With two players, the partner and right starter radios are disabled, and the server
        // radio stays checked.
        assertFalse(a.findViewById(R.id.radio_iniziaCompanoTest).isEnabled());
        assertFalse(a.findViewById(R.id.radio_iniziaDxTest).isEnabled());
        assertTrue(((RadioButton) a.findViewById(R.id.radio_iniziaServerTest)).isChecked());
        clic(R.id.radio_quattroGiocatoriTest);
        clic(R.id.radio_iniziaCompanoTest);
        clic(R.id.radio_mazzoOrdinatoTest);
        clic(R.id.buttonMischiaLeCarteTest);
        clic(R.id.buttonDaiLeCarteTest);

        // Le carte volano: finché le animazioni non finiscono la mano è nascosta e le pile mancano
        assertEquals(View.INVISIBLE, vg.player1Hand.get(0).getVisibility());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.fasciaCentraleLayoutMio)).getChildCount());
        // Advancing the main looper's clock by 10 s runs the queued animation steps, after which
        // the columns appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, vg.player1Hand.get(0).getVisibility());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.fasciaCentraleLayoutMio)).getChildCount());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.fasciaCentraleLayoutAvversari)).getChildCount());
        assertEquals("[10 Cuori, Jack Cuori, Donna Cuori, Re Cuori, Jolly Jolly, Asso Quadri, 2 Quadri, 3 Quadri, 4 Quadri, 5 Quadri, 6 Quadri]",
                vg.player1Hand.toString());
        assertEquals("[7 Quadri, 8 Quadri, 9 Quadri, 10 Quadri, Jack Quadri, Donna Quadri, Re Quadri, Asso Quadri, 2 Quadri, 3 Quadri, 4 Quadri]",
                vg.player2Hand.toString());
        assertEquals("[Donna Cuori, Re Cuori, Asso Cuori, 2 Cuori, 3 Cuori, 4 Cuori, 5 Cuori, 6 Cuori, 7 Cuori, 8 Cuori, 9 Cuori]",
                vg.player4Hand.toString());
        assertEquals(11, vg.player3Hand.size());
        assertEquals("[5 Quadri]", carte(R.id.pilaScarti).toString());
        // Four hands of 11 + 22 pozzetto cards + 1 turned up leaves 108 - 67 = 41.
        assertEquals("41", testo(R.id.textViewNCarteMazzetto));
        assertEquals("Compagno - pesca", testo(R.id.textViewAChiTocca));
        assertEquals(R.drawable.bordi_pila_compagno_tocca_a_lui, shadowOf(a.findViewById(R.id.compagnoLayout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bordi_pila_mia_non_tocca_a_me, shadowOf(a.findViewById(R.id.mioLayout).getBackground()).getCreatedFromResId());

        // Il compagno pesca e cala sulle pile della mia squadra una scala con la pinella nel buco
        clic(R.id.mazzetto);
        assertEquals(12, vg.player2Hand.size());
        // The 10 is missing from the run and the 2 of diamonds fills the gap, so the column is
        // labelled Sporco.
        seleziona(R.id.compagnoPila, "7 Quadri", "8 Quadri", "9 Quadri", "Jack Quadri", "Donna Quadri", "Re Quadri", "2 Quadri");
        clic(pila(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals("Sporco", etichetta(R.id.fasciaCentraleLayoutMio, 0));
        assertEquals(R.drawable.sfondo_pile_verticali_braritec_sporco,
                shadowOf(pila(R.id.fasciaCentraleLayoutMio, 0).getBackground()).getCreatedFromResId());
        seleziona(R.id.compagnoPila, "10 Quadri");
        clic(R.id.pilaScarti);
        assertEquals("Destra - pesca", testo(R.id.textViewAChiTocca));

        // Destra: le pile della mia squadra non sono sue; cala sulle pile avversarie
        clic(R.id.mazzetto);
        // Right clicks a column of my team and gets the error for its turn.
        clic(pila(R.id.fasciaCentraleLayoutMio, 1));
        assertEquals("Errore Destra - cala/scarta", messaggio());
        seleziona(R.id.destraPila, "Asso Cuori", "2 Cuori", "3 Cuori", "4 Cuori", "5 Cuori", "6 Cuori", "7 Cuori", "8 Cuori", "9 Cuori");
        clic(pila(R.id.fasciaCentraleLayoutAvversari, 0));
        assertEquals("Pulito", etichetta(R.id.fasciaCentraleLayoutAvversari, 0));
        // After the meld, the opponents' area holds two columns.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fasciaCentraleLayoutAvversari)).getChildCount());
        seleziona(R.id.destraPila, "Donna Cuori");
        clic(pila(R.id.fasciaCentraleLayoutAvversari, 0));
        // A queen cannot extend a run that ends at 9, so the column keeps 9 cards.
        assertEquals("Non puoi calare su questa pila.", messaggio());
        assertEquals(9, pila(R.id.fasciaCentraleLayoutAvversari, 0).getChildCount());
    }

    @Test
    public void mazzoMescolatoOrdinoMenuEMazzettoFinito() {
        apriTavolo();
        clic(R.id.radio_dueGiocatoriTest);
        clic(R.id.radio_iniziaSxTest);
        clic(R.id.buttonMischiaLeCarteTest);
        // Shuffled, the working order differs from fullDeck, while the card count stays 108.
        assertFalse(vg.shuffledDeck.equals(vg.fullDeck));
        assertEquals(108, vg.shuffledDeck.size());
        assertEquals(11, vg.pozzetto2.size());
        clic(R.id.buttonDaiLeCarteTest);
        assertEquals(11, vg.player1Hand.size());
        assertEquals(11, vg.player3Hand.size());
        assertEquals("Sinistra - pesca", testo(R.id.textViewAChiTocca));
        assertEquals(R.drawable.bordi_pila_sx_tocca_a_lui, shadowOf(a.findViewById(R.id.sxLayout).getBackground()).getCreatedFromResId());

        // Ordino la mia mano: per numero, per seme, e col gesto verso sinistra di nuovo per numero
        clic(R.id.ordinaPerNumero);
        assertOrdinata(false);
        clic(R.id.ordinaPerSeme);
        assertOrdinata(true);
        View mano = a.findViewById(R.id.miaPila);
        View.OnTouchListener gesto = shadowOf(mano).getOnTouchListener();
        // A drag from x=500 through 350 to 200 within 40 ms is a 300-pixel leftward swipe, which
        // sorts the hand by number again.
        gesto.onTouch(mano, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 50, 0));
        gesto.onTouch(mano, MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 350, 50, 0));
        gesto.onTouch(mano, MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200, 50, 0));
        idle();
        assertOrdinata(false);

        // Menu: abbassa due volte, alza una; ingrandisce e riduce le pile; nasconde il pozzetto
        LinearLayout mio = a.findViewById(R.id.mioLayout);
        // One step is 10% of the margin dimension, truncated to an int, and the assertions below
        // are exact multiples of it.
        int passo = (int) (a.getResources().getDimension(R.dimen.margineSottoPilaMia) * 0.10f);
        voceMenu(R.id.popup_menu_abbassaP);
        int dopoUna = mio.getTop();
        voceMenu(R.id.popup_menu_abbassaP);
        // Lowering moves the layout up, so its top is smaller after the second lower.
        assertTrue(mio.getTop() < dopoUna);
        voceMenu(R.id.popup_menu_alzaP);
        assertEquals(dopoUna, mio.getTop());
        assertEquals(11 * passo, ((LinearLayout.LayoutParams) mio.getLayoutParams()).bottomMargin);
        View colonna = ((ViewGroup) a.findViewById(R.id.fasciaCentraleLayoutMio)).getChildAt(0);
        int larghezza = colonna.getLayoutParams().width;
        voceMenu(R.id.popup_menu_zoomP);
        // Each zoom truncates to an int: a width of 100 becomes 110, and zooming out gives
        // (int)(110 * 0.9) = 99, not 100.
        assertEquals((int) (larghezza * 1.10f), colonna.getLayoutParams().width);
        voceMenu(R.id.popup_menu_zoomM);
        assertEquals((int) ((int) (larghezza * 1.10f) * 0.90f), colonna.getLayoutParams().width);
        voceMenu(R.id.popup_menu_pozzetto);
        assertEquals(View.GONE, a.findViewById(R.id.layoutPozzetto).getVisibility());
        voceMenu(R.id.popup_menu_pozzetto);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPozzetto).getVisibility());
        // The player-names item is hidden in this mode.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.popup_menu_nomi_giocatori).isVisible());

        // Ognuno pesca e scarta la carta pescata finché nel mazzo resta una carta: la mano finisce
        for (int giro = 0; giro < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; giro++) {
            clic(R.id.mazzetto);
            ViewGroup chi = a.findViewById(vg.game.kind.isMyTurn() ? R.id.miaPila : R.id.sinistraPila);
            clic(chi.getChildAt(chi.getChildCount() - 1));
            clic(R.id.pilaScarti);
        }
        assertEquals(1, vg.workingDeck.size());
        List<String> testi = Avvio.testiVisibili(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Both players' blocks show no closing bonus.
        assertEquals(2, conta(testi, "Chiusura: 0\n"));
        // senza bonus di chiusura; in penalità i punti rimasti in mano e -100 senza pozzetto
        assertTrue(testi.toString(), conta(testi, "Penalità: " + (-punti(vg.player1Hand) - 100) + "\n") > 0);
        assertTrue(testi.toString(), conta(testi, "Penalità: " + (-punti(vg.player3Hand) - 100) + "\n") > 0);
    }

    /**
     * Checks that the displayed hand equals player1Hand and that each neighbouring pair is
     * ordered. With perSeme, suit decides first and value breaks ties; otherwise seme is 0, so
     * only value counts.
     */
    private void assertOrdinata(boolean perSeme) {
        List<CardImageView> carte = carte(R.id.miaPila);
        assertEquals(carte, vg.player1Hand);
        for (int i = 1; i < carte.size(); i++) {
            CardImageView p = carte.get(i - 1), c = carte.get(i);
            int seme = perSeme ? Integer.compare(p.suit.getValue(), c.suit.getValue()) : 0;
            assertTrue(carte.toString(), seme < 0 || (seme == 0 && p.value.getValue() <= c.value.getValue()));
        }
    }

    /**
     * The item is passed straight to the popup's click listener, because the popup is not shown as
     * a clickable window here. The looper is then drained.
     */
    private void voceMenu(int voce) {
        clic(R.id.imageMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(voce));
        idle();
    }

    /**
     * Adds up the points value of every card in the hand; an empty hand gives 0.
     */
    private static int punti(List<CardImageView> mano) {
        int punti = 0;
        for (CardImageView c : mano)
            punti += c.points.getValue();
        return punti;
    }

    /**
     * Counts the texts in which the pattern occurs anywhere, so a text with several matches is
     * counted once.
     */
    private static int conta(List<String> testi, String regex) {
        int n = 0;
        for (String t : testi)
            if (java.util.regex.Pattern.compile(regex).matcher(t).find())
                n++;
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clic(int id) {
        clic(a.findViewById(id));
    }

    /**
     * Every click is followed by draining the looper, so a move's posted work has finished before
     * the next assertion.
     */
    private static void clic(View v) {
        v.performClick();
        idle();
    }

    private String testo(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the children in display order. A child that is not a card makes the cast fail.
     */
    private List<CardImageView> carte(int id) {
        ViewGroup g = a.findViewById(id);
        List<CardImageView> c = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++)
            c.add((CardImageView) g.getChildAt(i));
        return c;
    }

    /** Clic sulle carte indicate (seleziona o deseleziona), la prima con quel nome. */
    private void seleziona(int mano, String... nomi) {
        // Each name is looked up again in the current hand, and only the first match is clicked.
        // The assertion message names any card that is missing.
        for (String nome : nomi) {
            CardImageView trovata = null;
            for (CardImageView c : carte(mano))
                if (trovata == null && c.toString().equals(nome))
                    trovata = c;
            assertTrue(nome, trovata != null);
            clic(trovata);
        }
    }

    private PilaVerticale pila(int fascia, int i) {
        // Each column is a LinearLayout with its label at index 0 and, at index 1, a ScrollView
        // that wraps the PilaVerticale holding the cards.
        LinearLayout verticale = (LinearLayout) ((ViewGroup) a.findViewById(fascia)).getChildAt(i);
        return (PilaVerticale) ((ScrollView) verticale.getChildAt(1)).getChildAt(0);
    }

    private String etichetta(int fascia, int i) {
        LinearLayout verticale = (LinearLayout) ((ViewGroup) a.findViewById(fascia)).getChildAt(i);
        TextView t = (TextView) verticale.getChildAt(0);
        // An empty string stands for a hidden label, so a column without a visible label reads as
        // "".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Il testo dell'ultimo messaggio in fondo allo schermo. */
    private String messaggio() {
        FrameLayout content = a.findViewById(android.R.id.content);
        // Messages are added as the topmost child of the content frame. Any other last child gives
        // "".
        View ultimo = content.getChildAt(content.getChildCount() - 1);
        return ultimo instanceof TextView ? ((TextView) ultimo).getText().toString() : "";
    }
}
