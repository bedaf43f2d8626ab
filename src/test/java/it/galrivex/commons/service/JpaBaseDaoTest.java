/*
 * Runs JpaBaseDao against the Derby test database through Hibernate. It covers queries built from
 * filters, tables and where conditions, then create, update and remove, and finally the
 * translation of failures into TooManyResultsException. One Spring context, DAO and transaction
 * template are built once for the class and shared by every test, so the database rows are shared
 * too. The expected results assume the five stores AGO, IPR, JEN, OLD and TRE. Writes go through
 * inTransaction; reads are called directly.
 */
package it.galrivex.commons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galrivex.commons.model.Code;
import it.galrivex.commons.service.conditions.column.MathColumnCondition;
import it.galrivex.commons.service.conditions.column.SimpleColumnCondition;
import it.galrivex.commons.service.conditions.function.CountCondition;
import it.galrivex.commons.service.conditions.function.SumCondition;
import it.galrivex.commons.service.conditions.pager.SimplePagerCondition;
import it.galrivex.commons.service.conditions.where.AggregatorCondition;
import it.galrivex.commons.service.conditions.where.BetweenCondition;
import it.galrivex.commons.service.conditions.where.InCondition;
import it.galrivex.commons.service.conditions.where.JoinTableCondition;
import it.galrivex.commons.service.conditions.where.LikeCondition;
import it.galrivex.commons.service.conditions.where.LikePolicy;
import it.galrivex.commons.service.conditions.where.MatchColumnCondition;
import it.galrivex.commons.service.conditions.where.MatchValueCondition;
import it.galrivex.commons.service.conditions.where.NullCondition;
import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.exception.TooManyResultsException;
import it.galrivex.commons.service.filter.Filter;
import it.galrivex.commons.service.filter.LogicalOperator;
import it.galrivex.commons.service.filter.OrderByPolicy;
import it.galrivex.commons.service.filter.SimpleFilter;
import it.galrivex.commons.service.filter.SimpleMultiTableFilter;
import it.galrivex.commons.service.table.SimpleTable;
import it.galrivex.commons.service.table.Table;
import it.galrivex.pos.stores.Store;
import it.galrivex.pos.stores.TestDatabase;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/** JpaBaseDao with the filters, tables and conditions, over Store and Code through Hibernate on Derby. */
public class JpaBaseDaoTest {

    private static FileSystemXmlApplicationContext context;
    private static JpaBaseDao dao;
    private static TransactionTemplate transaction;

    /**
     * Table for the Store entity, shared by the filters and by withStore; its alias in the queries
     * is store.
     */
    private static final Table STORE = new SimpleTable(Store.class);

