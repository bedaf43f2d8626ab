/*
 * Wraps the inner condition's SQL in a SUM call.
 */
package it.galrivex.commons.service.conditions.function;

import it.galrivex.commons.service.conditions.ColumnCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumCondition extends BaseFunctionCondition {

  private static Logger log = LoggerFactory.getLogger(SumCondition.class);
  
  private static final long serialVersionUID = 1L;



  public SumCondition()
  {
   
  }
  
  public SumCondition(ColumnCondition innerCondition)
  {
    super(innerCondition);
  }
  
  protected String append(String innerCondition)
  {
    StringBuffer conditions = new StringBuffer();
    // For inner text t.amount the result is SUM (t.amount), with a space before the parenthesis.
    conditions.append("SUM (").append(innerCondition).append(")");
    return conditions.toString();
  }
  
  public String toString()
  {
    // Prints the inner condition through its own toString.
    return "SumCondition(column: " + getInnerCondition() + ")";
  }  
}
