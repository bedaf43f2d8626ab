package it.galrivex.commons.templates;

import java.util.Map;

/**
 * Classe di base che fornisce un qualche supporto per le operazioni sui
 * template. Fornisce una base per i processori di template, rendendo
 * la strada un po' più semplice quando abbiamo bisogno dell'expansion
 * di un template.
 * Fornisce un servizio di expansion di default (usando FreeMarker), che
 * può essere modificato mediante il metodo setTemplatingService()
 *
 */
public abstract class TemplateProcessor {
    
	/**
	 * Shared by every processor and created without a configuration, so merging through it fails
	 * until its configuration is set.
	 */
	public static final FreemarkerTemplatingService DEFAULT_TEMPLATING_SERVICE = new FreemarkerTemplatingService();
			
    /**
     * Subclasses may replace it; setting null turns every merge into a pass-through of the input
     * string.
     */
    protected TemplatingService templatingService = DEFAULT_TEMPLATING_SERVICE;
        
    /**
     * A null string is returned as null without calling the engine.
     */
    protected String merge(String stringToMerge, Map<String, Object> model) {
        return ((templatingService != null) && (stringToMerge != null)) ? templatingService.mergeTemplateCode(stringToMerge, model) : stringToMerge;
    }
    
    protected String merge(String stringToMerge, Object modelObject) {
        return ((templatingService != null) && (stringToMerge != null)) ? templatingService.mergeTemplateCode(stringToMerge, modelObject) : stringToMerge;    	
    }    
    
    public void setTemplatingService(TemplatingService templatingService) {
        this.templatingService = templatingService;
    }
    
    /**
     * Each element is merged on its own and null elements stay null; a null array throws
     * NullPointerException.
     */
    protected String[] merge(String[] stringsToMerge, Map<String, Object> model) {    	
    	String[] mergedStrings = new String[stringsToMerge.length];
    	for (int i = 0; i < stringsToMerge.length; i++) {
    		String recipient = stringsToMerge[i];
    		mergedStrings[i] = merge(recipient, model);
    	}
    	return mergedStrings;
    }
}
