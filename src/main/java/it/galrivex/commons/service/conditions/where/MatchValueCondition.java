/*
 * Compares a column of the first table with one value passed as a named bind parameter, using a
 * MatchOperator that defaults to EQUAL. The bind name is param with dots turned into underscores,
 * plus "___" and the sequence number when one is set. getCondition and getParams build it the same
 * way, so the SQL placeholder and the map key match.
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

public class MatchValueCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 2504064784747669054L;

	private static Logger log = LoggerFactory.getLogger( MatchValueCondition.class );

	private List<Table> tables = null;

	private String param = null;
	
	private Object value = null;
	
	/**
	 * Optional suffix that keeps bind names distinct when several conditions on the same column
	 * are merged in one AggregatorCondition. Without it, that class's getParams would overwrite
	 * one value with another.
	 */
	private Integer sequence = null;
	
	private MatchOperator matchPolicy = MatchOperator.EQUAL;
	
	/**
	 * Costruttore.
	 */
	public MatchValueCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param value Valore del parametro.
	 */
	public MatchValueCondition( String param, Object value )
	{
		log.debug( "Costruttore() - param: {}, value: {}", param, value );

		this.param = param;
		this.value = value;
	}

	public MatchValueCondition( String param, Object value, MatchOperator matchPolicy )
	{
		log.debug( "Costruttore() - param: {}, value: {}, matchPolicy: {}", new Object[] { param, value, matchPolicy } );

		this.param = param;
		this.value = value;
		this.matchPolicy = matchPolicy;
	}
	
	public MatchValueCondition( String param, Object value, int sequence, MatchOperator matchPolicy )
	{
		log.debug( "Costruttore() - param: {}, value: {}, matchPolicy: {}", new Object[] { param, value, matchPolicy } );

		this.param = param;
		this.value = value;
		this.matchPolicy = matchPolicy;
		this.sequence = new Integer( sequence );
	}

	/**
	 * Ottiene la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// A null value yields an empty string rather than an IS NULL test; NullCondition builds
		// that test.
		if ( ( this.param != null ) && ( this.value != null ) )
		{
			// Example: alias "t", param "o.amount" and sequence 2 give "t.o.amount", the operator
			// text, then ":o_amount___2".
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( this.matchPolicy.toString() ).append( ":" ).append( this.param.replace( '.', '_' ) );
			if ( this.sequence != null )
				conditions.append( "___" ).append( this.sequence.intValue() );
		}
		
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

		if ( ( this.param != null ) && ( this.value != null ) )
		{
			// The same example gives the key "o_amount___2"; without a sequence the key is just
			// "o_amount".
			String key = this.param.replace( '.', '_' ) + ( ( this.sequence != null ) ? ( "___" + this.sequence.intValue() ) : "" );
			params.put( key, this.value );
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
		return ( "MatchValueCondition(" + "param: " + this.param + 
			   ", value: " + this.value + 
			   ", sequence: " + this.sequence + 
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
