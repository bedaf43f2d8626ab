package it.galrivex.commons.service.table;

/**
 * Modo in cui una tabella si unisce alle precedenti nella clausola "from".
 * <code>toString()</code> restituisce il testo da porre tra le due tabelle.
 */
public enum JoinOperator {
    /**
     * Tables are listed with a comma, so any condition linking them has to go in the where clause.
     */
    NONE(", ");

    private final String text;

    private JoinOperator(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
