/*
 * Wraps a pile's bonus. getBonus and getPoints both return it, and toString names 200, 150 and
 * 100, with an empty string for any other value.
 */
package rules;

/**
 * Bonus braritec di una pila: 200 pulito, 150 semipulito, 100 sporco, 0 nessuno.
 */
public class Pila
{
	private final int bonus;

	public Pila(int bonus)
	{
		this.bonus = bonus;
	}

	public int getBonus()
	{
		return bonus;
	}

	public int getPoints()
	{
		return bonus;
	}

	@Override
	public String toString()
	{
		switch (bonus)
		{
			case 200:
				return "Pulito";
			case 150:
				return "Semipulito";
			case 100:
				return "Sporco";
			default:
				return "";
		}
	}
}
