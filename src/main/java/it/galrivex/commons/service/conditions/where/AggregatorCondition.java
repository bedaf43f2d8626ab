/*
 * Combines several WhereCondition objects into one parenthesised SQL condition joined by logical
 * operators, and merges their bind parameters into one map. Conditions and operators sit in two
 * parallel lists, filled by the constructors or by addCondition. The operator at index i is
 * written before condition i, so the operator at index 0 is stored but never rendered.
 * getCondition passes this object's tables to any child whose tables are null before asking it for
 * its SQL, so setTables should be called before getCondition.
 */
package it.galrivex.commons.service.conditions.where;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.filter.LogicalOperator;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregatorCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 5675989887313168843L;

	private static Logger log = LoggerFactory.getLogger( AggregatorCondition.class );

	/**
	 * Tables handed to child conditions that have none of their own when getCondition runs.
	 */
	private List<Table> tables = null;
	
	private List<WhereCondition> list = null;

	/**
	 * Parallel to list, with one operator per condition at the same index.
	 */
	private List<LogicalOperator> operator = null;
	
	/**
	 * Costruttore.
	 */
	public AggregatorCondition()
	{
		super();
		log.debug( "Costruttore()" );
	}
	
	/**
	 * Every condition is joined with AND. A null array throws NullPointerException inside
	 * getAsList.
	 */
	public AggregatorCondition( WhereCondition[] condition )
	{
		super();

		log.debug( "Costruttore() - list: {}", this.list );
		this.list = this.getAsList( condition );
		if ( this.list != null )
		{
			this.operator = new ArrayList<LogicalOperator>();
			for ( int i = 0; i < this.list.size(); i++ )
				this.operator.add( LogicalOperator.AND );
		}
	}

	/**
	 * Both arrays are copied as given. getCondition reads operator.get(i) for each condition after
	 * the first, so operator must have at least as many entries as condition.
	 */
	public AggregatorCondition( WhereCondition[] condition, LogicalOperator[] operator )
	{
		super();

		log.debug( "Costruttore() - list: {}", this.list );
		this.list = this.getAsList( condition );
		this.operator = this.getAsList( operator );
	}

	/**
	 * Determina la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		if ( ( this.list != null ) && ( this.operator != null ) )
		{
			conditions.append( "(" );
			// Example: conditions A, B, C with operators AND, OR, AND give "(" + A + OR + B + AND
			// + C + ")", and the first AND is skipped. An empty list gives "()", and a null list
			// gives "".
			for ( int i = 0; i < this.list.size(); i++ )
			{
				if ( i > 0 )
					conditions.append( this.operator.get( i ).toString() );

				// A child without tables receives this object's tables. This changes the child
				// itself, and the change stays for later calls.
				if ( this.list.get( i ).getTables() == null )
					this.list.get( i ).setTables( this.getTables() );
				
				conditions.append( this.list.get( i ).getCondition() );
			}
			conditions.append( ")" );
		}

		return ( conditions.toString() );
	}

	public Map<String, Object> getParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();

		if ( ( this.list != null ) && ( this.operator != null ) )
		{
			// putAll lets a later condition overwrite an earlier one's value when keys match.
			// MatchValueCondition's sequence suffix keeps such keys distinct.
			for ( WhereCondition condition: this.list )
				params.putAll( condition.getParams() );
		}
		
		return ( params );
	}

	/**
	 * Verifica se il filtro contiene delle condizioni.
	 * 
	 * @return Esito della verifica.
	 */
	public boolean isEmpty()
	{
		return ( ( this.list == null ) || ( this.list.isEmpty() ) );
	}
	
	/**
	 * Descrizione della classe.
	 * 
	 * @return Descrizione.
	 */
	public String toString()
	{
		return ( "MatchValueCondition(" + "list: " + this.list + ", operator: " + this.operator + ")" );
	}

	/**
	 * Aggiunge un filtro condizionato da un AND.
	 * 
	 * @param condition
	 *            Un filtro condizionato da un AND.
	 * @return La condizione stessa.
	 */
	public AggregatorCondition addCondition( WhereCondition condition )
	{
		return ( this.addCondition( condition, LogicalOperator.AND ) );
	}

	/**
	 * Aggiunge un filtro con il suo operatore logico.
	 * 
	 * @param condition
	 *            Un filtro con il suo operatore logico.
	 * @return La condizione stessa.
	 */
	public AggregatorCondition addCondition( WhereCondition condition, LogicalOperator operator )
	{
		// Both lists are created together so their indexes stay aligned.
		if ( this.list == null )
		{
			this.list = new ArrayList<WhereCondition>();
			this.operator = new ArrayList<LogicalOperator>();
		}

		this.list.add( condition );
		this.operator.add( operator );

		return ( this );
	}

	public List<Table> getTables() 
	{
		return tables;
	}

	public void setTables( List<Table> tables ) 
	{
		this.tables = tables;
	}
	
	/**
	 * Copies the array element by element into a new ArrayList, keeping the order.
	 */
	private <E> List<E> getAsList( E[] object )
	{
		List<E> list = new ArrayList<E>();
		for ( int i = 0; i < object.length; i++)
			list.add( object[ i ] );

		return ( list );
	}
	
}
