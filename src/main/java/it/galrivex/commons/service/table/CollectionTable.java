/*
 * Represents a collection reached from another entity. The from clause is the parent's alias, a
 * dot, the field name, then AS and the target's alias; for a field named items that gives
 * parentAlias.items AS targetAlias.
 */
package it.galrivex.commons.service.table;

import it.galrivex.commons.service.filter.FilterUtil;

import java.io.Serializable;

public class CollectionTable implements Table, Serializable {
    private static final long serialVersionUID = -6916443429066605362L;    
    
    private Class parent = null;
    private Class target = null;
    private String filedName = null;
    
    public CollectionTable(Class parent, Class target, String fieldName) {
        this.parent = parent;
        this.target = target;
        this.filedName = fieldName;
    }
    
    /**
     * The alias, like getEntity, belongs to the target class, not the parent, because the clause
     * declares it for the collection elements.
     */
    public String getAlias() {
        return FilterUtil.getEntityAlias(this.target);
    }
    
    public String getFromClause() {
        StringBuffer name = new StringBuffer();
        name.append(FilterUtil.getEntityAlias(this.parent)).append(".").
             append(this.filedName).append( " AS ").
             append(FilterUtil.getEntityAlias(this.target));
        return name.toString();        	
    }
    
    public Class getEntity() {
        return this.target;
    }
    
    @Override
    public String toString() {
        return getFromClause();
    }
}
