/*
 * Compares a column of the first table with the result of the database function
 * pkg_cod_carta.f_reduce applied to a Long bind parameter. The bind name is param with dots turned
 * into underscores. getCondition and getParams both derive it the same way, so the two must change
 * together.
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

public class FidatyCardCodeMatchCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 6495201820997924522L;

	private static Logger log = LoggerFactory.getLogger( FidatyCardCodeMatchCondition.class );

	private List<Table> tables = null;

	private String param = null;
	
	private Long value = null;

	/**
	 * Costruttore.
	 */
	public FidatyCardCodeMatchCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}
	
	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 */
	public FidatyCardCodeMatchCondition( String param, Long value )
	{
		log.debug( "Costruttore() - param: {}, value: {}", param, value );

		this.param = param;
		this.value = value;
	}

	/**
	 * Ottiene la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		// Example: alias "t" and param "c.code" give "t.c.code", then the EQUAL operator text,
		// then " pkg_cod_carta.f_reduce(:c_code)". The result is an empty string when param or
		// value is null; otherwise tables must already hold a table.
		if ( ( this.param != null ) && ( this.value != null ) )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( MatchOperator.EQUAL.toString() ).append( " pkg_cod_carta.f_reduce(" ).append( ":" ).append( this.param.replace( '.', '_' ) ).append( ")" );
		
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

		// Key "c_code" for the example above, holding the Long value.
		if ( ( this.param != null ) && ( this.value != null ) )
			params.put( this.param.replace( '.', '_' ), this.value );

		return ( params );
	}

	/**
	 * Descrizione della classe.
	 * 
	 * @return Descrizione.
	 */
	public String toString()
	{
		return ( "FidatyCardCodeMatchCondition(" + "param: " + this.param + ", value: " + this.value + ")" );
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
