package it.galrivex.commons.service.conditions.column;

/**
 * Operatori aritmetici tra due colonne.
 * <code>toString()</code> restituisce il testo da porre tra le due colonne.
 */
public enum MathOperator {
  /**
   * The surrounding spaces let the text be concatenated straight between two column expressions.
   */
  ADD(" + ");

  private final String text;

  private MathOperator(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
