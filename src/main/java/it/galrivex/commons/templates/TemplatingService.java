package it.galrivex.commons.templates;

/**
 * Interfaccia di base per i servizi di templating.
 *
 */
public interface TemplatingService {
    /**
     * Ritorna la versione espansa della pagina.
     * I parametri di input sono il nome della pagina (template) e il modello
     * dal quale sviluppare i dati.
     * Il model è quasi sempre una mappa, ma in qualche caso potrebbe essere
     * un oggetto singolo con tutti i dati rilevanti analizzabili via reflection.
     * 
     * @param templateName nome del template da usare
     * @param model dati per developare il template
     * @return il risultato dell'expansion
     */
	@Deprecated
    String getPage(String templateName, Object model) throws Exception;
	
	   /**
     * Ritorna la versione espansa della pagina.
     * I parametri di input sono il nome della pagina (template) e il modello
     * dal quale sviluppare i dati.
     * Il model è quasi sempre una mappa, ma in qualche caso potrebbe essere
     * un oggetto singolo con tutti i dati rilevanti analizzabili via reflection.
     * 
     * @param templateName nome del template da usare
     * @param model dati per developare il template
     * @return il risultato dell'expansion
     */
    String mergeTemplate(String templateName, Object model) throws Exception;	
	
    /**
     * Mescola un testo descrittivo di un template (sorta di template "anonimo")
     * con dei dati. Notare che non tutti gli engine possono supportare questa 
     * operazione...
     */
    String mergeTemplateCode(String templateCode, Object model, String encoding);
    
    /**
     * Same as the three-argument form with no explicit encoding.
     */
    String mergeTemplateCode(String templateCode, Object model);
}
