/*
 * Checks the meld rules on hands built from short card codes. It covers the first meld of a pile,
 * laying cards onto an existing pile, the bonus of long runs, spotting dirty or marked cards among
 * those laid, and whether a closing could still reach seven cards. Piles for the later tests are
 * built by pilaCon through the same first-meld validation, so each one already carries its
 * recorded set value or run suit. Every validate call returns null on success and an Italian
 * message on failure.
 */
package braritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cards.CardImageView;
import it.dalnevia.burracoconamici.Helper.PilaVerticale;
import it.dalnevia.burracoconamici.VG;
import rules.AnimationDelay;
import rules.CardRank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MeldRulesTest {

    /**
     * The Robolectric application is cast to VG because the helpers use its card factories and
     * pass it as the Context of every pile and label.
     */
    private final VG vg = (VG) RuntimeEnvironment.getApplication();

    @Test
    public void primaCalataTrisOScala() {
        assertEquals("Bisogna scendere almeno 3 carte.", MeldRules.validateInitialMeld(carte("3C 4C"), pila()));
        // Two 2s and a joker beside a single natural card are rejected.
        assertEquals("Troppe pinelle", MeldRules.validateInitialMeld(carte("2C 2P J 5C"), pila()));
        // Mixed suits with consecutive values make neither a set nor a run.
        assertEquals("Devi scendere o una scala o un tris", MeldRules.validateInitialMeld(carte("5C 6P 7C"), pila()));

        PilaVerticale pila = pila();
        ArrayList<CardImageView> tris = carte("7C J 7P 7Q");
        // On success the pile records the set's value in trisValue, and the list is reordered with
        // the natural cards first and the joker last.
        assertNull(MeldRules.validateInitialMeld(tris, pila));
        assertEquals(7, pila.trisValue.getValue());
        assertEquals("[7 Cuori, 7 Picche, 7 Quadri, Jolly Jolly]", tris.toString());

        // la pinella va nel buco della scala
        pila = pila();
        ArrayList<CardImageView> scala = carte("5C 8C J 7C");
        assertNull(MeldRules.validateInitialMeld(scala, pila));
        // The joker takes the missing 6, runSuit gets 250 for this hearts run, trisValue stays
        // null, and the list comes back ordered from high to low.
        assertEquals(250, pila.runSuit.getValue());
        assertNull(pila.trisValue);
        assertEquals("[8 Cuori, 7 Cuori, Jolly Jolly, 5 Cuori]", scala.toString());

        // asso basso: il 2 dello stesso seme torna carta naturale; asso alto dopo il re
        ArrayList<CardImageView> bassa = carte("3C 1C 2C");
        // In 3C 1C 2C the 2 of the same suit counts as a natural card, so no card is marked and
        // the ace keeps value 1 at the low end.
        assertNull(MeldRules.validateInitialMeld(bassa, pila()));
        assertEquals("[3 Cuori, 2 Cuori, Asso Cuori]", bassa.toString());
        assertEquals(0, MeldRules.countMarked(bassa));
        assertEquals(1, bassa.get(2).value.getValue());
        ArrayList<CardImageView> alta = carte("QC 1C KC");
        // In QC 1C KC the ace goes above the king and its value becomes 14.
        assertNull(MeldRules.validateInitialMeld(alta, pila()));
        assertEquals("[Asso Cuori, Re Cuori, Donna Cuori]", alta.toString());
        assertEquals(14, alta.get(0).value.getValue());
    }

    @Test
    public void calataSuPilaEsistente() {
        PilaVerticale tris = pilaCon("7C 7P 7Q");
        // A fourth seven or a 2 may join the set of sevens, but an eight may not, and a 2 is
        // refused on a set that already holds a joker.
        assertNull(MeldRules.validateLayOn(carte("7F"), tris, false));
        assertNull(MeldRules.validateLayOn(carte("2Q"), tris, false));
        assertEquals("Non puoi calare su questa pila.", MeldRules.validateLayOn(carte("8C"), tris, false));
        assertEquals("Non puoi calare su questa pila.", MeldRules.validateLayOn(carte("2Q"), pilaCon("7C 7P J"), false));

        PilaVerticale scala = pilaCon("5C 6C 7C");
        // A card of another suit, or a 10 that leaves a gap after 7, is refused, and the failed
        // check leaves the pile's three cards in place.
        assertEquals("Non puoi calare su questa pila.", MeldRules.validateLayOn(carte("8P"), scala, false));
        assertEquals("Non puoi calare su questa pila.", MeldRules.validateLayOn(carte("10C"), scala, false));
        assertEquals(3, scala.getChildCount());
        // riuscita: le carte della pila passano nella lista, ordinate, e la pila si svuota
        ArrayList<CardImageView> carte = carte("4C 8C");
        // A valid lay-on moves the pile's cards into the given list, ordered from 8 down to 4, and
        // leaves the pile empty.
        assertNull(MeldRules.validateLayOn(carte, scala, false));
        assertEquals("[8 Cuori, 7 Cuori, 6 Cuori, 5 Cuori, 4 Cuori]", carte.toString());
        assertEquals(0, scala.getChildCount());
    }

    @Test
    public void bonusDelBraritec() {
        // Seven clean cards score 200, even with a 2 of the same suit in its own place; a 2 of
        // another suit lowers the score to 100.
        assertEquals(200, MeldRules.calculateBonus(carte("9C 8C 7C 6C 5C 4C 3C")).getPoints());
        assertEquals(200, MeldRules.calculateBonus(carte("8C 7C 6C 5C 4C 3C 2C")).getPoints());
        assertEquals(100, MeldRules.calculateBonus(carte("8C 7C 6C 5C 4C 3C 2P")).getPoints());
        // A joker after seven natural cards gives 150, a joker inside the seven gives 100, and six
        // cards give no bonus.
        assertEquals(150, MeldRules.calculateBonus(carte("KC QC JC 10C 9C 8C 7C J")).getPoints());
        assertEquals(100, MeldRules.calculateBonus(carte("KC QC JC J 9C 8C 7C")).getPoints());
        assertEquals(0, MeldRules.calculateBonus(carte("9C 8C 7C 6C 5C 4C")).getPoints());
    }

    @Test
    public void cartaSporcaOPinellaRimastaInMano() {
        ArrayList<CardImageView> mano = carte("5C 6C 7C");
        ArrayList<CardImageView> calate = new ArrayList<>(mano.subList(0, 2));
        // With no card flagged, laying the first two cards of the hand reports neither a dirty nor
        // a marked card.
        assertFalse(MeldRules.hasAddedDirtyCard(calate, mano));
        assertFalse(MeldRules.hasAddedMarkedCard(calate, mano));
        mano.get(2).dirty = true;
        // With the third card dirty, laying the first two reports true, but laying only the first
        // reports false.
        assertTrue(MeldRules.hasAddedDirtyCard(calate, mano));
        assertFalse(MeldRules.hasAddedDirtyCard(new ArrayList<>(mano.subList(0, 1)), mano));

        ArrayList<CardImageView> conPinella = carte("5C 6C J");
        // With the hand 5C 6C J, laying 5C 6C reports a marked card, but laying 5C alone does not.
        assertTrue(MeldRules.hasAddedMarkedCard(new ArrayList<>(conPinella.subList(0, 2)), conPinella));
        assertFalse(MeldRules.hasAddedMarkedCard(new ArrayList<>(conPinella.subList(0, 1)), conPinella));
    }

    @Test
    public void chiusuraConUnBraritecPotenziale() {
        PilaVerticale vuota = pila();
        ArrayList<CardImageView> sette = carte("QC 1C KC JC 10C 9C 8C");
        // Seven hearts on an empty pile can close. The trial leaves runSuit and trisValue unset,
        // keeps the ace at 1 and does not reorder the list.
        assertTrue(MeldRules.isPotentialBraritecClosing(sette, vuota));
        assertNull(vuota.runSuit);
        assertNull(vuota.trisValue);
        assertEquals(1, sette.get(1).value.getValue());
        assertEquals("Donna Cuori", sette.get(0).toString());
        assertFalse(MeldRules.isPotentialBraritecClosing(carte("QC KC JC"), pila()));

        PilaVerticale scala = pilaCon("5C 6C 7C 8C 9C");
        // Two more cards in sequence bring the five-card run to seven, one card does not, and the
        // pile keeps its five children.
        assertTrue(MeldRules.isPotentialBraritecClosing(carte("10C JC"), scala));
        assertEquals(5, scala.getChildCount());
        assertFalse(MeldRules.isPotentialBraritecClosing(carte("10C"), scala));
        // la prova non tocca le carte della pila: la pinella calata resta pinella
        PilaVerticale conPinella = pilaCon("3C 2C 5C");
        // In 3C 2C 5C the 2 fills the place of the 4 and counts as marked; the trial with a real 4
        // must leave that count at 1.
        assertEquals(1, MeldRules.countMarked(conPinella.getCards()));
        MeldRules.isPotentialBraritecClosing(carte("2P 4C"), conPinella);
        assertEquals(1, MeldRules.countMarked(conPinella.getCards()));

        PilaVerticale tris = pilaCon("7C 7P 7Q 7F 7C");
        // A five-card set of sevens reaches seven with two more sevens but not with one.
        assertTrue(MeldRules.isPotentialBraritecClosing(carte("7P 7Q"), tris));
        assertFalse(MeldRules.isPotentialBraritecClosing(carte("7P"), tris));
    }

    /**
     * A fresh pile, with pileLabel set to a new TextView before any rule is called on it.
     */
    private PilaVerticale pila() {
        PilaVerticale p = new PilaVerticale(vg, null);
        p.pileLabel = new TextView(vg);
        return p;
    }

    /** Una pila calata come fa il tavolo: prima calata, poi le carte nella pila. */
    private PilaVerticale pilaCon(String nomi) {
        PilaVerticale p = pila();
        ArrayList<CardImageView> carte = carte(nomi);
        // The first meld must be valid, so a bad code list fails the test here. Its cards are then
        // added in the order the validation left them.
        assertNull(MeldRules.validateInitialMeld(carte, p));
        for (CardImageView c : carte)
            p.addView(c);
        return p;
    }

    /** "7C" sette di cuori, "QQ" donna di quadri, "1F" asso di fiori, "KP" re di picche, "J" jolly. */
    private ArrayList<CardImageView> carte(String nomi) {
        ArrayList<CardImageView> carte = new ArrayList<>();
        // Codes are split on single spaces. The last character is the suit and the rest is the
        // value, while a bare "J" becomes a joker with CardRank(20).
        for (String n : nomi.split(" ")) {
            if (n.equals("J")) {
                carte.add(vg.createRedJoker(vg, new CardRank(20)));
                continue;
            }
            String v = n.substring(0, n.length() - 1);
            // J, Q and K map to 11, 12 and 13; any other value goes through parseInt, so "1C" is
            // the ace and "10C" is the ten.
            int valore = v.equals("J") ? 11 : v.equals("Q") ? 12 : v.equals("K") ? 13 : Integer.parseInt(v);
            AnimationDelay mazzo = new AnimationDelay(0);
            switch (n.charAt(n.length() - 1)) {
                // The card is taken from a newly created list for its suit, at index value minus
                // one.
                case 'C': carte.add(vg.createHeartsCards(vg, mazzo).get(valore - 1)); break;
                case 'Q': carte.add(vg.createDiamondsCards(vg, mazzo).get(valore - 1)); break;
                case 'F': carte.add(vg.createClubsCards(vg, mazzo).get(valore - 1)); break;
                // Any other suit letter, P included, selects spades.
                default: carte.add(vg.createSpadesCards(vg, mazzo).get(valore - 1));
            }
        }
        return carte;
    }
}
