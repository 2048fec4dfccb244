package rules;

/**
 * Turno di gioco: turn = posto*2 + fase. Posti: io 0-1, sinistra 2-3, compagno 4-5, destra 6-7;
 * fase 0 pesca, 1 calata/scarto. Con due giocatori il turno gira in 0..3 (io e sinistra).
 */
public class Turno
{
	private int turn;
	private final int players;

	public Turno(int turn, int players)
	{
		this.turn = turn;
		this.players = players;
	}

	public int getTurn()
	{
		return turn;
	}

	public void setTurn(int turn)
	{
		this.turn = turn;
	}

	public void advance()
	{
		turn = (turn + 1) % ((players == 2) ? 4 : 8);
	}

	public boolean isMyTurn()
	{
		return turn / 2 == 0;
	}

	public boolean isSinistraTurn()
	{
		return turn / 2 == 1;
	}

	public boolean isCompagnoTurn()
	{
		return turn / 2 == 2;
	}

	public boolean isDestraTurn()
	{
		return turn / 2 == 3;
	}

	public boolean isDrawPhase()
	{
		return turn % 2 == 0;
	}

	public boolean isDiscardPhase()
	{
		return turn % 2 == 1;
	}

	// tocca alla mia squadra
	public boolean canTakePozzetto()
	{
		return isMyTurn() || isCompagnoTurn();
	}

	// tocca agli avversari
	public boolean canClose()
	{
		return isSinistraTurn() || isDestraTurn();
	}

	// porta il turno indietro di offset posti (da una numerazione all'altra)
	public static int trasla(int turn, int offset)
	{
		return (turn + 8 - offset) % 8;
	}

	@Override
	public String toString()
	{
		String chi;
		if (isMyTurn())
			chi = "Io";
		else if (isSinistraTurn())
			chi = "Sinistra";
		else if (isCompagnoTurn())
			chi = "Compagno";
		else
			chi = "Destra";
		return chi + (isDrawPhase() ? " - pesca" : " - cala/scarta");
	}
}
