/*
 * Renders FreeMarker templates either by name, loaded through the injected Configuration, or from
 * template source text given as a string. Both paths end in mergeTemplate(Template, Object), which
 * uses Spring's FreeMarkerTemplateUtils to produce the output string. setFreemarkerConfiguration
 * must be called first, since the named path dereferences the configuration.
 */
package it.galrivex.commons.templates;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;

import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

/**
 * Implementazione di <tt>TemplatingService</tt> che usa il motore
 * FreeMarker.
 *
 */
public class FreemarkerTemplatingService implements TemplatingService {
    
    private Configuration freemarkerConfiguration;
    
    @Deprecated
    public String getPage(String templateName, Object model) throws Exception {
    	return mergeTemplate(templateName, model);
    }
    
    public String mergeTemplate(String templateName, Object model) throws IOException, TemplateException {    	
    	Template template = freemarkerConfiguration.getTemplate(templateName);        
        return mergeTemplate(template, model);
    }

    public String mergeTemplate(Template template, Object model) throws IOException, TemplateException {
        return FreeMarkerTemplateUtils.processTemplateIntoString(template, model);
    }
    
    /**
     * The inline template is named "template" and built against the shared configuration. Any
     * failure, from parsing or from rendering, is rethrown wrapped in a RuntimeException.
     */
    public String mergeTemplateCode(String templateCode, Object model, String encoding) {
    	try {
    		Template template = new Template("template", new StringReader(templateCode), freemarkerConfiguration, encoding);
    		return mergeTemplate(template, model);
    	} catch(Exception e) {
    		throw new RuntimeException("exception while merging template through freemarker templating engine", e);
    	}
    }
    
    /**
     * Passes a null encoding to the three-argument form.
     */
    public String mergeTemplateCode(String templateCode, Object model) {
    	return mergeTemplateCode(templateCode, model, null);
    }

    
    
    public void setFreemarkerConfiguration(Configuration freemarkerConfiguration) {
        this.freemarkerConfiguration = freemarkerConfiguration;
    }
    
    
}
