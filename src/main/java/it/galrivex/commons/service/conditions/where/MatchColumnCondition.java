/*
 * Compares two columns of the same table with a MatchOperator, which is EQUAL unless one is given.
 * No bind parameters are used, so getParams always returns an empty map. Both sides take the alias
 * of the first entry in tables, so both columns belong to that one table.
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

public class MatchColumnCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 2504064784747669054L;

	private static Logger log = LoggerFactory.getLogger( MatchColumnCondition.class );

	private List<Table> tables = null;

	private String param = null;
	
	private String column = null;
	
	private MatchOperator matchPolicy = MatchOperator.EQUAL;
	
	/**
	 * Costruttore.
	 */
	public MatchColumnCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param column Colonna da confrontare con il parametro.
	 */
	public MatchColumnCondition( String param, String column )
	{
		log.debug( "Costruttore() - param: {}, column: {}", param, column );

		this.param = param;
		this.column = column;
	}

	/**
	 * matchPolicy is stored as given. A null operator makes getCondition throw
	 * NullPointerException when it calls toString.
	 */
	public MatchColumnCondition( String param, String column, MatchOperator matchPolicy )
	{
		log.debug( "Costruttore() - param: {}, column: {}, matchPolicy: {}", new Object[] { param, column, matchPolicy } );

		this.param = param;
		this.column = column;
		this.matchPolicy = matchPolicy;
	}
	
	/**
	 * Ottiene la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// Example: alias "t", param "start" and column "end" give "t.start", the operator text,
		// then "t.end". The result is an empty string if param or column is null; otherwise tables
		// must hold at least one table.
		if ( ( this.param != null ) && ( this.column != null ) )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( this.matchPolicy.toString() ).append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.column );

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
		return ( "MatchValueCondition(" + "param: " + this.param + 
			   ", column: " + this.column + 
			   ", matchPolicy: " + this.matchPolicy + 
			   ")" );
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
