package cards;

/**
 * Punteggio di una squadra a fine mano.
 */
public class Punteggio
{
	public String nome;
	public String nomeCompagno;
	public int punti200 = 0;
	public int count200 = 0;
	public int punti150 = 0;
	public int count150 = 0;
	public int punti100 = 0;
	public int count100 = 0;
	public int puntiCarte = 0;
	public int bonusChiusura = 0;
	// punti rimasti in mano, e -100 senza pozzetto
	public int penalita = 0;
	public int punteggioPrecedente = 0;
	public int totale = 0;

	public void calculate()
	{
		totale = punti200 + punti150 + punti100 + puntiCarte + bonusChiusura + penalita + punteggioPrecedente;
	}
}
