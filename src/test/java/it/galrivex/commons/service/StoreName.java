package it.galrivex.commons.service;

/** What a filter's constructor expression builds: a store's sigla with a number. */
public class StoreName {

    final String sigla;
    final Number number;

    public StoreName(String sigla) {
        this(sigla, null);
    }

    public StoreName(String sigla, Number number) {
        this.sigla = sigla;
        this.number = number;
    }

    public StoreName(Number number) {
        this(null, number);
    }

    @Override
    public String toString() {
        // Gives "JEN=5" with a number and the sigla alone without one; a null sigla prints as
        // "null". The number is cut by longValue, so 5.9 prints 5.
        return sigla + (number != null ? "=" + number.longValue() : "");
    }
}
