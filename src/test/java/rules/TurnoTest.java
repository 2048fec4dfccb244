/*
 * Plain JUnit checks of Turno: how the turn value steps and wraps, which player and phase each
 * value means, what each player may do, and how trasla moves a value between seats.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnoTest {

    @Test
    public void conDueGiocatoriGiranoSoloIoESinistra() {
        Turno t = new Turno(0, 2);
        StringBuilder giro = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            giro.append(t.getTurn());
            t.advance();
        }
        // With two players only values 0 to 3 occur, so after 3 the next advance wraps back to 0:
        // "01230".
        assertEquals("01230", giro.toString());
    }

    @Test
    public void conQuattroGiocatoriIoSinistraCompagnoDestra() {
        Turno t = new Turno(0, 4);
        StringBuilder chi = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            chi.append(t.getTurn()).append(t.isMyTurn() ? "I" : t.isSinistraTurn() ? "S" : t.isCompagnoTurn() ? "C" : t.isDestraTurn() ? "D" : "?")
                    .append(t.isDrawPhase() ? "p" : "").append(t.isDiscardPhase() ? "s" : "")
                    .append(t.canTakePozzetto() ? "+" : "").append(t.canClose() ? "-" : "").append(' ');
            t.advance();
        }
        // With four players each owns two consecutive values, an even draw step and an odd discard
        // step. Me and Compagno may take the pozzetto, Sinistra and Destra may close, and 7 wraps
        // to 0.
        assertEquals("0Ip+ 1Is+ 2Sp- 3Ss- 4Cp+ 5Cs+ 6Dp- 7Ds- 0Ip+ ", chi.toString());
        t.setTurn(3);
        assertEquals("Sinistra - cala/scarta", t.toString());
        assertEquals("Compagno - pesca", new Turno(4, 4).toString());
    }

    @Test
    public void traslaSpostaIlTurnoDiPostoInPosto() {
        // The expected values match subtracting the second argument modulo 8, e.g. 1 minus 6 is
        // -5, which wraps to 3; trasla(0, 6) gives 2, Sinistra's draw step.
        assertEquals(4, Turno.trasla(0, 4));
        assertEquals(2, Turno.trasla(6, 4));
        assertEquals(3, Turno.trasla(1, 6));
        assertEquals(5, Turno.trasla(7, 2));
        assertFalse(new Turno(Turno.trasla(0, 6), 4).isMyTurn());
        assertTrue(new Turno(Turno.trasla(0, 6), 4).isSinistraTurn());
    }
}
