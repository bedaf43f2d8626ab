/*
 * Column condition that wraps another column condition, reached through getInnerCondition.
 */
package it.galrivex.commons.service.conditions;

public interface FunctionCondition extends ColumnCondition {

  public ColumnCondition getInnerCondition();
}
