/*
 * Tests VG.shuffleAndDeal with two and four players, with and without shuffling. The tests check
 * the order of fullDeck, which slices become the two pozzetti and each hand, and what is left in
 * workingDeck. tavolo builds a test-mode TorneoActivity, stops it, and then installs a new
 * CardSpec for the requested number of players. The same activity is passed as both arguments of
 * shuffleAndDeal, and the tests then read the lists that the call leaves in VG.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import cards.CardImageView;
import cards.CardSpec;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Il mazzo di VG: 108 carte, due pozzetti e le mani da 11, nell'ordine detto dai suoi commenti. */
@RunWith(RobolectricTestRunner.class)
public class TorneoMazzoTest {

    /**
     * The application object is cast to VG, so the fields checked are those of the running
     * application instance.
     */
    private final VG vg = (VG) RuntimeEnvironment.getApplication();

    private TorneoActivity tavolo(int giocatori) {
        // fermato subito: un tavolo aperto resterebbe iscritto all'EventBus per i test seguenti
        TorneoActivity a = Robolectric.buildActivity(TorneoActivity.class,
                new Intent(vg, TorneoActivity.class).putExtra("TipoTorneo", 0)).setup().pause().stop().get();
        // The CardSpec is assigned after setup, so the player count passed here is the one
        // shuffleAndDeal sees, whatever the activity stored in vg.game while starting.
        vg.game = new CardSpec(giocatori);
        return a;
    }

    @Test
    public void nonMescolatoConDueGiocatori() {
        TorneoActivity a = tavolo(2);
        // Called with false, the deck is dealt unshuffled, so every index below is fixed.
        vg.shuffleAndDeal(a, a, false);
        List<CardImageView> mazzo = vg.fullDeck;
        assertEquals(108, mazzo.size());
        // cuori veloci, cuori lenti, jolly rosso, quadri..., picche lente e in fondo il jolly blu
        assertEquals("Asso Cuori", mazzo.get(0).toString());
        // Indexes 0 and 13 hold the same card name and differ only in deck color. Each suit thus
        // appears as two runs of 13.
        assertEquals(0, mazzo.get(0).deck.getColor());
        assertEquals(500, mazzo.get(13).deck.getColor());
        assertEquals("Asso Cuori", mazzo.get(13).toString());
        // Each suit block is 13 + 13 + 1 joker = 27 cards. Diamonds therefore start at 27, the
        // next joker is at 53, clubs start at 54, the joker at 80, and spades run from 81 to the
        // king at 106, with the last joker at 107.
        assertEquals("Jolly Jolly", mazzo.get(26).toString());
        assertEquals(0, mazzo.get(26).deck.getColor());
        assertEquals("Asso Quadri", mazzo.get(27).toString());
        assertEquals("Jolly Jolly", mazzo.get(53).toString());
        assertEquals("Asso Fiori", mazzo.get(54).toString());
        assertEquals("Jolly Jolly", mazzo.get(80).toString());
        assertEquals(500, mazzo.get(80).deck.getColor());
        assertEquals("Re Picche", mazzo.get(106).toString());
        assertEquals(500, mazzo.get(107).deck.getColor());
        assertEquals(21, mazzo.get(107).value.getValue());

        // pozzetto 1 dall'indice 107 al 97, pozzetto 2 gli 11 prima
        assertEquals(mazzo.subList(97, 108), rovescia(vg.pozzetto1));
        assertEquals(mazzo.subList(86, 97), rovescia(vg.pozzetto2));
        assertEquals(true, vg.pozzetto1.get(0).daPozzetto);
        // giocatore 1 cuori veloci dall'asso al fante, giocatore 3 le 11 dopo
        assertEquals(mazzo.subList(0, 11), vg.player1Hand);
        assertEquals(mazzo.subList(11, 22), vg.player3Hand);
        assertEquals("[Donna Cuori, Re Cuori, Asso Cuori]", vg.player3Hand.subList(0, 3).toString());
        // With two players, only hands 1 and 3 are dealt, and hands 2 and 4 stay null.
        assertNull(vg.player2Hand);
        assertNull(vg.player4Hand);
        // 108 - 22 pozzetto cards - 22 hand cards leaves indexes 22 to 85, 64 cards, to draw from.
        assertEquals(mazzo.subList(22, 86), vg.workingDeck);
        assertEquals(mazzo, vg.shuffledDeck);
    }

    @Test
    public void quattroGiocatoriNonMescolatoEMescolato() {
        TorneoActivity a = tavolo(4);
        vg.shuffleAndDeal(a, a, false);
        List<CardImageView> mazzo = vg.fullDeck;
        // dal davanti: giocatore 1, 2, 4, 3
        assertEquals(mazzo.subList(0, 11), vg.player1Hand);
        assertEquals(mazzo.subList(11, 22), vg.player2Hand);
        assertEquals(mazzo.subList(22, 33), vg.player4Hand);
        // Four hands of 11 take indexes 0 to 43, so 108 - 44 - 22 = 42 cards remain.
        assertEquals(mazzo.subList(33, 44), vg.player3Hand);
        assertEquals(42, vg.workingDeck.size());

        vg.shuffleAndDeal(a, a, true);
        HashSet<CardImageView> tutte = new HashSet<>();
        for (List<CardImageView> l : List.of(vg.pozzetto1, vg.pozzetto2, vg.player1Hand, vg.player2Hand,
                vg.player3Hand, vg.player4Hand, vg.workingDeck)) {
            if (l != vg.workingDeck)
                assertEquals(11, l.size());
            tutte.addAll(l);
        }
        assertEquals(42, vg.workingDeck.size());
        // Six lists of 11 plus the 42 remaining cards are 108, and the set also holds 108 distinct
        // cards, so no card is dealt twice or lost.
        assertEquals(108, tutte.size());
        assertEquals(108, vg.shuffledDeck.size());
        // mescolato: pozzetti alternati dal fondo, il giocatore 3 pesca dal fondo
        List<CardImageView> m = vg.shuffledDeck;
        // Shuffled, the pozzetti take turns from the bottom (107, then 106), while hands 1, 2 and
        // 4 take turns from the top at 0, 1 and 2. Hand 3 starts at 85, just below the 22 pozzetto
        // cards at 86 to 107.
        assertEquals(m.get(107), vg.pozzetto1.get(0));
        assertEquals(m.get(106), vg.pozzetto2.get(0));
        assertEquals(m.get(85), vg.player3Hand.get(0));
        assertEquals(m.subList(0, 3), List.of(vg.player1Hand.get(0), vg.player2Hand.get(0), vg.player4Hand.get(0)));
    }

    /**
     * Returns a reversed copy, so comparing it with subList never changes the list it came from.
     */
    private static List<CardImageView> rovescia(List<CardImageView> l) {
        ArrayList<CardImageView> r = new ArrayList<>(l);
        java.util.Collections.reverse(r);
        return r;
    }
}
