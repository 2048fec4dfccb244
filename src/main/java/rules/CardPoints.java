/*
 * Wraps a card's point value; toString renders it as the number followed by "punti".
 */
package rules;

/**
 * Punti della carta.
 */
public class CardPoints
{
	private final int value;

	public CardPoints(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value + " punti";
	}
}
