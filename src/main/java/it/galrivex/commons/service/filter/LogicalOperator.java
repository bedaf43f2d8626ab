package it.galrivex.commons.service.filter;

/**
 * Operatori logici con cui unire le condizioni di "where" (e i termini delle condizioni Oracle Text).
 * <code>toString()</code> restituisce il testo da porre tra due condizioni.
 */
public enum LogicalOperator {
	/**
	 * Joining "A = 1" and "B = 2" with AND gives "A = 1 AND B = 2" without extra padding.
	 */
	AND( " AND " ), OR( " OR " );

	private final String text;

	private LogicalOperator( String text )
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return ( this.text );
	}
}
