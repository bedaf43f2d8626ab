/*
 * Builds an arithmetic expression between two columns of the same table as SQL text. The columns
 * and the operator come from the constructors or setters. getCondition prefixes both columns with
 * the one table alias, so a table must be set before it is called.
 */
package it.galrivex.commons.service.conditions.column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MathColumnCondition extends BaseColumnCondition {

  private static Logger log = LoggerFactory.getLogger(MathColumnCondition.class);
  private static final long serialVersionUID = 1L;
  private String column1 = null;
  private String column2 = null;
  /**
   * Defaults to ADD; the three-argument constructor or setOperator replaces it.
   */
  private MathOperator operator = MathOperator.ADD;

  public MathColumnCondition() {

  }

  public MathColumnCondition(String column1, String column2) {
    log.debug("Costruttore() - column1: {}, column2: {}", column1, column2);
    this.column1 = column1;
    this.column2 = column2;
  }

  public MathColumnCondition(String column1, String column2, MathOperator operator) {
    log.debug("Costruttore() - column1: {}, column2: {}, operator: {}", new Object[]{column1,
        column2, operator.toString()});
    this.column1 = column1;
    this.column2 = column2;
    this.operator = operator;
  }

  @Override
  public String getCondition() {

    StringBuffer conditions = new StringBuffer();
    // All three parts are required: with alias t and columns a and b, the result is t.a, then the
    // operator's toString text, then t.b, with no spaces added.
    if (column1 != null && column2 != null && operator != null) {
      conditions.append(getTable().getAlias()).append(".").append(column1).append(
          operator.toString()).append(getTable().getAlias()).append(".").append(column2);
    } else {
      // If any part is null, only the bare alias is emitted rather than a partial expression.
      conditions.append(getTable().getAlias());
    }
    return conditions.toString();

  }

  @Override
  public String toString() {

    return "MathColumnCondition(column1: " + column1 + ", column2: " + column2 + ", operator: "
        + operator.toString() + ")";
  }

  public String getColumn1() {
    return column1;
  }

  public void setColumn1(String column1) {
    this.column1 = column1;
  }

  public String getColumn2() {
    return column2;
  }

  public void setColumn2(String column2) {
    this.column2 = column2;
  }

  public MathOperator getOperator() {
    return operator;
  }

  public void setOperator(MathOperator operator) {
    this.operator = operator;
  }
}
