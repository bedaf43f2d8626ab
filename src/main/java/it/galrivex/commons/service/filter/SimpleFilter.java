package it.galrivex.commons.service.filter;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.conditions.PagerCondition;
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
 * <p>
 * Implementazione di un filtro utilizzato per cercare degli oggetti in una singola tabella.
 * <p>
 * 
 */
public class SimpleFilter implements Filter, Serializable {

	private static Logger log = LoggerFactory.getLogger( SimpleFilter.class );
	
	private static final long serialVersionUID = 5112096247800719202L;
	
	// Tables
	
	/**
	 * Tabella principale nella query
	 */
	private Table table = null;
	
	// Select conditions
	
	/**
	 * Elenco di condizioni utilizzate per la "select"
	 */
	private List<ColumnCondition> selectConditions = null;

	// Where conditions
	
	/**
	 * Elenco di condizioni utilizzate per la "where"
	 */
	private List<WhereCondition> whereConditions = null;
	
	/**
	 * Elenco di operatori logici utilizzati per la "where" tra le singole condizioni della lista precedente
	 */
	private List<LogicalOperator> logicalOperators = null;
	
	/**
	 * Parametri presenti all'interno delle condizioni della "where"
	 */
	private Map<String, Object> whereParams = null;
	
	// Order by conditions
	
	/**
	 * Elenco di condizioni utilizzate per l'ordinamento della query
	 */
	private List<ColumnCondition> orderByConditions = null;
	
	/**
	 * Elenco di policy di ordinamento della query
	 */
	private List<OrderByPolicy> orderByPolicies = null;
	
	// Group by conditions
	
	/**
	 * Elenco di condizioni utilizzate per il raggruppamento della query
	 */
	private List<ColumnCondition> groupByConditions = null;
	
	// Pager condition
	
	/**
	 * Condizione per l'impaginazione dei dati
	 */
	private PagerCondition pagerCondition = null;

