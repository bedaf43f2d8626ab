/*
 * Checks the StoreDAO bean from the default application context against the test stores, and
 * FakeStoreDAO used standalone. The context is built once for the class over a fresh database.
 * Each query variant is tested: filtering by society, by a name list, by exclusions and by a
 * further string argument, plus branch office codes, which are valid only within their dates, and
 * lookup of a store by code. Results are compared as sorted siglas.
 */
package it.galrivex.pos.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/** JPAStoreDAO as the default app wires it, and FakeStoreDAO with a data source and a query. */
public class StoreDAOTest {

    private static FileSystemXmlApplicationContext context;
    private static StoreDAO dao;

    @BeforeClass
    public static void startContext() {
        // The database, and the db.url pointing at it, must exist before the context is built.
        TestDatabase.create();
        context = new FileSystemXmlApplicationContext("cfg/applicationContext.xml");
        dao = context.getBean("storeDAO", StoreDAO.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static List<String> siglas(List<Store> stores) {
        List<String> siglas = new ArrayList<String>();
        for (Store store : stores) {
            siglas.add(store.getSigla());
        }
        // Sorting makes the assertions independent of the order the query returns.
        Collections.sort(siglas);
        return siglas;
    }

    @Test
    public void activeSupermarketQueries() {
        assertEquals(Arrays.asList("AGO", "JEN"), siglas(dao.getActiveSupermarkets()));
        assertEquals(Arrays.asList("TRE"), siglas(dao.getActiveSupermarkets("3")));
        assertEquals(Arrays.asList("AGO"), siglas(dao.getActiveSupermarkets(Arrays.asList("2"))));
        assertEquals(Arrays.asList("IPR"), siglas(dao.getActiveStores(Arrays.asList("1"), "IP")));
        // A null society list leaves societies unrestricted; OLD in the name list is not active
        // and drops out.
        assertEquals(Arrays.asList("JEN"), siglas(dao.getActiveSupermarkets(null, Arrays.asList("JEN", "OLD"))));
        assertEquals(Arrays.asList("JEN"), siglas(dao.getActiveStores(Arrays.asList("1"), Arrays.asList("JEN", "AGO"), "VS")));
        // Excluding JEN from the default active set leaves AGO.
        assertEquals(Arrays.asList("AGO"), siglas(dao.getNonExcludedActiveSupermarkets(null, Arrays.asList("JEN"))));
        // by name, of any society: the closed store is left out
        assertEquals(Arrays.asList("JEN", "TRE"), siglas(dao.getActiveSupermarketsByName(Arrays.asList("JEN", "OLD", "TRE"))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptySocietiesListIsRefused() {
        // An empty list is refused, whereas null (above) means no society filter.
        dao.getActiveSupermarkets(new ArrayList<String>());
    }

    @Test
    public void branchOfficeCodeOnlyInsideItsDateRange() {
        // MILANO resolves inside its date range. VARESE's entry has expired, so the lookup throws
        // with a message naming the code, the FILIALE domain and today's date.
        assertEquals("M", dao.resolveBranchOfficeCode("MILANO"));
        try {
            dao.resolveBranchOfficeCode("VARESE");
            fail("an expired code was resolved");
        } catch (RuntimeException e) {
            assertEquals("Could not determine branch office code starting from code='VARESE', domain='FILIALE' and today's date", e.getMessage());
        }
    }

    @Test
    public void storeByCodeWithAndWithoutTranslation() {
        // With translation on, "MILANO" is first turned into its branch code, where store 101 is
        // JEN. With it off, "V" is used as given.
        assertEquals("JEN", dao.getStoreByCode("MILANO", BigInteger.valueOf(101), true).getSigla());
        assertEquals("AGO", dao.getStoreByCode("V", BigInteger.valueOf(102), false).getSigla());
        try {
            // Store 102 is not under branch office M, so the lookup fails with a message naming
            // both values.
            dao.getStoreByCode("M", BigInteger.valueOf(102), false);
            fail("a store of another branch office was found");
        } catch (RuntimeException e) {
            assertEquals("could not find store with location='M' and storeCode='102'", e.getMessage());
        }
    }

    @Test
    public void fakeDAOReadsStoresFromItsQueryOrMakesThemFromNames() {
        FakeStoreDAO fake = new FakeStoreDAO();
        // With no query set, stores are made straight from the given names, while the no-argument
        // variant is not implemented.
        assertEquals(Arrays.asList("A", "B"), siglas(fake.getActiveSupermarkets(null, Arrays.asList("A", "B"))));
        try {
            fake.getActiveSupermarkets();
            fail("no query set");
        } catch (IllegalStateException e) {
            assertEquals("method not implemented", e.getMessage());
        }
        fake.setDataSource(context.getBean("dataSource", javax.sql.DataSource.class));
        fake.setQuery("select SIGLA from FIDPUBLIC.NEGOZI where STATO = '0'");
        // Once a data source and query are set, the query's rows are returned (STATO '0' selects
        // OLD) and the given name X plays no part.
        assertEquals(Arrays.asList("OLD"), siglas(fake.getNonExcludedActiveSupermarkets(null, Arrays.asList("X"))));
    }
}
