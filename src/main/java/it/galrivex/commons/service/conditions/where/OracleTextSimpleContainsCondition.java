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
 * Classe che descrive la condizione utilizzata sfruttando la funzione CONTAINS di Oracle Text in modalità SIMPLE CONTAINS per
 * effettuare la ricerca nella tabella.
 * <p>
 * 
 */
public class OracleTextSimpleContainsCondition implements WhereCondition, Serializable {

	private static final long serialVersionUID = 7934357816210006115L;
	private static Logger log = LoggerFactory.getLogger( OracleTextSimpleContainsCondition.class );
	
	/**
	 * Lista delle tabelle sulle quali la condizione potrebbe applicarsi
	 */
	private List<Table> tables = null;
	
	/**
	 * Parametro della condizione.
	 */
	private String param = null;
		
	/**
	 * Valore da utilizzare per il confronto.
	 */
	private String value = null;
		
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
	public OracleTextSimpleContainsCondition() {
		log.debug("Costruttore()");
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Valore
	 */
	public OracleTextSimpleContainsCondition(String param, String value) {
		log.debug("Costruttore() - param: {}, value: {}", param, value);
		this.param = param;
		this.value = value;
	}

	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Valore
	 * @param side Policy di ricerca.
	 */
	public OracleTextSimpleContainsCondition(String param, String value, LikePolicy side) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}", new Object[] {param, value, side});
		this.param = param;
		this.value = value;
		this.side = side;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Valore
	 * @param side Policy di ricerca
	 * @param operator Operatore logico da utilizzare tra i valori
	 */
	public OracleTextSimpleContainsCondition(String param, String value, LikePolicy side, LogicalOperator operator) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}, operator: {}", new Object[] {param, value, side, operator});
		this.param = param;
		this.value = value;
		this.side = side;
		this.operator = operator;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param param Parametro
	 * @param value Valore
	 * @param side Policy di ricerca
	 * @param operator Operatore logico da utilizzare tra i valori
	 * @param position Posizione del parametro nella query. Deve essere maggiore di zero. 
	 */
	public OracleTextSimpleContainsCondition(String param, String value, LikePolicy side, LogicalOperator operator, int position) {
		log.debug("Costruttore() - param: {}, value: {}, side: {}, operator: {}, position: {}", new Object[] {param, value, side, operator, position});
		this.param = param;
		this.value = value;
		this.side = side;
		this.operator = operator;
		
		// Stored as given, without checking that it is above zero.
		this.position = position;
	}
			
	/**
	 * Recupero la condizione di "where" rappresentata dai dati della classe.
	 * 
	 * @return Stringa con la codizione di "where" da utilizzare nella query.
	 */
	public String getCondition() {
		
		// Empty string when param or value is null; an empty value string still produces a
		// condition, unlike the multiple variant's empty-list check.
		StringBuffer conditions = new StringBuffer();
		
		// Must stay in step with the guard in getParams so the bind variable and its value appear
		// together.
		if ( param != null && value != null ) {
			// Needs setTables with at least one table beforehand; only the first alias is used.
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
		
		if ( param != null && value != null ) {
			// The value is trimmed, then each run of spaces becomes the operator's text, so "red
			// apple" turns into "red" + operator + "apple"; only then is the policy applied to the
			// whole string, once.
			params.put(param, side.convert(value.trim().replaceAll(" {1,}", operator.toString())));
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
        return "OracleTextSimpleContainsCondition(param: " + param + ", value: " + value + ", side: " + side + ", operator: " + 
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