	/**
	 * Costruttore della classe.
	 */
	public SimpleFilter() {
		
		// All lists start empty and never null, so the getters and clause builders need no null
		// checks.
		selectConditions = new ArrayList<ColumnCondition> ();
		
		whereConditions = new ArrayList<WhereCondition> ();
		whereParams = new HashMap<String, Object> ();
		logicalOperators = new ArrayList<LogicalOperator> ();
		
		orderByConditions = new ArrayList<ColumnCondition> ();
		orderByPolicies = new ArrayList<OrderByPolicy> ();
		
		groupByConditions = new ArrayList<ColumnCondition> ();
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param condition Condizione della "where".
	 */
	public SimpleFilter(WhereCondition condition) {
		this();
		// Goes through addWhereCondition, so a null condition leaves the filter empty.
		addWhereCondition(condition);
	}
	
	// Tables
	
	/**
	 * Recupero la tabella sulla quale effettuare la ricerca.
	 * 
	 * @return Table Tabella da utilizzare per la ricerca.
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * Imposto la tabella sulla quale effettuare la ricerca.
	 * 
	 * @param table Tabella da utilizzare per la ricerca
	 * @return Filter Istanza del filtro
	 */
	public Filter setTable(Table table) {
		log.info("setTable() - table: {}", table);
		this.table = table;
		return this;
	}

	/**
	 * Recupero la porzione di query relativa alla clausola "FROM".
	 * 
	 * @return "FROM" da utilizzare per la query.
	 */
	public String getFrom() {
		
		// setTable must have been called first, or this throws; FilterUtil sets a default table
		// before calling it.
		return table.getFromClause();
	}
	
	// Select fields
	
	/**
     * Aggiungo una condizione di "selezione" al filtro.
     * 
     * @param field Condizione della selezione.
     */
	public Filter addSelectCondition(ColumnCondition condition) {
		
		log.info("addSelectCondition() - condition: {}", condition);
		
		if ( condition != null  ) {
			
			selectConditions.add(condition);
		}
		
		return this;
	}
	
	/**
     * Rimuovo tutte le condizioni di "selezione" dal filtro.
     */
	public void clearSelectConditions() {
	
		log.info("clearSelectConditions() - Rimuovo tutte le condizioni sulla select dal filtro");
		
		selectConditions.clear();
	}
	
	/**
     * Recupero le condizioni di "selezione" del filtro.
     * 
     * @return Condizioni di selezione.
     */
	public List<ColumnCondition> getSelectConditions() {
		return selectConditions;
	}
	
	/**
	 * Recupero la porzione di query relativa alla clausola "SELECT".
	 * 
	 * @return "SELECT" da utilizzare per la query.
	 */
	public String getSelect() {
		
		StringBuffer select = new StringBuffer();
		
		for ( int i = 0; i < selectConditions.size(); i++ ) {
			
			if ( i > 0 ) {
				select.append(", ");
			}
		
			// Conditions without a table get the filter's main table, so the main table must be
			// set before the clause is built.
			if ( selectConditions.get(i).getTable() == null ) {
				
				selectConditions.get(i).setTable(table);
			}
			
			select.append(selectConditions.get(i).getCondition());
		}

		return select.toString();
	}
	
	
	// Where fields
	
	/**
     * Aggiungo una condizione di "where" al filtro utilizzando l'operatore logico di default (AND).
     * 
     * @param condition Condizione della "where".
     */
	public Filter addWhereCondition(WhereCondition condition) {
		
		return addWhereCondition(condition, LogicalOperator.AND);
	}
	
	/**
     * Aggiungo una condizione di "where" al filtro.
     * 
     * @param condition Condizione della "where".
     * @param operator Operatore logico da utilizzare con la condizione precendente.
     */
	public Filter addWhereCondition(WhereCondition condition, LogicalOperator operator) {
		
		log.info("addCondition() - condition: {}, operator: {}", condition, operator);
		
		if ( condition != null  ) {

			// Parameters are read when the condition is added, so later changes to that condition
			// are not reflected; a name already present is overwritten.
			whereParams.putAll(condition.getParams());
			
			whereConditions.add(condition);
			// The operator list stays index-aligned with the conditions; the first operator is
			// stored but never written out.
			logicalOperators.add(operator);
		}
		
		return this;
	}
	
	/**
     * Rimuovo tutte le condizioni dal filtro.
     */
	public void clearWhereConditions() {
		
		log.info("clearConditions() - Elimino tutte le condizioni dal filtro");
		
		whereConditions.clear();
		logicalOperators.clear();
		// Parameters are cleared together with the conditions so no stale bind values stay behind.
		whereParams.clear();
	}
	
	/**
     * Recupero le condizioni del filtro.
     * 
     * @return Condizioni del filtro.
     */	
	public List<WhereCondition> getWhereConditions() {
		return whereConditions;
	}
	
	/**
     * Recupero gli operatori logici da utilizzare nella query.
     * 
     * @return Operatori logici della query.
     */
	public List<LogicalOperator> getLogicalOperators() {
		return logicalOperators;
	}
	
	/**
	 * Recupero la porzione di query relativa alla clausola "WHERE".
	 * 
	 * @return "WHERE" da utilizzare per la query.
	 */
	public String getWhere() {
		
		StringBuffer query = new StringBuffer();
		List<Table> tables = new ArrayList<Table>();
		// One shared list holding the main table, given to every condition that has no tables yet;
		// a null table is stored the same way.
		tables.add(table);
		
		for ( int i = 0; i < whereConditions.size(); i++ ) {
			
			if ( i > 0 ) {
				// The operator at index i joins condition i to the one before it.
				query.append(logicalOperators.get(i).toString());
			}
						
			// Conditions that already have tables keep them; this method changes the conditions as
			// well as building the text.
			if ( whereConditions.get(i).getTables() == null ) {
				
				whereConditions.get(i).setTables(tables);
			}
			
			// A condition returning an empty string still gets its operator, so an empty condition
			// can leave a dangling operator in the text.
			query.append(whereConditions.get(i).getCondition());
		}
		
		return query.toString();
	}
	
	/**
	 * Recupero i parametri inseriti nel filtro.
	 * 
	 * @return Lista di parametri da utilizzare per la query.
	 */
	public Map<String, Object> getParams() {
		return whereParams;
	}
	
	
	// Order by fields
	
	/**
     * Aggiungo una condizione di "order by" al filtro utilizzando ordinamento di default (ASC).
     * 
     * @param field Condizione dell' "order by".
     */
	public Filter addOrderByCondition(ColumnCondition condition) {

		return addOrderByCondition(condition, OrderByPolicy.ASC);
	}
	
	/**
     * Aggiungo una condizione di "order by" al filtro.
     * 
     * @param field Condizione dell' "order by".
     * @param policy Policy per l'ordinamento.
     */
	public Filter addOrderByCondition(ColumnCondition condition, OrderByPolicy policy) {
		
		// The policy's toString is called before the null check on condition, so a null policy
		// throws even when the condition is null.
		log.info("addOrderByCondition() - condition: {}, policy: {}", condition, policy.toString());
		
		if ( condition != null  ) {
			
			orderByConditions.add(condition);
			// Kept index-aligned with orderByConditions.
			orderByPolicies.add(policy);
		}
		
		return this;
	}
	
	/**
     * Rimuovo tutte le condizioni di "order by" dal filtro.
     */
	public void clearOrderByConditions() {
	
		log.info("clearOrderByConditions() - Rimuovo tutte le condizioni di ordinamento dal filtro");
		
		orderByConditions.clear();
		orderByPolicies.clear();
	}
	
	/**
     * Recupero le condizioni di "order by" del filtro.
     * 
     * @return Condizioni di "order by".
     */
	public List<ColumnCondition> getOrderByConditions() {
		return orderByConditions;
	}
	
	/**
     * Recupero le policy di "order by" del filtro.
     * 
     * @return Policy di "order by".
     */	
	public List<OrderByPolicy> getOrderByPolicies() {
		return orderByPolicies;
	}
	
	/**
	 * Recupero la porzione di query relativa alla clausola "ORDER BY".
	 * 
	 * @return "ORDER BY" da utilizzare per la query.
	 */
	public String getOrderBy() {
		
		StringBuffer orderBy = new StringBuffer();
			
		for ( int i = 0; i < orderByConditions.size(); i++ ) {
			
			if ( i > 0 ) {
				orderBy.append(", ");
			}
			
			if ( orderByConditions.get(i).getTable() == null ) {
				
				orderByConditions.get(i).setTable(table);
			}
		
			// Adds one extra space on top of the policy's leading space, e.g. "t.name  ASC".
			orderBy.append(orderByConditions.get(i).getCondition()).append(" ").
				append(orderByPolicies.get(i).toString());
		}
		
		return orderBy.toString();
	}
	
	
	// Group by fields
	
	/**
     * Aggiungo una condizione di "group by" al filtro.
     * 
     * @param field Condizione del "group by".
     */
	public Filter addGroupByCondition(ColumnCondition condition) {
		
		log.info("addGroupByCondition() - condition: {}", condition);
		
		if ( condition != null  ) {
			
			groupByConditions.add(condition);
		}
		
		return this;
	}
	
	/**
     * Rimuovo tutte le condizioni di "group by" dal filtro.
     */
	public void clearGroupByConditions() {
	
		log.info("clearGroupByConditions() - Rimuovo tutte le condizioni di raggruppamento dal filtro");
		
		groupByConditions.clear();
	}
	
	/**
     * Recupero le condizioni di "group by" del filtro.
     * 
     * @return Condizioni di "group by".
     */	
	public List<ColumnCondition> getGroupByConditions() {
		return groupByConditions;
	}
	
	/**
	 * Recupero la porzione di query relativa alla clausola "GROUP BY".
	 * 
	 * @return "GROUP BY" da utilizzare per la query.
	 */
	public String getGroupBy() {
		
		StringBuffer groupBy = new StringBuffer();
			
		for ( int i = 0; i < groupByConditions.size(); i++ ) {
			
			if ( i > 0 ) {
				groupBy.append(", ");
			}
						
			// As in the other clauses, conditions with no table are bound to the main table in
			// place.
			if ( groupByConditions.get(i).getTable() == null ) {
				
				groupByConditions.get(i).setTable(table);
			}
		
			groupBy.append(groupByConditions.get(i).getCondition());
		}
		
		return groupBy.toString();
	}
	
	
	// Pager field
	
	/**
     * Imposto la condizione di "paginazione" nel filtro.
     * 
     * @param pagerCondition Condizione di "paginazione".
     */
	public void setPagerCondition(PagerCondition pagerCondition) {
		
		log.info("setPagerCondition() - condition: {}", pagerCondition);
		
		this.pagerCondition = pagerCondition;
	}
	
	/**
     * Recupero della condizione di "paginazione" dal filtro.
     * 
     * @return Condizione di paginazione.
     */
	public PagerCondition getPagerCondition() {
		return pagerCondition;
	}
}
