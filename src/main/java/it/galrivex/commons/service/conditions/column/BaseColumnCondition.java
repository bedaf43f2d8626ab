package it.galrivex.commons.service.conditions.column;

import it.galrivex.commons.service.conditions.ColumnCondition;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;

/**
 * Base delle condizioni di colonna e di funzione: mantiene la tabella a cui la condizione si applica.
 */
public abstract class BaseColumnCondition implements ColumnCondition, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null until setTable is called.
   */
  private Table table = null;

  public Table getTable() {
    return table;
  }

  public void setTable(Table table) {
    this.table = table;
  }

  /**
   * @return la colonna della condizione, <code>null</code> se la sottoclasse non ne indica una.
   */
  public String getColumn() {
    // Subclasses that refer to a column override this.
    return null;
  }
}
