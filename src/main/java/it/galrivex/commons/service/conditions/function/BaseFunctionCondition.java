/*
 * Base for SQL functions that wrap one inner column condition. getCondition renders the inner
 * condition first and hands its text to the subclass append hook, which puts the function call
 * around it. getColumn reports the inner column.
 */
package it.galrivex.commons.service.conditions.function;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.conditions.FunctionCondition;
import it.galrivex.commons.service.conditions.column.BaseColumnCondition;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFunctionCondition extends BaseColumnCondition implements FunctionCondition, Serializable {
  private static Logger log = LoggerFactory.getLogger(BaseFunctionCondition.class);

  private ColumnCondition innerCondition = null;
  
  public BaseFunctionCondition()
  {
    
  }
  
  public BaseFunctionCondition(ColumnCondition innerCondition)
  {
    log.debug("Costruttore() - innerCondition: {}", innerCondition);
      
      this.innerCondition = innerCondition;
  }
  
  /**
   * Receives the inner condition's rendered SQL and returns it wrapped in the function call.
   */
  protected abstract String append(String column);
  
  public String getCondition()
  {
    StringBuffer conditions = new StringBuffer();

    // Without an inner condition the result is an empty string.
    if(getInnerCondition() != null)
    {
      // An inner condition that has no table inherits this one's, so nesting resolves the alias at
      // every level; once set, the inner table is kept on later calls.
      if(getInnerCondition().getTable() == null)
        getInnerCondition().setTable(this.getTable());
      
      conditions.append(append(getInnerCondition().getCondition()));
    }
    
    return conditions.toString();
  }

  public String getColumn()
  {
    return innerCondition != null ?  innerCondition.getColumn() : null;
  }
  public ColumnCondition getInnerCondition() {
    return innerCondition;
  }

  public void setInnerCondition(ColumnCondition innerCondition) {
    this.innerCondition = innerCondition;
  }

}
