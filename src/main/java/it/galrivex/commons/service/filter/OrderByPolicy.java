package it.galrivex.commons.service.filter;

/**
 * <p>
 * Enumerazione utilizzata per l'ordinamento di una query.
 * <p>
 *
 */

public enum OrderByPolicy {
	
	/**
	 * Ordinamento crescente
	 */
	ASC(1), 
	
	/**
	 * Ordinamento discendente
	 */
	DESC(2);
	
    private final int value;

    private OrderByPolicy(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
    
    public static OrderByPolicy get(String value) {
    	// Any value other than "DESC", ignoring case, including null, gives ASC.
    	return "DESC".equalsIgnoreCase(value) ? DESC : ASC;
    }
    
    @Override
    public String toString() {
		// The leading space lets the text be appended straight after a column.
		return value == 1 ? " ASC" : " DESC";
    }
}
