/*
 * Condition that spans a list of tables and supplies its SQL text together with a map of named
 * values keyed by String.
 */
package it.galrivex.commons.service.conditions;

import it.galrivex.commons.service.table.Table;

import java.util.List;
import java.util.Map;

public interface WhereCondition extends Condition {

  public void setTables(List<Table> tables);

  public List<Table> getTables();

  public Map<String, Object> getParams();
}
