package it.galrivex.commons.service.conditions.where;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares a column of tables.get(0) with a column of tables.get(1). Both tables must be set,
 * either by the four-argument constructor or by setTables, before getCondition runs.
 */
public class JoinTableCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 2504064784747669054L;

	private static Logger log = LoggerFactory.getLogger( JoinTableCondition.class );

	private List<Table> tables = null;

	private String firstTableParam = null;

	private String secondTableParam = null;

	/**
	 * Defaults to EQUAL when no operator is passed.
	 */
	private MatchOperator matchPolicy = MatchOperator.EQUAL;

	/**
	 * Costruttore.
	 */
	public JoinTableCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param firstTableParam Nome della colonna della prima tabella.
	 * @param secondTableParam Nome della colonna della seconda tabella.
	 */
	public JoinTableCondition( String firstTableParam, String secondTableParam )
	{
		log.debug( "Costruttore() - firstTableParam: {}, secondTableParam: {}", 
				   firstTableParam, 
				   secondTableParam );

		this.firstTableParam = firstTableParam;
		this.secondTableParam = secondTableParam;
	}

	/** 
	 * Costruttore.
	 * 
	 * @param firstTableParam Nome della colonna della prima tabella.
	 * @param secondTableParam Nome della colonna della seconda tabella.
	 */
	public JoinTableCondition( Table first, String firstTableParam, Table second, String secondTableParam )
	{
		log.debug( "Costruttore() - first: {}, firstTableParam: {}, second: {}, secondTableParam: {}", 
				    new Object[] { first, firstTableParam, second, secondTableParam } );

		this.firstTableParam = firstTableParam;
		this.secondTableParam = secondTableParam;

		// The order matters: first provides the alias for firstTableParam and second provides the
		// alias for secondTableParam.
		this.tables = new ArrayList<Table>();
		tables.add( first ); 
		tables.add( second );
	}

	/** 
	 * Costruttore.
	 * 
	 * @param firstTableParam Nome della colonna della prima tabella.
	 * @param secondTableParam Nome della colonna della seconda tabella.
	 * @param matchPolicy Operatore di confronto.
	 */
	public JoinTableCondition( String firstTableParam, String secondTableParam, MatchOperator matchPolicy )
	{
		log.debug( "Costruttore() - firstTableParam: {}, secondTableParam: {}, matchPolicy: {}", new Object[] { firstTableParam, secondTableParam, matchPolicy } );

		this.firstTableParam = firstTableParam;
		this.secondTableParam = secondTableParam;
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

		// If either column name is null the result is an empty string. A null matchPolicy throws
		// here.
		if ( ( this.firstTableParam != null ) && ( this.secondTableParam != null ) )
			conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.firstTableParam ).append( this.matchPolicy.toString() ).append( this.tables.get( 1 ).getAlias() ).append( "." ).append( this.secondTableParam );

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
		return ( "JoinTableCondition(" + "firstTableParam: " + this.firstTableParam + 
			   ", secondTableParam: " + this.secondTableParam + 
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
