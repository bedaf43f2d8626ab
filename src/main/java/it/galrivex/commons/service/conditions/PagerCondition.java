/*
 * Paging bounds read as boxed Integers, a start and a maximum result count.
 */
package it.galrivex.commons.service.conditions;

public interface PagerCondition {
  public Integer getStart();

  public Integer getMaxResult();
}
