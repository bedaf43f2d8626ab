package it.galrivex.commons.service.conditions.where;

/**
 * Operatori di confronto tra una colonna e un valore (o un'altra colonna).
 * <code>toString()</code> restituisce il testo da porre tra i due termini.
 */
public enum MatchOperator {
	/**
	 * The surrounding spaces let the text go directly between the two terms, for example "A" + " =
	 * " + "?".
	 */
	EQUAL( " = " );

	private final String text;

	private MatchOperator( String text )
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return ( this.text );
	}
}
