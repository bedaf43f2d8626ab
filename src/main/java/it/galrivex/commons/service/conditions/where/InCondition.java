/*
 * Builds an IN condition whose values are written straight into the SQL as quoted string literals
 * rather than bound, so getParams always returns an empty map. Each constructor turns its input
 * into one comma-separated string of literals, doubling any single quote through escape.
 */
package it.galrivex.commons.service.conditions.where;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 6495201820997924522L;

	private static Logger log = LoggerFactory.getLogger( InCondition.class );

	private List<Table> tables = null;

	private String param = null;
	
	/**
	 * Ready-made literal list, for example 'a', 'b'.
	 */
	private String value = null;

	/**
	 * Costruttore.
	 */
	public InCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}
	
	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 */
	public InCondition( String param, List<String> values )
	{
		// A null list throws NullPointerException in the loop. Example: "a" and "O'Neil" become
		// 'a', 'O''Neil'.
		log.debug( "Costruttore() - param: {}, values: {}", param, values );

		this.param = param;
		StringBuffer valuesList = new StringBuffer();
		for ( String current: values )
		{
			if ( valuesList.length() > 0 )
				valuesList.append( ", " );
			valuesList.append( "'" ).append( escape( current ) ).append( "'" );
		}
		this.value = valuesList.toString();
	}
	
	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 */
	public InCondition( String param, String[] value )
	{
		// A null array is skipped by the loop guard. value is then left empty, so getCondition
		// renders "IN ()".
		log.debug( "Costruttore() - param: {}, values: {}", param, value );

		this.param = param;
		StringBuffer valuesList = new StringBuffer();
		for ( int i = 0; ( value != null ) && ( i < value.length ); i++ )
		{
			if ( valuesList.length() > 0 )
				valuesList.append( ", " );
			valuesList.append( "'" ).append( escape( value[ i ] ) ).append( "'" );
		}
		this.value = valuesList.toString();
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 */
	public InCondition( String param, String values, String separator )
	{
		// values.split treats separator as a regular expression, so characters such as "." or "|"
		// must be escaped. Trailing empty pieces are dropped, while an empty values string gives
		// one piece, rendered as ''. A null values throws NullPointerException.
		log.debug( "Costruttore() - param: {}, values: {}, separator: {}", new String[] { param, values, separator } );

		this.param = param;
		String[] value = values.split( separator );
		StringBuffer valuesList = new StringBuffer();
		for ( int i = 0; ( value != null ) && ( i < value.length ); i++ )
		{
			if ( valuesList.length() > 0 )
				valuesList.append( ", " );
			valuesList.append( "'" ).append( escape( value[ i ] ) ).append( "'" );
		}
		this.value = valuesList.toString();
	}
	
	/**
	 * Raddoppia gli apici per poter inserire il valore in un letterale SQL.
	 */
	private static String escape( String text )
	{
		// String.valueOf turns a null element into the text null, so it becomes the literal
		// 'null', not SQL NULL.
		return ( String.valueOf( text ).replace( "'", "''" ) );
	}
	
	/**
	 * Determina la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// Example: alias "t", param "code" and value 'a', 'b' give "t.code IN ('a', 'b')".
		if ( ( this.param != null ) && ( this.value != null ) )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( " IN " ).append( "(" ).append( this.value ).append( ")" );
		
		return ( conditions.toString() );
	}

	/**
	 * Ottiene la mappa dei parametri.
	 * 
	 * @return Mappa di parametri.
	 */
	public Map<String, Object> getParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();

		return ( params );
	}

	/**
	 * Descrizione della classe.
	 * 
	 * @return Descrizione.
	 */
	public String toString()
	{
		return ( "InCondition(" + "param: " + this.param + ", value: " + this.value + ")" );
	}

	public List<Table> getTables() 
	{
		return tables;
	}

	public void setTables( List<Table> tables ) 
	{
		this.tables = tables;
	}

}
