/*
 * Renders one column of a table as alias.column SQL text, taking the alias from the table set on
 * the condition.
 */
package it.galrivex.commons.service.conditions.column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleColumnCondition extends BaseColumnCondition {

  private static Logger log = LoggerFactory.getLogger(SimpleColumnCondition.class);
  private static final long serialVersionUID = 1L;
  private String column = null;

  public SimpleColumnCondition() {

  }

  public SimpleColumnCondition(String column) {
    log.debug("Costruttore() - column: {}", column);
    this.column = column;
  }

  @Override
  public String getCondition() {

    StringBuffer conditions = new StringBuffer();
    // With alias t and column name the result is t.name; with no column set, the bare alias t is
    // emitted, and the table must be set in both cases.
    if (column != null) {
      conditions.append(getTable().getAlias()).append(".").append(column);
    } else {
      conditions.append(getTable().getAlias());
    }
    return conditions.toString();
  }

  @Override
  public String toString() {

    return "SimpleColumnCondition(column: " + column + ")";
  }

  @Override
  public String getColumn() {
    return column;
  }

  public void setColumn(String column) {
    this.column = column;
  }
}
