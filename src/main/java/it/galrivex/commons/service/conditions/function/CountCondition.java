/*
 * Wraps the inner condition's SQL in a COUNT call.
 */
package it.galrivex.commons.service.conditions.function;

import it.galrivex.commons.service.conditions.ColumnCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountCondition extends BaseFunctionCondition {

  private static Logger log = LoggerFactory.getLogger(CountCondition.class);
  
  private static final long serialVersionUID = 1L;



  public CountCondition()
  {
   
  }
  
  public CountCondition(ColumnCondition innerCondition)
  {
    super(innerCondition);
  }
  
  protected String append(String innerCondition)
  {
    StringBuffer conditions = new StringBuffer();
    // For inner text t.id the result is COUNT (t.id), with a space before the parenthesis.
    conditions.append("COUNT (").append(innerCondition).append(")");
    return conditions.toString();
  }
  
  public String toString()
  {
    // Prints the inner condition through its own toString.
    return "CountCondition(column: " + getInnerCondition() + ")";
  }  
}
