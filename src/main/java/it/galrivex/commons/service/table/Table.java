/*
 * Common view of a from-clause entry: its entity class, clause text and alias.
 */
package it.galrivex.commons.service.table;

public interface Table {
    public Class getEntity();
    public String getFromClause();
    public String getAlias();
}
