package it.galrivex.commons.jmx;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.naming.ObjectNamingStrategy;
import org.springframework.jmx.support.ObjectNameManager;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

/**
 * {@link org.springframework.jmx.export.naming.ObjectNamingStrategy ObjectNamingStrategy}
 * plugin for MBeanExporters.
 * <p>
 * This naming strategy will put into resulting {@link javax.management.ObjectName ObjectName} 
 * the domain specified through {@link #setDomain(String)} and following keys:
 * <ul>
 * <li><code>type</code>: name of the matched class (mandatory, simple class name)</li>
 * <li><code>hashCode</code>: hexadecimal hash code of the instance. 
 * If {@link #setPutHashCode(boolean)} is <code>true</code> (optional)</li>
 * <li><code>beanKey</code>: key passed by Spring when calling {@link #getObjectName(Object, String)}.
 * If {@link #setPutBeanKey(boolean)} is <code>true</code> 
 * (default is <code>true</code>, optional)</li>
 * </ul>
 * <p>
 * Typical bean declaration looks like:
 * <pre><code>
 * &lt;bean class="org.springframework.jmx.export.MBeanExporter"&gt;
 *     [...]
 *     &lt;property name="namingStrategy"&gt;
 *         &lt;bean class="it.galrivex.commons.jmx.CustomIdentityNamingStrategy"&gt;
 *             &lt;property name="domain" value="${jmx.domain}" /&gt;
 *             &lt;property name="putHashCode" value="true" /&gt;
 *         &lt;/bean&gt;
 *     &lt;/property&gt;
 * &lt;/bean&gt;
 * </code></pre>
 * 
 * @see #postProcessKeys(Hashtable)
 */
public class CustomIdentityNamingStrategy implements ObjectNamingStrategy {

    protected Logger log = Logger.getLogger(getClass());

    /**
     * Hashtable key in ObjectName containing type of the object passed to {@link #getObjectName(Object, String)}.
     */
    public static final String TYPE_KEY = "type";

    /**
     * Hashtable key containing hash code of the bean
     */
    public static final String HASH_CODE_KEY = "hashCode";

    /**
     * Kept private, while the type and hash code keys are public.
     */
    private static final String BEAN_KEY = "beanKey";

    private String domain;

    private boolean putHashCode;

    /**
     * The bean key is added unless turned off, while the hash code is left out unless turned on.
     */
    private boolean putBeanKey = true;


    /**
     * Sets the domain of generated names; when not set, the package of the managed bean's class is used.
     * @param domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Sets whether {@link #HASH_CODE_KEY} should be used when generating 
     * {@link javax.management.ObjectName ObjectName}s or not (default is <code>false</code>).
     * @param putHashCode
     */
    public void setPutHashCode(boolean putHashCode) {
        this.putHashCode = putHashCode;
    }

    /**
     * Sets whether {@link #BEAN_KEY} should be used when generating
     * {@link javax.management.ObjectName ObjectName}s or not (default is <code>true</code>).
     * @param putBeanKey
     */
    public void setPutBeanKey(boolean putBeanKey) {
        this.putBeanKey = putBeanKey;
    }

    public ObjectName getObjectName(Object managedBean, String beanKey) 
            throws MalformedObjectNameException {

        // building domain name (custom or base package of the implementing class)
        String domain = this.domain;
        if (domain == null) {
            // Without a configured domain, the package of the bean's class is used; a class with
            // no package makes getPackage return null and fails here.
            domain = managedBean.getClass().getPackage().getName();
        }

        // building hashtable
        Hashtable<String, String> keys = new Hashtable<String, String>();

        // type
        keys.put(TYPE_KEY, ClassUtils.getShortName(managedBean.getClass()));

        // hashCode
        if (putHashCode) {
            // The identity hash (not an overridden hashCode) keeps names distinct for separate
            // instances of the same class.
            keys.put(HASH_CODE_KEY, ObjectUtils.getIdentityHexString(managedBean));
        }

        // beanKey
        if (putBeanKey) {
            // A null beanKey would make Hashtable.put throw a NullPointerException, so this key
            // requires Spring to pass a key.
            keys.put(BEAN_KEY, beanKey);
        }

        // Subclasses change the keys after the defaults are in place but before the name is built,
        // so they can override or remove any of them.
        postProcessKeys(keys);

        if (log.isDebugEnabled()) {
            log.debug("returning ObjectName with domain '" + domain + "' and keys " + keys);
        }

        return ObjectNameManager.getInstance(domain, keys);
    }

    /**
     * Allows customization of the generated {@link javax.management.ObjectName ObjectName} keys
     * used to build managed bean names by subclasses giving subclasses the chance to enrich or
     * change the default keys map (default implementation does nothing).
     * @param keys
     */
    protected void postProcessKeys(Hashtable<String, String> keys) {
        // does nothing
    }
}
