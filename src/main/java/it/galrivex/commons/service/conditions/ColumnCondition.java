/*
 * Condition whose SQL text is tied to one table and names a column.
 */
package it.galrivex.commons.service.conditions;

import it.galrivex.commons.service.table.Table;

public interface ColumnCondition extends Condition {

  public void setTable(Table table);

  public Table getTable();
  public String getColumn();
}
