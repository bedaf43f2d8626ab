package it.galrivex.commons.service.filter;

import it.galrivex.commons.service.table.SimpleTable;

import java.util.Iterator;
import java.util.Map;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Classe di utilità che fornisce alcuni metodi di comodo per creare le query da utilizzare all'interno del repository per
 * cercare le informazioni della BD.
 * <p>
 * 
 */
public class FilterUtil {

	private static Logger log = LoggerFactory.getLogger( FilterUtil.class );
	
	/**
	 * Creo l'alias da utilizzare per identificare l'entità all'interno della query.
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @return String Alias dell'entità all'interno della query.
	 */
	public static String getEntityAlias(Class target) {
		// Lower-cases only the first letter of the simple class name, e.g. OrderRow gives
		// "orderRow".
		return target.getSimpleName().substring(0, 1).toLowerCase() + target.getSimpleName().substring(1);
	}
	
	/**
	 * Creo la parte della query che costruisce l'oggetto all'interno della "select".
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @param select Elenco dei parametri da passare al costruttore della classe.
	 * @return String con il costruttore della classe.
	 */
	public static String getEntityConstructor(Class target, String select) {
		// Uses the fully qualified name, which a JPQL constructor expression needs.
		return "new " + target.getName() + "(" + select + ")";
	}
	
	/**
	 * Inserisco tutti i parametri all'interno della query.
	 * 
	 * @param query Query da completare.
	 * @param params Parametri da inserire nella query.
	 */
	@SuppressWarnings("unchecked")
	public static void setQueryParams(Query query, Map<String, Object> params) {
		
		log.debug("setQueryParams() - Carico i parametri all'interno della query");
		
		// A null query or null map is silently ignored.
		if ( query != null && params != null ) {
			
			// Each key is bound by name, so every key must appear as a named parameter in the
			// query text.
			Iterator<String> keys = params.keySet().iterator();
			
			while ( keys.hasNext() ) {
				
				String key = keys.next();
				
				query.setParameter(key, params.get(key));
			}
		}
	}
	
	/**
	 * Creo una query per contare il numero di tutti gli elementi presenti all'interno della tabella, indipendentemente dalla 
	 * presenza di altri elementi collegati.
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @return String Query di ricerca
	 */
	public static String getQueryCountAll(Class target) {
		
		log.debug("getQueryCountAll() - Creo la query per contare il numero di elementi");
		
		String alias = getEntityAlias(target);
		
		StringBuffer query = new StringBuffer();
		query.append("SELECT ").append("count(*)").append(" FROM ").append(target.getSimpleName()).
			append(" ").append(alias);
		
		return query.toString();
	}
	
	/**
	 * Creo una query per contare gli elementi presenti all'interno della tabella, utilizzando un determinato filtro.
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @param filter Filtro da utilizzare per la ricerca
	 * @return String Query di ricerca
	 */
	public static String getQueryCountByFilter(Class target, Filter filter) {

		log.debug("getQueryCountByFilter() - Creo la query per contare il numero di elementi tramite filtro");
		
		if ( filter == null ) {
			return getQueryCountAll(target);
		}
		
		// Gives the filter a default table from the target class so getFrom and the conditions
		// have an alias; the filter is changed in place.
		if (filter.getTable() == null) {
			filter.setTable(new SimpleTable(target));
		}

		StringBuffer query = new StringBuffer();
		// No GROUP BY or ORDER BY is added, since they do not matter for a count.
		query.append("SELECT ").append("count(*)").append(" FROM ").append(filter.getFrom());

		// getWhere is called twice; besides building text it also assigns tables to conditions
		// that have none.
		if (filter.getWhere().length() > 0) {
			query.append(" WHERE ").append(filter.getWhere());
		}

		return query.toString();
	}
	
	/**
	 * Creo una query per estrarre tutti gli elementi presenti all'interno della tabella, indipendentemente dalla 
	 * presenza di altri elementi collegati.
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @return String Query di ricerca
	 */
	public static String getQueryFindAll(Class target) {
		
		log.debug("getQueryFindAll() - Creo la query di estrazione");
		
		String alias = getEntityAlias(target);
		
		StringBuffer query = new StringBuffer();
		query.append("SELECT ").append(alias).append(" FROM ").append(target.getSimpleName()).
			append(" ").append(alias);
		
		return query.toString();
	}
	
	/**
	 * Creo una query per estrarre gli elementi presenti all'interno della tabella, utilizzando un determinato filtro.
	 * 
	 * @param target Classe che rappresenta l'entità target.
	 * @param filter Filtro da utilizzare per la ricerca
	 * @return String Query di ricerca
	 */
	public static String getQueryFindByFilter(Class target, Filter filter) {
		
		log.debug("getQueryFindByFilter() - Creo la query di ricerca tramite filtro");
		
		if ( filter == null ) {
			return getQueryFindAll(target);
		}

		if ( filter.getTable() == null ) {
			filter.setTable(new SimpleTable(target));
		}
		
		StringBuffer query = new StringBuffer();
			
		query.append("SELECT ");
		// With select conditions the result is built through the class constructor; otherwise the
		// whole entity alias is selected.
		if (filter.getSelect().length() > 0) {
			query.append(getEntityConstructor(target, filter.getSelect()));
		} else {
			query.append(getEntityAlias(target));
		}
		
		query.append(" FROM ").append(filter.getFrom());

		// An empty WHERE text means no condition was added, and the keyword is left out.
		if (filter.getWhere().length() > 0) {
			query.append(" WHERE ").append(filter.getWhere());
		}
		
		if (filter.getGroupBy().length() > 0) {
			query.append(" GROUP BY ").append(filter.getGroupBy());
		}
			
		if (filter.getOrderBy().length() > 0) {
			query.append(" ORDER BY ").append(filter.getOrderBy());
		}
		
		return query.toString();
	}

	/**
	 * Creo una query per cancellare gli elementi presenti all'interno della tabella, indipendentemente dalla presenza di altri elementi collegati.
	 *  
	 * @param target Classe che rappresenta l'entità target.
	 * @return String Query di cancellazione
	 */
	public static String getQueryDeleteAll(Class target) {
	
		log.debug("getQueryDeleteAll() - Creo la query di cancellazione");
	
		String alias = getEntityAlias(target);
		
		StringBuffer query = new StringBuffer();
		query.append("DELETE").append(" FROM ").append(target.getSimpleName()).
			append(" ").append(alias);
		
		return query.toString();
	}

	/**
	 * Creo una query per cancellare gli elementi presenti all'interno della tabella, utilizzando un determinato filtro.
	 *  
	 * @param target Classe che rappresenta l'entità target.
	 * @param filter Filtro da utilizzare per la cancellazione
	 * @return String Query di cancellazione
	 */
	public static String getQueryDeleteByFilter(Class target, Filter filter) {
		
		log.debug("getQueryDeleteByFilter() - Creo la query di cancellazione tramite filtro");
		
		if ( filter == null ) {
			return getQueryDeleteAll(target);
		}

		if ( filter.getTable() == null ) {
			filter.setTable(new SimpleTable(target));
		}
		
		// Built from the entity name and alias, not from getFrom, so the filter's table only
		// supplies the alias its conditions use.
		String query = getQueryDeleteAll(target);

		// An empty WHERE text means no condition was added, and the keyword is left out; conditions
		// that bind no values, such as a null check, still restrict the delete.
		if (filter.getWhere().length() > 0) {
			query = query + " WHERE " + filter.getWhere();
		}
		
		return query;
	}
}
