package rules;

/**
 * Valore della carta: 1 asso (14 se in cima alla scala), 2..13, 20 e 21 i jolly, 25 il dorso.
 */
public class CardRank
{
	private final int value;

	public CardRank(int value)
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
		switch (value)
		{
			case 1:
			case 14:
				return "Asso";
			case 11:
				return "Jack";
			case 12:
				return "Donna";
			case 13:
				return "Re";
			case 20:
			case 21:
				return "Jolly";
			case 25:
				return "Dorso";
			default:
				return String.valueOf(value);
		}
	}
}
