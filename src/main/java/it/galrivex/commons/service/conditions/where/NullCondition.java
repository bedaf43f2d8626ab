/*
 * Renders an IS NULL test on a column of the first table, with no bind parameters, so getParams
 * always returns an empty map.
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

public class NullCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = -8350926285621550221L;

	private static Logger log = LoggerFactory.getLogger( NullCondition.class );

	/**
	 * Set by the caller, or by an enclosing AggregatorCondition, before getCondition reads the
	 * alias of its first entry.
	 */
	private List<Table> tables = null;

	private String param = null;

	/**
	 * Costruttore.
	 */
	public NullCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 */
	public NullCondition( String param )
	{
		log.debug( "Costruttore() - param: {}", param );

		this.param = param;
	}

	/**
	 * Ottiene la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// Example: alias "t" and param "closed" give "t.closed IS NULL". A null param gives an
		// empty string; otherwise tables must already hold at least one table.
		if ( this.param != null )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( " IS NULL" );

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
		return ( "MatchOrNullCondition(" + "param: " + this.param + ")" );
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