    @BeforeClass
    public static void startContext() {
        // The database is created before the context connects to it.
        // FileSystemXmlApplicationContext resolves the config path from the working directory.
        TestDatabase.create();
        context = new FileSystemXmlApplicationContext("cfg/database-context.xml");
        dao = new JpaBaseDao();
        dao.setEntityManagerFactory(context.getBean(EntityManagerFactory.class));
        // afterPropertiesSet is called once the factory is set, as a Spring container would do.
        dao.afterPropertiesSet();
        transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    /**
     * Shows stores by sigla and any other result by toString, joined with commas; an empty list
     * gives the empty string.
     */
    private static String siglas(List<?> results) throws Exception {
        StringBuilder siglas = new StringBuilder();
        for (Object result : results) {
            siglas.append(siglas.length() > 0 ? "," : "").append(result instanceof Store ? ((Store) result).getSigla() : result.toString());
        }
        return siglas.toString();
    }

    /**
     * Always orders by sigla, so expected strings don't depend on the database's row order.
     */
    private static SimpleFilter filter(WhereCondition... conditions) {
        SimpleFilter filter = new SimpleFilter();
        for (WhereCondition condition : conditions) {
            filter.addWhereCondition(condition);
        }
        filter.addOrderByCondition(new SimpleColumnCondition("sigla"));
        return filter;
    }

    private static String find(Filter filter) throws Exception {
        return siglas(dao.findByFilter(Store.class, filter));
    }

    @Test
    public void countsFindsAndPages() throws Exception {
        assertEquals(5, dao.countAll(Store.class));
        assertEquals(4, dao.countByFilter(Store.class, new SimpleFilter(new MatchValueCondition("stato", "1"))));
        assertEquals(5, dao.findAll(Store.class).size());
        assertEquals("Jenner", dao.findSingleResultByFilter(Store.class, new SimpleFilter(new MatchValueCondition("sigla", "JEN"))).getNomeNeg());
        assertEquals("AGO,IPR,JEN,OLD,TRE", find(filter()));
        SimpleFilter page = filter();
        // The page is expected to skip the first sorted row and return the next two: from
        // AGO,IPR,JEN,OLD,TRE this leaves IPR,JEN.
        page.setPagerCondition(new SimplePagerCondition(1, 2));
        assertEquals("IPR,JEN", find(page));
    }

    @Test
    public void filtersBuildSelectWhereGroupAndOrder() throws Exception {
        SimpleFilter filter = new SimpleFilter();
        filter.addSelectCondition(new SimpleColumnCondition("sigla"));
        filter.addWhereCondition(new MatchValueCondition("societa", "1"));
        filter.addWhereCondition(new MatchValueCondition("stato", "1"));
        // Index 1 turns the parameter name into sigla___1, as the query below shows, and OR joins
        // the condition to the previous ones. JPQL binds AND before OR, so AGO is included
        // whatever its societa and stato.
        filter.addWhereCondition(new MatchValueCondition("sigla", "AGO", 1, it.galrivex.commons.service.conditions.where.MatchOperator.EQUAL), LogicalOperator.OR);
        filter.addOrderByCondition(new SimpleColumnCondition("sigla"), OrderByPolicy.DESC);
        // setTable returns the filter itself; each row becomes a StoreName built from the selected
        // sigla, in descending order.
        assertEquals("JEN,IPR,AGO", siglas(dao.findByFilter(StoreName.class, filter.setTable(STORE))));
        // Compared in full, including the two spaces before DESC.
        assertEquals("SELECT new it.galrivex.commons.service.StoreName(store.sigla) FROM Store store WHERE store.societa = :societa AND store.stato = :stato OR store.sigla = :sigla___1 ORDER BY store.sigla  DESC",
            it.galrivex.commons.service.filter.FilterUtil.getQueryFindByFilter(StoreName.class, filter));

        SimpleFilter grouped = new SimpleFilter();
        grouped.setTable(STORE);
        grouped.addSelectCondition(new SimpleColumnCondition("societa"));
        // Counts codNeg per societa: three stores in societa 1 and one each in 2 and 3.
        grouped.addSelectCondition(new CountCondition(new SimpleColumnCondition("codNeg")));
        grouped.addGroupByCondition(new SimpleColumnCondition("societa"));
        grouped.addOrderByCondition(new SimpleColumnCondition("societa"), OrderByPolicy.ASC);
        assertEquals("1=3,2=1,3=1", siglas(dao.findByFilter(StoreName.class, grouped)));

        SimpleFilter sum = new SimpleFilter();
        sum.setTable(STORE);
        sum.addSelectCondition(new SumCondition(new MathColumnCondition("codNeg", "numeroNeg")));
        // A single aggregated row with no grouping column, which StoreName prints as null=530.
        assertEquals("null=530", siglas(dao.findByFilter(StoreName.class, sum)));
    }

    @Test
    public void multiTableFilterJoinsStoresToTheirBranchOffice() throws Exception {
        Table code = new SimpleTable(Code.class);
        SimpleMultiTableFilter filter = new SimpleMultiTableFilter();
        filter.setTable(STORE);
        // setTable sets the main table, and addTable lists both tables for the FROM clause under
        // the aliases store and code.
        filter.addTable(STORE).addTable(code);
        // The join condition spans both tables, linking Store's filiale to Code's code; with the
        // value condition on Code only AGO remains.
        filter.addWhereCondition(new Table[] {STORE, code}, new JoinTableCondition("filiale", "code"));
        filter.addWhereCondition(code, new MatchValueCondition("value", "VARESE"));
        filter.addOrderByCondition(STORE, new SimpleColumnCondition("sigla"));
        assertEquals("Store store, Code code", filter.getFrom());
        assertEquals("AGO", find(filter));
        // A collection table reads as a path from the owner's alias, followed by AS and the
        // element alias.
        assertEquals("store.items AS code", new it.galrivex.commons.service.table.CollectionTable(Store.class, Code.class, "items").getFromClause());
    }

    @Test
    public void whereConditionsRunOnDerby() throws Exception {
        // One operator per inner condition; the second is joined by OR, so either sigla matches.
        assertEquals("AGO,JEN", find(filter(new AggregatorCondition(new WhereCondition[] {
            new MatchValueCondition("sigla", "JEN", 1, it.galrivex.commons.service.conditions.where.MatchOperator.EQUAL),
            new MatchValueCondition("sigla", "AGO", 2, it.galrivex.commons.service.conditions.where.MatchOperator.EQUAL)},
            new LogicalOperator[] {LogicalOperator.AND, LogicalOperator.OR}))));
        assertEquals("AGO,IPR,JEN,OLD,TRE", find(filter(new MatchColumnCondition("sigla", "sigla"))));
        // The false flag makes the match case-sensitive: the lower-case ending matches JEN's name,
        // but the upper-case one finds nothing. The BEGIN_WITH case below, with the default flag,
        // matches despite the different case.
        assertEquals("JEN", find(filter(new LikeCondition("nomeNeg", "enner", LikePolicy.END_WITH, false))));
        assertEquals("", find(filter(new LikeCondition("nomeNeg", "ENNER", LikePolicy.END_WITH, false))));
        assertEquals("JEN", find(filter(new LikeCondition("nomeNeg", "JEN", LikePolicy.BEGIN_WITH))));
        assertEquals("AGO", find(filter(new LikeCondition("nomeNeg", "snag", LikePolicy.CONTAIN))));
        // With no policy the value still matches inside the name, as CONTAIN does.
        assertEquals("JEN", find(filter(new LikeCondition("nomeNeg", "nne"))));
        assertEquals("IPR", find(filter(new LikeCondition("nomeNeg", "iper", LikePolicy.NONE))));
        // A value with a quote stays a literal and simply matches no store.
        assertEquals("AGO,JEN", find(filter(new InCondition("sigla", Arrays.asList("JEN", "AGO", "o'k")))));
        assertEquals("JEN", find(filter(new InCondition("sigla", new String[] {"JEN", "x'"}))));
        // A delimited string is split on the given separator: TRE;OLD gives TRE and OLD.
        assertEquals("OLD,TRE", find(filter(new InCondition("sigla", "TRE;OLD", ";"))));
        // Values are inlined as quoted literals with inner quotes doubled, so o'k becomes 'o''k'.
        // withStore gives the condition the table for its store. prefix.
        assertEquals("store.sigla IN ('a', 'o''k')", withStore(new InCondition("sigla", Arrays.asList("a", "o'k"))).getCondition());
        // JPQL BETWEEN includes both ends; three stores have a codNeg from 2 to 4.
        assertEquals("AGO,IPR,OLD", find(filter(new BetweenCondition("codNeg", BigInteger.valueOf(2), BigInteger.valueOf(4)))));
        // No store has an indirizzo, so all five are returned.
        assertEquals("AGO,IPR,JEN,OLD,TRE", find(filter(new NullCondition("indirizzo"))));

        AggregatorCondition inner = new AggregatorCondition().addCondition(new MatchValueCondition("societa", "1", 1, it.galrivex.commons.service.conditions.where.MatchOperator.EQUAL))
            .addCondition(new MatchValueCondition("societa", "2", 2, it.galrivex.commons.service.conditions.where.MatchOperator.EQUAL), LogicalOperator.OR);
        AggregatorCondition outer = new AggregatorCondition().addCondition(inner).addCondition(new MatchValueCondition("barriera", "VS"));
        // Parameters are gathered across levels: two from the inner aggregator plus one from the
        // outer give 3.
        assertEquals(3, outer.getParams().size());
        assertEquals("AGO,JEN,OLD", find(filter(outer)));
    }

    /**
     * Gives a condition used outside a filter the table whose alias prefixes its columns.
     */
    private static <T extends WhereCondition> T withStore(T condition) {
        condition.setTables(Arrays.asList(STORE));
        return condition;
    }

    @Test
    public void createUpdateAndRemove() throws Exception {
        // A store outside the five seeded ones, with every field filled before create.
        final Store store = new Store();
        store.setCodNeg(BigInteger.valueOf(9));
        store.setSocieta("1");
        store.setSigla("NEW");
        store.setNomeNeg("Nuovo");
        store.setValuta("E");
        store.setNTerminali(BigInteger.ONE);
        store.setNumeroNeg(BigInteger.valueOf(109));
        store.setFiliale("M");
        store.setResi(BigInteger.ZERO);
        store.setInventario(BigInteger.ZERO);
        store.setRiordino(BigInteger.ZERO);
        store.setRico(BigInteger.ZERO);
        store.setGiornali(BigInteger.ZERO);
        store.setNTerminaliMobile(BigInteger.ZERO);
        // Each write runs in its own transaction, committed before the next step reads it back.
        inTransaction(new Runnable() {
            public void run() {
                dao.create(store);
            }
        });
        store.setNomeNeg("Rinnovato");
        inTransaction(new Runnable() {
            public void run() {
                dao.update(store);
            }
        });
        assertEquals("Rinnovato", dao.findSingleResultByFilter(Store.class, new SimpleFilter(new MatchValueCondition("sigla", "NEW"))).getNomeNeg());
        inTransaction(new Runnable() {
            public void run() {
                dao.remove(store); // detached
            }
        });
        // Back to the five seeded stores once the new one is removed.
        assertEquals(5, dao.countAll(Store.class));

        inTransaction(new Runnable() {
            public void run() {
                dao.removeByFilter(Code.class, new SimpleFilter(new NullCondition("dateTo")));
            }
        });
        assertEquals(1, dao.countAll(Code.class)); // a condition without parameters restricts too
        inTransaction(new Runnable() {
            public void run() {
                dao.removeByFilter(Code.class, new SimpleFilter(new MatchValueCondition("code", "V")));
            }
        });
        assertEquals(0, dao.countAll(Code.class));
        // removeAll on the now empty Code table must run without error.
        inTransaction(new Runnable() {
            public void run() {
                dao.removeAll(Code.class);
            }
        });
    }

    /**
     * Wraps work in the TransactionTemplate, which commits when it returns and rolls back if it
     * throws a runtime exception.
     */
    private static void inTransaction(final Runnable work) {
        transaction.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                work.run();
            }
        });
    }

    /**
     * Nests a SQLException carrying the message three levels below a JpaSystemException.
     */
    private static JpaSystemException failure(String message) {
        return new JpaSystemException(new PersistenceException(new RuntimeException(new SQLException(message))));
    }

    @Test
    public void tooManyResultsAreRecognisedAndTranslated() throws Exception {
        // Recognition goes by the SQLException message found in the cause chain; a chain with no
        // SQLException is not recognised.
        assertTrue(TooManyResultsException.isTooManyResultsException(failure("ORA-29902: DRG-51030: wildcard query expansion resulted in too many terms")));
        assertFalse(TooManyResultsException.isTooManyResultsException(failure("ORA-00942: table or view does not exist")));
        assertFalse(TooManyResultsException.isTooManyResultsException(new JpaSystemException(new PersistenceException("no SQL cause"))));

        JpaBaseDao failing = new JpaBaseDao();
        // An array, because the anonymous JpaTemplate below can only capture a final local;
        // changing its single element later changes what the template throws.
        final String[] message = {"DRG-51030"};
        // Every DAO call that goes through this template fails with the current message before
        // reaching the database.
        failing.setJpaTemplate(new JpaTemplate(context.getBean(EntityManagerFactory.class)) {
            @Override
            public <T> T execute(JpaCallback<T> action, boolean exposeNativeEntityManager) {
                throw failure(message[0]);
            }
        });
        try {
            failing.findByFilter(Store.class, filter());
            fail("too many results passed");
        } catch (TooManyResultsException e) {
            // The translated exception carries no message.
            assertNull(e.getMessage());
        }
        try {
            failing.countAll(Store.class);
            fail("too many results passed");
        } catch (TooManyResultsException e) {
            // expected
        }
        // An unrelated code: the original JpaSystemException must come through unchanged.
        message[0] = "ORA-00942";
        try {
            failing.findAll(Store.class);
            fail("a failure passed");
        } catch (JpaSystemException e) {
            // rethrown as it is
        }
    }
}
