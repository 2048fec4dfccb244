package rules;

/**
 * Seme della carta (o della scala): 250 cuori, 200 quadri, 150 fiori, 100 picche, 300 jolly.
 */
public class SelectionListener
{
	private final int value;

	public SelectionListener(int value)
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
			case 250:
				return "Cuori";
			case 200:
				return "Quadri";
			case 150:
				return "Fiori";
			case 100:
				return "Picche";
			case 300:
				return "Jolly";
			default:
				return String.valueOf(value);
		}
	}
}
