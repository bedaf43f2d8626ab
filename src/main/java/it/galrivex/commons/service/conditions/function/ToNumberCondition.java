/*
 * Wraps the inner condition in a TO_NUMBER call, with no format argument.
 */
package it.galrivex.commons.service.conditions.function;

import it.galrivex.commons.service.conditions.ColumnCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToNumberCondition extends BaseFunctionCondition {

  private static Logger log = LoggerFactory.getLogger(ToNumberCondition.class);

  private static final long serialVersionUID = 1L;


  public ToNumberCondition()
  {

  }

  public ToNumberCondition(ColumnCondition innerCondition)
  {
    super(innerCondition);
  }


  protected String append(String innerCondition)
  {
    StringBuffer conditions = new StringBuffer();
    // Inner text t.code yields TO_NUMBER (t.code); with no inner condition the base class returns
    // an empty string and never calls this hook.
    conditions.append("TO_NUMBER (").append(innerCondition).append(")");
    return conditions.toString();
  }

  public String toString()
  {
    return "ToNumberCondition(innerCondition: " + getInnerCondition() + ")";
  }
}
