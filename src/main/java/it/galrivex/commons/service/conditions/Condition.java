/*
 * The one contract every condition type shares: produce its SQL fragment as text.
 */
package it.galrivex.commons.service.conditions;

public interface Condition {

  public String getCondition();
}
