/*
 * Builds a multi-table query filter on top of SimpleFilter. Callers register tables with addTable,
 * each paired with the join operator that links it to the table before it, and getFrom
 * concatenates them into one from-clause string. Where and order-by conditions are tagged with the
 * table or tables they refer to, unless they already carry some, and are then handed to the
 * inherited SimpleFilter methods. Every add method returns this, so calls can be chained.
 */
package it.galrivex.commons.service.filter;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.JoinOperator;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleMultiTableFilter extends SimpleFilter implements MultiTableFilter, Serializable {
    private static Logger log = LoggerFactory.getLogger(SimpleMultiTableFilter.class);

    private static final long serialVersionUID = 7490819911851348989L;
    
    /**
     * Parallel lists: index i of joinConditions holds the operator for tables.get(i), and addTable
     * appends to both so their sizes stay equal.
     */
    private List<Table> tables = null;
    private List<JoinOperator> joinConditions = null;
    
    public SimpleMultiTableFilter() {
        this.tables = new ArrayList<Table>();
        this.joinConditions = new ArrayList<JoinOperator>();
    }
    
    /**
     * getFrom skips the operator only at index 0, so the NONE default fits the first table added.
     */
    public MultiTableFilter addTable(Table table) {
        return addTable(table, JoinOperator.NONE);
    }
    
    public MultiTableFilter addTable(Table table, JoinOperator operator) {
        log.info("addTable() - table: {}, operator: {}", table, operator);
        this.tables.add(table);
        this.joinConditions.add(operator);
        
        return this;
    }
    
    /**
     * Returns the live list, not a copy. Changing it without the matching change to
     * getJoinOperator breaks the index pairing that getFrom relies on.
     */
    public List<Table> getTables() {
        return this.tables;
    }
    
    public List<JoinOperator> getJoinOperator() {
        return this.joinConditions;
    }

    /**
     * Writes each table's from clause and, for every table after the first, puts that table's
     * operator in front of it. For example, two tables give clause0 + op1.toString() + clause1,
     * and no tables give an empty string.
     */
    public String getFrom() {
        StringBuffer from = new StringBuffer();
        for (int i = 0; i < this.tables.size(); i++) {
            if (i > 0)
                from.append(this.joinConditions.get(i).toString());
            from.append(this.tables.get(i).getFromClause());
        }
        
        return from.toString();
    }
    
    public MultiTableFilter addWhereCondition(Table table, WhereCondition condition) {
        return addWhereCondition(table, condition, LogicalOperator.AND);
    }

    public MultiTableFilter addWhereCondition(Table[] table, WhereCondition condition) {
        return addWhereCondition(table, condition, LogicalOperator.AND);
    }
    
    /**
     * A condition that already has tables keeps them, and a null condition is still passed on to
     * SimpleFilter. The array overload and addOrderByCondition follow the same rule.
     */
    public MultiTableFilter addWhereCondition(Table table, WhereCondition condition, LogicalOperator operator) {
        log.info("addCondition() - table: {}, condition: {}, operator: {}", new Object[] { table, condition, operator });
        if (condition != null && condition.getTables() == null)
            condition.setTables(getAsList(table));
        addWhereCondition(condition, operator);
        
        return this;
    }
    
    public MultiTableFilter addWhereCondition(Table[] table, WhereCondition condition, LogicalOperator operator) {
        log.info("addCondition() - table: {}, condition: {}, operator: {}", new Object[] { table, condition, operator });
        if (condition != null && condition.getTables() == null)
            condition.setTables(getAsList(table));
        addWhereCondition(condition, operator);
        
        return this;
    }
    
    public MultiTableFilter addOrderByCondition(Table table, ColumnCondition condition) {
        log.info("addOrderByCondition() - table{}, condition: {}", table, condition);
        if (condition != null && condition.getTable() == null)
            condition.setTable(table);
        super.addOrderByCondition(condition);
        
        return this;
    }
    
    private List<Table> getAsList(Table table) {
        List<Table> list = new ArrayList<Table>();
        list.add(table);
        
        return list;
    }
    
    /**
     * A null array throws NullPointerException at table.length, and null entries are copied as
     * they are.
     */
    private List<Table> getAsList(Table[] table) {
        List<Table> list = new ArrayList<Table>();
        for (int i = 0; i < table.length; i++)
            list.add(table[i]);
                
        return list;
    }
}
