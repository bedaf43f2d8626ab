/*
 * Runs DefaultStaffService's store-name queries against an in-memory test database filled with
 * five stores and five inspector links. The fixture is built once per class and shared by every
 * test. The expected lists show that closed stores and stores of type 'D' are left out, that a
 * closing date in the future still counts as open, and that names come back in ascending order.
 */
package it.galrivex.commons.staff;

import static org.junit.Assert.assertEquals;

import it.galrivex.pos.stores.TestDatabase;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The given DB2 SQL of DefaultStaffService, as it is, on Derby. */
public class DefaultStaffServiceTest {

    private static DefaultStaffService service;

    @BeforeClass
    public static void setUp() {
        // Rows: JEN is open, AGO closes in 2999, OLD closed in 2001, DEP has type 'D', and SUD is
        // in area SUD; rossi is linked to JEN, OLD, DEP and SUD.
        DataSource dataSource = TestDatabase.create();
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("insert into PROD.TNEGU (LOCALITA, CODNEG, SIGLA3, TIPO_NEG, CODAREA, DATA_CHIU) values "
            + "('M', 1, 'JEN', ' ', 'NORD', null), ('M', 2, 'AGO', ' ', 'NORD', DATE('2999-12-31')), "
            + "('M', 3, 'OLD', ' ', 'NORD', DATE('2001-01-01')), ('M', 4, 'DEP', 'D', 'NORD', null), ('V', 5, 'SUD', ' ', 'SUD', null)");
        jdbc.update("insert into CKL.TCKREPN (UTENTE, LOCALITA, CODNEG) values ('rossi', 'M', 1), ('rossi', 'M', 3), ('rossi', 'M', 4), ('rossi', 'V', 5), ('bianchi', 'M', 2)");
        service = new DefaultStaffService();
        service.setDataSource(dataSource);
    }

    @Test
    public void onlyOpenStoresOfTheRightTypeWithTrimmedNames() {
        // From rossi's four linked stores, OLD is dropped as closed and DEP as type 'D', which
        // leaves JEN and SUD.
        assertEquals(Arrays.asList("JEN", "SUD"), service.getInspectorStoreNames("rossi"));
        assertEquals(Arrays.asList("AGO", "JEN"), service.getAreaStoreNames("NORD"));
        assertEquals(Arrays.asList("AGO", "JEN", "SUD"), service.getAllStoreNames());
    }
}
