/*
 * Answers StaffService lookups by running fixed SQL through the SimpleJdbcTemplate inherited from
 * SimpleJdbcDaoSupport, so a DataSource or template must be set before any call. Each query
 * selects one column of store names (SIGLA3), and the shared FIRST_STRING_COLUMN_MAPPER turns
 * every row into a trimmed string. All three queries keep only stores whose closing date is null
 * or after the current date and whose TIPO_NEG is a single blank, sorted by name.
 */
package it.galrivex.commons.staff;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementazione di StaffService che usa direttamente il database.
 *
 */
@Transactional
public class DefaultStaffService extends SimpleJdbcDaoSupport implements StaffService {

    /**
     * Built from getClass, so a subclass logs under its own name; transient keeps it out of
     * serialized state.
     */
    protected final transient Logger log = Logger.getLogger(getClass());
    
    // stringhe di query
    
    private static final String GET_INSPECTOR_STORES = 
        "select DISTINCT NEG.SIGLA3 " +
        "from CKL.TCKREPN AS REPN, PROD.TNEGU AS NEG " +
        "where     REPN.UTENTE = ? and" +
        "     NEG.LOCALITA = REPN.LOCALITA and" +
        "     NEG.CODNEG = REPN.CODNEG and" +
        "     (NEG.DATA_CHIU is null or NEG.DATA_CHIU > CURRENT DATE) and" +
        "     NEG.TIPO_NEG = ' '" +
        "order by NEG.SIGLA3 for read only";
    
    /**
     * The area code given to getAreaStoreNames is bound to this query's single ? placeholder.
     */
    private static final String GET_AREA_STORES =
        "select SIGLA3 from PROD.TNEGU " +
        "where CODAREA = ? and " +
        "      TIPO_NEG = ' ' and " +
        "      (DATA_CHIU is null or DATA_CHIU > CURRENT DATE) " +
        "order by SIGLA3 for read only ";
    
    private static final String GET_ALL_STORES =
        "select SIGLA3 from PROD.TNEGU " +
        "where   ( DATA_CHIU is null or DATA_CHIU > CURRENT DATE ) and " +
        "  TIPO_NEG = ' ' " +
        "order by SIGLA3 for read only";
    
    // const
    
    private static final ParameterizedRowMapper<String> FIRST_STRING_COLUMN_MAPPER =
        new ParameterizedRowMapper<String>() {
            // Reads column 1 by position, so each query must select the store name first. Trimming
            // removes surrounding blanks, so names come back without spaces as StaffService
            // promises.
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString(1).trim();
            }
        };
        
    @Override
    public List<String> getInspectorStoreNames(String inspectorName) {
        if (log.isDebugEnabled()) {
            log.debug("retrieving store names for inspector '" + inspectorName + "'");
        }
        SimpleJdbcTemplate template = getSimpleJdbcTemplate();
        // DISTINCT in the query collapses the repeated store rows that several matching TCKREPN
        // rows would give; inspectorName binds to its one ? placeholder.
        List<String> storeNames =
            template.query(GET_INSPECTOR_STORES, FIRST_STRING_COLUMN_MAPPER, inspectorName);
        return storeNames;
    }

    @Override
    public List<String> getAreaStoreNames(String areaCode) {
        if (log.isDebugEnabled()) {
            log.debug("retrieving store names in area '" + areaCode +"'");
        }
        SimpleJdbcTemplate template = getSimpleJdbcTemplate();
        List<String> storeNames = template.query(GET_AREA_STORES,
                FIRST_STRING_COLUMN_MAPPER, areaCode);
        return storeNames;
    }

    @Override
    public List<String> getAllStoreNames() {
        if (log.isDebugEnabled()) {
            log.debug("retrieving all store names");
        }
        SimpleJdbcTemplate template = getSimpleJdbcTemplate();
        // No arguments are passed because this query has no placeholder; when no rows match, the
        // result is an empty list.
        List<String> storeNames = template.query(GET_ALL_STORES,
                FIRST_STRING_COLUMN_MAPPER);
        return storeNames;
    }

}
