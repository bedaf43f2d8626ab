package it.galrivex.commons.service.filter;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.JoinOperator;
import it.galrivex.commons.service.table.Table;

import java.util.List;

/**
 * <p>
 * Interfaccia per la definizione di un filtro utilizzato per cercare degli oggetti nelle tabelle. 
 * E' una estensione dell'interfaccia Filter utilizzabile quando serve effettuare delle interrogazioni ad un database cercando gli 
 * oggetti in più tabelle.
 * <p>
 * 
 */
public interface MultiTableFilter extends Filter {

	// Tables
	
	public MultiTableFilter addTable(Table table);
	
	/**
	 * Signatures only; joining rules belong to the implementations.
	 */
	public MultiTableFilter addTable(Table table, JoinOperator joinOperator);
	
	public List<Table> getTables();
	
	// Where conditions
	
	public MultiTableFilter addWhereCondition(Table table, WhereCondition condition);
	
	/**
	 * The array form assigns several tables to one condition, for conditions that refer to more
	 * than one alias.
	 */
	public MultiTableFilter addWhereCondition(Table [] table, WhereCondition condition);
	
	public MultiTableFilter addWhereCondition(Table table, WhereCondition condition, LogicalOperator operator);
	
	public MultiTableFilter addWhereCondition(Table [] table, WhereCondition condition, LogicalOperator operator);
	
	/**
	 * Presumably parallel to getTables, one operator per added table.
	 */
	public List<JoinOperator> getJoinOperator();
		
	// Order by conditions
	
	public MultiTableFilter addOrderByCondition(Table table, ColumnCondition column);
}
