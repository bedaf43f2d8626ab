/*
 * Checks the SQL text and bind parameters of the Oracle-specific where conditions and of the
 * function and score column conditions. Each where condition gets the single STORE table through
 * on() before it is rendered, so column names come out qualified with that table's alias. The
 * cases cover Oracle Text CONTAINS searches, a fidelity-card code match, conditions built with no
 * value at all, and TO_CHAR/TO_DATE/TO_NUMBER wrappers nested around a plain column.
 */
package it.galrivex.commons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.conditions.column.OracleTextScoreCondition;
import it.galrivex.commons.service.conditions.column.SimpleColumnCondition;
import it.galrivex.commons.service.conditions.function.ToCharCondition;
import it.galrivex.commons.service.conditions.function.ToDateCondition;
import it.galrivex.commons.service.conditions.function.ToNumberCondition;
import it.galrivex.commons.service.conditions.where.FidatyCardCodeMatchCondition;
import it.galrivex.commons.service.conditions.where.LikePolicy;
import it.galrivex.commons.service.conditions.where.OracleTextMultipleContainsCondition;
import it.galrivex.commons.service.conditions.where.OracleTextSimpleContainsCondition;
import it.galrivex.commons.service.filter.LogicalOperator;
import it.galrivex.commons.service.table.SimpleTable;
import it.galrivex.commons.service.table.Table;
import it.galrivex.pos.stores.Store;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The conditions written for Oracle, checked by the text and parameters they produce. */
public class OracleConditionsTest {

    /**
     * Table built from the Store entity; the expected strings show it renders with the "store."
     * prefix.
     */
    private static final Table STORE = new SimpleTable(Store.class);

    /**
     * Attaches STORE as the only table and returns the same condition, so a test can build and
     * render it in one expression; getCondition is called only after this step.
     */
    private static WhereCondition on(WhereCondition condition) {
        condition.setTables(Arrays.asList(STORE));
        return condition;
    }

    @Test
    public void textConditionsJoinTheirTermsWithTheOperator() {
        // The padded value " red  apple " with its double inner space comes out as two terms
        // joined by OR, which shows the whitespace is dropped. BEGIN_WITH adds "%" only after the
        // last term, and the final argument 2 becomes the label inside CONTAINS.
        WhereCondition simple = on(new OracleTextSimpleContainsCondition("nomeNeg", " red  apple ", LikePolicy.BEGIN_WITH, LogicalOperator.OR, 2));
        assertEquals("CONTAINS(store.nomeNeg, :nomeNeg, 2) > 0", simple.getCondition());
        assertEquals(Collections.singletonMap("nomeNeg", "red OR apple%"), simple.getParams());

        // Without an explicit label or operator, the expected text uses label 1 and joins the
        // terms with AND, and CONTAIN wraps every term in "%".
        WhereCondition multiple = on(new OracleTextMultipleContainsCondition("nomeNeg", Arrays.asList("red", "apple"), LikePolicy.CONTAIN));
        assertEquals("CONTAINS(store.nomeNeg, :nomeNeg, 1) > 0", multiple.getCondition());
        assertEquals(Collections.singletonMap("nomeNeg", "%red% AND %apple%"), multiple.getParams());

        // The dot in "carta.codice" becomes an underscore in the parameter name, and the code is
        // bound as the Long itself; the double space in the expected text is part of what the
        // condition renders.
        WhereCondition card = on(new FidatyCardCodeMatchCondition("carta.codice", 42L));
        assertEquals("store.carta.codice =  pkg_cod_carta.f_reduce(:carta_codice)", card.getCondition());
        assertEquals(Collections.singletonMap("carta_codice", (Object) 42L), card.getParams());
    }

    @Test
    public void conditionsWithoutValuesProduceNothing() {
        // A null search value, an empty term list and a null card code each render as an empty
        // string with no parameters, so a caller can add them without producing an empty
        // predicate.
        for (WhereCondition empty : new WhereCondition[] {new OracleTextSimpleContainsCondition("nomeNeg", null),
            new OracleTextMultipleContainsCondition("nomeNeg", Collections.<String>emptyList()), new FidatyCardCodeMatchCondition("codice", null)}) {
            assertEquals("", on(empty).getCondition());
            assertTrue(empty.getParams().isEmpty());
        }
        // A ToNumberCondition with no wrapped column also renders as nothing.
        assertEquals("", new ToNumberCondition().getCondition());
    }

    @Test
    public void functionAndScoreColumns() {
        // A function condition takes the table through setTable and passes it down to the wrapped
        // column, so the column is qualified as store.creDate; getColumn still reports the bare
        // inner name.
        ToCharCondition toChar = new ToCharCondition(new SimpleColumnCondition("creDate"), "DD/MM/YYYY");
        toChar.setTable(STORE);
        assertEquals("TO_CHAR (store.creDate, 'DD/MM/YYYY')", toChar.getCondition());
        assertEquals("creDate", toChar.getColumn());
        ToDateCondition toDate = new ToDateCondition(new SimpleColumnCondition("sigla"), "YYYYMMDD");
        toDate.setTable(STORE);
        assertEquals("TO_DATE (store.sigla, 'YYYYMMDD')", toDate.getCondition());
        // Functions nest: the table set on the outer TO_NUMBER reaches the SimpleColumnCondition
        // two levels down.
        ToNumberCondition toNumber = new ToNumberCondition(new ToCharCondition(new SimpleColumnCondition("codNeg"), "9999"));
        toNumber.setTable(STORE);
        assertEquals("TO_NUMBER (TO_CHAR (store.codNeg, '9999'))", toNumber.getCondition());
        // A score column needs no table; it renders only the label it was given.
        assertEquals("score(3)", new OracleTextScoreCondition(3).getCondition());
    }
}
