package rules;

/**
 * Mazzo della carta: 0 dorso rosso, 500 dorso blu.
 */
public class AnimationDelay
{
	private final int value;

	public AnimationDelay(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public int getColor()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return (value == 500) ? "mazzo blu" : "mazzo rosso";
	}
}
