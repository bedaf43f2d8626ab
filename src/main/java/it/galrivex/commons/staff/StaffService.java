package it.galrivex.commons.staff;

import java.util.List;

/**
 * Interfaccia di accesso alle informazioni "anagrafiche" sull'organizzazione:
 * negozi, ispettori, capiarea e così via.
 *
 */
public interface StaffService {
    
    /**
     * Restituisce la lista dei negozi associati ad un ruolo di ispettore.
     * 
     * @param inspectorName username di un "ispettore", "capoarea" o "direttore di negozio".
     * @return la lista con i nomi dei negozi (maiuscoli, senza spazi)
     */
    List<String> getInspectorStoreNames(String inspectorName);
    
    /**
     * Restituisce i nomi dei negozi associati ad un dato codice area.
     * 
     * @param areaCode codice dell'area
     * @return la lista con i nomi dei negozi (maiuscoli, senza spazi)
     */
    List<String> getAreaStoreNames(String areaCode);
    
    /**
     * Restituisce tutti i nomi dei negozi presenti.
     * 
     * @return la lista con i nomi dei negozi (maiuscoli, senza spazi)
     */
    List<String> getAllStoreNames();
}
