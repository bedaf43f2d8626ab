package it.galrivex.commons.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Classe di utilità per il supporto JDBC di Spring.
 */
public class SpringJDBCUtils {

    private SpringJDBCUtils() {}

    /**
     * Restituisce la prima colonna di ogni riga come stringa.
     */
    public static final ParameterizedRowMapper<String> STRING_MAPPER = new ParameterizedRowMapper<String>() {
        // Columns after the first are ignored, and SQL NULL maps to null. The mapper holds no
        // state, so one shared instance serves all queries.
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString(1);
        }
    };
}
