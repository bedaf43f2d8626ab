/*
 * Names one entity class in a from clause as its simple class name followed by its alias. For
 * example, a class named Order gives Order, a space, and the alias from FilterUtil.
 */
package it.galrivex.commons.service.table;

import it.galrivex.commons.service.filter.FilterUtil;

import java.io.Serializable;

public class SimpleTable implements Serializable, Table {
    private static final long serialVersionUID = -3187688212612781075L;
    
    private Class target = null;
    
    public SimpleTable(Class target) {
        this.target = target;
    }
    
    public String getAlias() {
        return FilterUtil.getEntityAlias(this.target);
    }
    
    public String getFromClause() {
        return this.target.getSimpleName() + " " + FilterUtil.getEntityAlias(this.target);
    }
    
    public Class getEntity() {
        return this.target;
    }
    
    @Override
    public String toString() {
        return getFromClause();
    }
    
}
