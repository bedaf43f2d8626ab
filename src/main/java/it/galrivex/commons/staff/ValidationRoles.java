package it.galrivex.commons.staff;

/**
 * Classe contenente delle costanti necessarie per qualunque
 * gestione di dati legati ad un'organizzazione.
 * In particolare forniamo le costanti per i nomi dei ruoli
 * "standard" della validazione, ovvero quelli che intervengono
 * in ordine gerarchico nell'approvazione di una richiesta.
 *
 */
public abstract class ValidationRoles {
    
    /**
     * Ruolo di ispettore
     */
    public static final String ISPETTORE = "ISPVEN";
    
    /**
     * Ruolo di capoarea
     */
    public static final String CAPO_AREA = "CAPARE";
    
    /**
     * Ruolo di direttore di negozio
     */
    public static final String DIRETTORE_NEGOZIO = "DIRNEG";

}
