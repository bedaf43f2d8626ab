/*
 * Emits a score(n) call as a column expression, where n is containsIndex. Unlike the other column
 * conditions it never reads the table, so no alias is added.
 */
package it.galrivex.commons.service.conditions.column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleTextScoreCondition extends BaseColumnCondition {

  private static Logger log = LoggerFactory.getLogger(OracleTextScoreCondition.class);
  private static final long serialVersionUID = 1L;
  private int containsIndex = 1;

  public OracleTextScoreCondition() {

  }

  public OracleTextScoreCondition(int containsIndex) {
    log.debug("Costruttore() - containsIndex: {}", containsIndex);
    this.containsIndex = containsIndex;
  }

  @Override
  public String getCondition() {

    StringBuffer conditions = new StringBuffer();
    // With the default index 1 this yields score(1); the number goes in unchanged, with no range
    // check.
    conditions.append("score(").append(containsIndex).append(")");
    return conditions.toString();

  }

  @Override
  public String toString() {

    return "OracleTextScoreCondition(containsIndex: " + new Integer(containsIndex) + ")";
  }

  public int getContainsIndex() {
    return containsIndex;
  }

  public void setContainsIndex(int containsIndex) {
    this.containsIndex = containsIndex;
  }

}
