package it.galrivex.commons.service.conditions.where;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.filter.LogicalOperator;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Classe che descrive la condizione utilizzata sfruttando la funzione CONTAINS di Oracle Text in modalità MULTIPLE CONTAINS per
 * effettuare la ricerca nella tabella.
 * <p>
 * 
 */
public class OracleTextMultipleContainsCondition implements WhereCondition, Serializable {

	private static final long serialVersionUID = -4744372688367617774L;
	private static Logger log = LoggerFactory.getLogger( OracleTextMultipleContainsCondition.class );
	
	/**
	 * Lista delle tabelle sulle quali la condizione potrebbe applicarsi
	 */
	private List<Table> tables = null;
	
	/**
	 * Parametro della condizione.
	 */
	private String param = null;
		
	/**
	 * Lista dei  valori da utilizzare per il confronto.
	 */
	private List<String> value = null;
		
	/**
	 * Posizione del parametro nella query.
	 */
	private int position = 1;
		
	/**
	 * Policy di ricerca da utilizzare per la ricerca.
	 */
	private LikePolicy side = LikePolicy.NONE;
	
	/**
	 * Operatore logico da utilizzare per la ricerca.
	 */
	private LogicalOperator operator = LogicalOperator.AND;
	
	/**
	 * Costruttore della classe.
	 */
	public OracleTextMultipleContainsCondition() {
		log.debug("Costruttore()");
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Lista di valori.
	 */
	public OracleTextMultipleContainsCondition(String param, List<String> value) {
		log.debug("Costruttore() - param: {}, value: {}", param, value);
		this.param = param;
		this.value = value;
	}

	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Lista di valori
	 * @param side Policy di ricerca.
	 */
	public OracleTextMultipleContainsCondition(String param, List<String> value, LikePolicy side) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}", new Object[] {param, value, side});
		this.param = param;
		this.value = value;
		this.side = side;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Lista di valori
	 * @param side Policy di ricerca
	 * @param operator Operatore logico da utilizzare tra i valori
	 */
	public OracleTextMultipleContainsCondition(String param, List<String> value, LikePolicy side, LogicalOperator operator) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}, operator: {}", new Object[] {param, value, side, operator});
		this.param = param;
		this.value = value;
		this.side = side;
		// A null operator is accepted here and only fails in getParams once the list has two or
		// more values.
		this.operator = operator;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Lista di valori
	 * @param side Policy di ricerca
	 * @param operator Operatore logico da utilizzare tra i valori
	 * @param position Posizione del parametro nella query. Deve essere maggiore di zero. 
	 */
	public OracleTextMultipleContainsCondition(String param, List<String> value, LikePolicy side, LogicalOperator operator, int position) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}, operator: {}, position: {}", new Object[] {param, value, side, operator, position});
		this.param = param;
		this.value = value;
		this.side = side;
		this.operator = operator;
		
		// Used as the CONTAINS label in the generated SQL; it is stored as given, with no check
		// that it is above zero.
		this.position = position;
	}
			
	/**
	 * Recupero la condizione di "where" rappresentata dai dati della classe.
	 * 
	 * @return Stringa con la codizione di "where" da utilizzare nella query.
	 */
	public String getCondition() {
		
		// Always returns a fresh buffer; on null param, null value or an empty list the result is
		// the empty string, which callers use to leave the condition out.
		StringBuffer conditions = new StringBuffer();
		
		// The guard must match the one in getParams, otherwise the query would name a bind
		// variable that has no value, or the reverse.
		if ( param != null && value != null && value.size() > 0 ) {
			// Only the first table's alias is used, so setTables must have run with a non-empty
			// list before this call, or it throws.
			conditions.append("CONTAINS(").append(tables.get(0).getAlias()).append(".").
				append(param).append(", ").append(":").append(param).append(", ").
				append(position).append(") > 0");
		}
		
		return conditions.toString();
	}
	
	/**
	 * Recupero i parametri presenti nella condizione.
	 * 
	 * @return Mappa di parametri da utilizzare per la query.
	 */
	public Map<String, Object> getParams() {
	
		Map<String, Object> params = new HashMap<String, Object> ();
		
		if ( param != null && value != null && value.size() > 0 ) {
			
			StringBuffer parameter = new StringBuffer();
			
			// All values go into one text query string, joined by the operator's text between
			// neighbours and never before the first value.
			for ( int i = 0; i < value.size(); i++ ) {
			
				if ( i > 0 ) {
					parameter.append(operator.toString());
				}
				
				// The policy is applied to each value separately, so e.g. a wildcard wraps every
				// term, not the whole expression.
				parameter.append(side.convert(value.get(i)));
			}

			// An existing key with the same name is replaced when the filter merges parameter
			// maps.
			params.put(param, parameter.toString());
		}
	
		return params;
	}
	
	/**
     * Restituisco una stringa contenente tutti i dati della condizione.
     * 
     * @return Stringa contente tutti i dati della condizione.
     */
	@Override
    public String toString() {
        return "OracleTextMultipleContainsCondition(param: " + param + ", value: " + value + ", side: " + side + ", operator: " + 
        	operator + ", position: " + position + ")";
    }

	/**
	 * Recupero la lista delle tabelle a cui è collegata la condizione.
	 * 
	 * @return Lista delle tabelle sulle quali la condizione si applica.
	 */
	public List<Table> getTables() {
		return tables;
	}

	/**
	 * Imposto la lista delle tabelle sulle quali la condizione si andrà ad applicare.
	 * 
	 * @param tables Lista delle tabelle.
	 */
	public void setTables(List<Table> tables) {
		this.tables = tables;
	}
}
