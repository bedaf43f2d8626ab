package it.galrivex.commons.service.filter;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.conditions.PagerCondition;
import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.Table;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Interfaccia per la definizione di un filtro utilizzato per cercare degli oggetti nelle tabelle.
 * <p>
 * 
 */
public interface Filter {
	
	// Tables
	
	/**
	 * Imposto la tabella sulla quale effettuare la ricerca.
	 * 
	 * @param table Tabella da utilizzare per la ricerca
	 * @return Filter Istanza del filtro
	 */
	public Filter setTable(Table table);
	
	/**
	 * Recupero la tabella sulla quale effettuare la ricerca.
	 * 
	 * @return Table Tabella da utilizzare per la ricerca.
	 */
	public Table getTable();
	
	/**
	 * Recupero la porzione di query relativa alla clausola "FROM".
	 * 
	 * @return "FROM" da utilizzare per la query.
	 */
	public String getFrom();
	
	
	// Select fields
	
	/**
     * Aggiungo una condizione di "selezione" al filtro.
     * 
     * @param field Condizione della selezione.
     */		
	public Filter addSelectCondition(ColumnCondition field);
	
	/**
     * Recupero le condizioni di "selezione" del filtro.
     * 
     * @return Condizioni di selezione.
     */
	public List<ColumnCondition> getSelectConditions();
	
	/**
     * Rimuovo tutte le condizioni di "selezione" dal filtro.
     */
	public void clearSelectConditions();
	
	/**
	 * Recupero la porzione di query relativa alla clausola "SELECT".
	 * 
	 * @return "SELECT" da utilizzare per la query.
	 */
	public String getSelect();
		
	
	// Where fields
	
	/**
     * Aggiungo una condizione di "where" al filtro utilizzando l'operatore logico di default (AND).
     * 
     * @param condition Condizione della "where".
     */		
	public Filter addWhereCondition(WhereCondition condition);
	
	/**
     * Aggiungo una condizione di "where" al filtro.
     * 
     * @param condition Condizione della "where".
     * @param operator Operatore logico da utilizzare con la condizione precendente.
     */		
	public Filter addWhereCondition(WhereCondition condition, LogicalOperator operator);
	
	/**
     * Recupero le condizioni del filtro.
     * 
     * @return Condizioni del filtro.
     */
	public List<WhereCondition> getWhereConditions();
	
	/**
     * Recupero gli operatori logici da utilizzare nella query.
     * 
     * @return Operatori logici della query.
     */
	public List<LogicalOperator> getLogicalOperators();
	
	/**
     * Rimuovo tutte le condizioni dal filtro.
     */
	public void clearWhereConditions();
	
	/**
	 * Recupero la porzione di query relativa alla clausola "WHERE".
	 * 
	 * @return "WHERE" da utilizzare per la query.
	 */
	public String getWhere();
	
	/**
	 * Recupero i parametri inseriti nel filtro.
	 * 
	 * @return Lista di parametri da utilizzare per la query.
	 */
	public Map<String, Object> getParams();

	
	// Order by fields
	
	/**
     * Aggiungo una condizione di "order by" al filtro utilizzando ordinamento di default (ASC).
     * 
     * @param field Condizione dell' "order by".
     */		
	public Filter addOrderByCondition(ColumnCondition field);
	
	/**
     * Aggiungo una condizione di "order by" al filtro.
     * 
     * @param field Condizione dell' "order by".
     * @param policy Policy per l'ordinamento.
     */		
	public Filter addOrderByCondition(ColumnCondition field, OrderByPolicy policy);
		
	/**
     * Recupero le condizioni di "order by" del filtro.
     * 
     * @return Condizioni di "order by".
     */
	public List<ColumnCondition> getOrderByConditions();
	
	/**
     * Recupero le policy di "order by" del filtro.
     * 
     * @return Policy di "order by".
     */
	public List<OrderByPolicy> getOrderByPolicies();
	
	/**
     * Rimuovo tutte le condizioni di "order by" dal filtro.
     */
	public void clearOrderByConditions();
	
	/**
	 * Recupero la porzione di query relativa alla clausola "ORDER BY".
	 * 
	 * @return "ORDER BY" da utilizzare per la query.
	 */
	public String getOrderBy();
	
	
	// Group by fields
	
	/**
     * Aggiungo una condizione di "group by" al filtro.
     * 
     * @param field Condizione del "group by".
     */		
	public Filter addGroupByCondition(ColumnCondition field);
		
	/**
     * Recupero le condizioni di "group by" del filtro.
     * 
     * @return Condizioni di "group by".
     */
	public List<ColumnCondition> getGroupByConditions();
	
	/**
     * Rimuovo tutte le condizioni di "group by" dal filtro.
     */
	public void clearGroupByConditions();
	
	/**
	 * Recupero la porzione di query relativa alla clausola "GROUP BY".
	 * 
	 * @return "GROUP BY" da utilizzare per la query.
	 */
	public String getGroupBy();
	
	
	// Pager field
	
	/**
     * Imposto la condizione di "paginazione" nel filtro.
     * 
     * @param pagerCondition Condizione di "paginazione".
     */
	public void setPagerCondition(PagerCondition pagerCondition);
	
	/**
     * Recupero della condizione di "paginazione" dal filtro.
     * 
     * @return Condizione di paginazione.
     */
	public PagerCondition getPagerCondition();
}
