/*
 * Holds paging bounds as a start position and a maximum result count. Each constructor fills any
 * value it is not given from the class defaults.
 */
package it.galrivex.commons.service.conditions.pager;

import it.galrivex.commons.service.conditions.PagerCondition;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePagerCondition implements PagerCondition, Serializable {

  private static Logger log = LoggerFactory.getLogger(SimplePagerCondition.class);
  private static final long serialVersionUID = -5513707230915832488L;
  /**
   * These defaults are public and not final, so changing them alters what later constructors use
   * but leaves existing instances as they are.
   */
  public static int DEFAULT_START = 0;
  public static int DEFAULT_MAX_PAGE_RESULTS = 8;
  private Integer start = null;
  private Integer maxResults = null;

  /**
   * With no arguments the bounds are start 0 and at most 8 results.
   */
  public SimplePagerCondition() {
    log.debug("Costruttore()");
    start = new Integer(DEFAULT_START);
    maxResults = new Integer(DEFAULT_MAX_PAGE_RESULTS);
  }

  public SimplePagerCondition(int start) {
    log.debug("Costruttore() - start: {}", start);
    this.start = new Integer(start);
    maxResults = new Integer(DEFAULT_MAX_PAGE_RESULTS);
  }

  /**
   * Values are stored as given, with no range check.
   */
  public SimplePagerCondition(int start, int maxResults) {
    log.debug("Costruttore() - start: {},  max{}", start, maxResults);
    this.start = new Integer(start);
    this.maxResults = new Integer(maxResults);
  }

  public String toString() {
    return "SimplePagerCondition(Start: " + start + ", Max: " + maxResults + ")";
  }

  public void setMaxResults(int maxResults) {
    this.maxResults = new Integer(maxResults);
  }

  /**
   * Returns the maxResults field; no constructor or setter leaves either value null, so callers
   * can unbox directly.
   */
  public Integer getMaxResult() {
    return maxResults;
  }

  public void setStart(int start) {
    this.start = new Integer(start);
  }

  public Integer getStart() {
    return start;
  }
}
