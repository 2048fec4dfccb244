/*
 * Checks that calculate sets totale to the sum of the bonus points, card points, closing bonus,
 * penalty and previous score.
 */
package cards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PunteggioTest {

    @Test
    public void ilTotaleSommaBonusCartePenalitaEPrecedente() {
        Punteggio p = new Punteggio();
        p.punti200 = 400;
        p.count200 = 2;
        p.punti150 = 150;
        p.punti100 = 100;
        p.puntiCarte = 235;
        p.bonusChiusura = 100;
        p.penalita = -135;
        p.punteggioPrecedente = 1200;
        // 400 + 150 + 100 + 235 + 100 − 135 + 1200 = 2050, so count200 adds nothing to the total.
        p.calculate();
        assertEquals(2050, p.totale);

        Punteggio senzaNiente = new Punteggio();
        senzaNiente.penalita = -100 - 45;
        senzaNiente.punteggioPrecedente = -30;
        // With only a penalty of −145 and a previous score of −30, the total is −175.
        senzaNiente.calculate();
        assertEquals(-175, senzaNiente.totale);
    }
}
