/*
 * Adds % wildcards to a LIKE search text according to the constant.
 */
package it.galrivex.commons.service.conditions.where;

/**
 * Policy di confronto per la LikeCondition.
 */
public enum LikePolicy {
	END_WITH( 1 ), BEGIN_WITH( 2 ), CONTAIN( 3 ), NONE( 4 );

	private final int value;

	private LikePolicy( int value )
	{
	    this.value = value;
	}

	public int value()
	{
		return ( this.value );
	}

	public String convert( String text )
	{
		String convertedText;
		// Example with "abc": END_WITH gives "%abc", BEGIN_WITH gives "abc%", CONTAIN gives
		// "%abc%", and NONE leaves it unchanged.
		switch ( value )
		{
			case 1:
				convertedText = "%" + text;
				break;

			case 2:
				convertedText = text + "%";
				break;

			case 3:
				convertedText = "%" + text + "%";
				break;

			default:
			case 4:
				convertedText = text;
				break;
		}
		return ( convertedText );
	}
}
