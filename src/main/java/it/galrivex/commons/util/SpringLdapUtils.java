package it.galrivex.commons.util;

import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.AttributesMapper;
import org.springframework.ldap.LdapTemplate;

/** 
 * Classe di utilità per il framework LDAP di Spring
 * 
 *
 */
public class SpringLdapUtils {

    private SpringLdapUtils() {}

    /**
     * effettua una ricerca sul server LDAP.
     * 
     * Il parametro filter può contenere più attributi 
     * 
     * @param filter ad esempio 
     * 			(&({0}={1})({2}={3})({4}={5})) oppure 
     * 			(|({0}={1})({2}={3})({4}={5}))
     * @param attributeName ad esempio mail
     * @param template 
     * @return lista dei valori dell'attributo trovati, tipicamente stringhe
     */
	@SuppressWarnings("unchecked")
	public static List searchAttributeByFilter(String filter, final String attributeName, LdapTemplate template) {

	    // The empty base name searches from the root of the template's context.
	    return searchAttributeByFilter("", filter, attributeName, template);

	}

	/**
     * effettua una ricerca sul server LDAP.
     * 
     * Il parametro filter può contenere più attributi 
     *	
     * @param baseDistinguishedName ad esempio ou=people
     * @param filter ad esempio 
     * 			(&({0}={1})({2}={3})({4}={5})) oppure 
     * 			(|({0}={1})({2}={3})({4}={5}))
     * @param attributeName ad esempio mail
     * @param template
     * @return lista dei valori dell'attributo trovati, tipicamente stringhe
     */
	@SuppressWarnings("unchecked")
	private static List searchAttributeByFilter(String baseDistinguishedName, String filter, final String attributeName, LdapTemplate template) {
		
	    List results = template.search(baseDistinguishedName
	        , filter
	        , new AttributesMapper() {
	            public Object mapFromAttributes(Attributes attributes)
	            	throws NamingException {
	        	// An entry missing the attribute maps to null and is dropped below; only the first
	        	// value of a multi-valued attribute is returned.
	        	Attribute attribute = attributes.get(attributeName);
	        	if (attribute == null) {
	        		return null;
	        	}
	            // Values are cast to String, so a binary attribute fails with ClassCastException.
	            String mail = (String) attribute.get();
	            return mail;
	        }

	    });
	    results.removeAll(Collections.singleton(null));

	    return results;
	}

}
