/*
 * Builds a BETWEEN condition on one column of the first table, passing its two bounds as named
 * bind parameters. getCondition and getParams derive the same names, param plus "1" and param plus
 * "2", so the placeholders in the SQL match the keys in the map. If param or either bound is null,
 * both methods return empty results: an empty string and an empty map.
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

public class BetweenCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 7090060363507502908L;

	private static Logger log = LoggerFactory.getLogger( BetweenCondition.class );

	private List<Table> tables = null;
	
	private String param = null;
	
	private Object firstValue = null;

	private Object lastValue = null;

	/**
	 * Costruttore.
	 */
	public BetweenCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param firstValue Valore iniziale dell'intervallo.
	 * @param lastValue Valore finale dell'intervallo.
	 */
	public BetweenCondition( String param, Object firstValue, Object lastValue )
	{
		log.debug( "Costruttore() - param: {}, firstValue: {}, lastValue: {}", new Object[] { param, firstValue, lastValue } );
		
		this.param = param;
		this.firstValue = firstValue;
		this.lastValue = lastValue;
	}

	/**
	 * Determina la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// tables must hold at least one table, whose alias is used here. Example: alias "t" and
		// param "price" give "t.price BETWEEN :price1 AND :price2". Unlike the other conditions,
		// dots in param are not replaced in the placeholder names.
		if ( ( this.param != null ) && ( this.firstValue != null ) && ( this.lastValue != null ) )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( param ).append( " BETWEEN " ).append( ":" ).append( param ).append( "1" ).append( " AND " ).append( ":" ).append( param ).append( "2" );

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

		if ( ( this.param != null ) && ( this.firstValue != null ) && ( this.lastValue != null ) )
		{
			// Keys match the placeholders above: price1 holds firstValue and price2 holds
			// lastValue.
			params.put( param + "1", this.firstValue );
			params.put( param + "2", this.lastValue );
		}

		return ( params );
	}

	/**
	 * Descrizione della classe.
	 * 
	 * @return Descrizione.
	 */
	public String toString()
	{
		return ( "BetweenCondition(" + "param: " + this.param + ", firstValue: " + this.firstValue + ", lastValue: " + this.lastValue + ")" );
	}

	public void setParam( String param ) 
	{
		this.param = param;
	}

	public String getParam() 
	{
		return param;
	}

	public Object getFirstValue() 
	{
		return firstValue;
	}

	public void setFirstValue( Object firstValue ) 
	{
		this.firstValue = firstValue;
	}
	
	public Object getLastValue() 
	{
		return lastValue;
	}

	public void setLastValue( Object lastValue ) 
	{
		this.lastValue = lastValue;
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
