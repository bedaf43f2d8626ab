/*
 * Wraps the inner condition in a TO_DATE call with a format string held by this object.
 */
package it.galrivex.commons.service.conditions.function;

import it.galrivex.commons.service.conditions.ColumnCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToDateCondition extends BaseFunctionCondition {

  private static Logger log = LoggerFactory.getLogger(ToDateCondition.class);

  private static final long serialVersionUID = 1L;

  /**
   * Set only by the two-argument constructor or by setFormat; the other constructors leave it
   * null.
   */
  private String format = null;

  public ToDateCondition()
  {

  }

  public ToDateCondition(ColumnCondition innerCondition)
  {
    super(innerCondition);
  }

  public ToDateCondition(ColumnCondition innerCondition, String format)
  {
    super(innerCondition);
    log.debug("Costruttore() - innerCondition: {}, format: {}", innerCondition, format);

    this.format = format;
  }

  protected String append(String innerCondition)
  {
    StringBuffer conditions = new StringBuffer();
    // The format goes between single quotes after a comma: inner t.s with format YYYY gives
    // TO_DATE (t.s, 'YYYY').
    conditions.append("TO_DATE (").append(innerCondition).append(", '").append(format).append("')");
    return conditions.toString();
  }

  public String toString()
  {
    return "ToDateCondition(innerCondition: " + getInnerCondition() + ", format: " + format + ")";
  }

  public String getFormat()
  {
    return format;
  }

  public void setFormat(String format)
  {
    this.format = format;
  }
}
