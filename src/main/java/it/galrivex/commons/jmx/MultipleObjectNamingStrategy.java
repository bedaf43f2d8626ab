package it.galrivex.commons.jmx;

import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.naming.ObjectNamingStrategy;

/**
 * Custom implementation of the {@link org.springframework.jmx.export.naming.ObjectNamingStrategy ObjectNamingStrategy}
 * interface.
 * Allows multiple naming strategies to be chained:
 * 
 * <pre><code>
 * &lt;bean id=&quot;tabBean&quot; class=&quot;test.MyBean&quot;&gt;
 *     &lt;property name=&quot;name&quot; value=&quot;Sample Name&quot;/&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean id=&quot;tabNamingStrategy&quot; class=&quot;it.galrivex.commons.jmx.MultipleObjectNamingStrategy&quot;&gt;
 *     &lt;property name=&quot;strategies&quot;&gt;
 *         &lt;list&gt;
 *             &lt;bean class=&quot;it.galrivex.commons.jmx.CustomIdentityNamingStrategy&quot;&gt;
 *                 &lt;property name=&quot;domain&quot; value=&quot;${mbean.domain}&quot; /&gt;
 *                 &lt;property name=&quot;putHashCode&quot; value=&quot;true&quot; /&gt;
 *             &lt;/bean&gt;
 *             
 *             &lt;bean class=&quot;org.springframework.jmx.export.naming.KeyNamingStrategy&quot;&gt;
 *                 &lt;property name=&quot;mappings&quot;&gt;
 *                     &lt;props&gt;
 *                         &lt;prop key=&quot;tabBean&quot;&gt;${mbean.domain}:type=KeyNamingStrategy&lt;/prop&gt;
 *                     &lt;/props&gt;
 *                 &lt;/property&gt;
 *             &lt;/bean&gt;
 *         &lt;/list&gt;
 *     &lt;/property&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean id=&quot;exporter&quot; class=&quot;org.springframework.jmx.export.MBeanExporter&quot;&gt;
 *     &lt;property name=&quot;namingStrategy&quot; ref=&quot;tabNamingStrategy&quot;/&gt;
 * &lt;/bean&gt;
 * </code></pre>
 * 
 * @see #setStrategies(List)
 */
public class MultipleObjectNamingStrategy implements ObjectNamingStrategy {

    private List<ObjectNamingStrategy> strategies;

    private Logger log = Logger.getLogger(getClass());

    /**
     * Sets the strategies to be tried to generate names for managed beans. The first matching strategy
     * (i.e.: the one without exceptions and returning a not null object name) is used.
     * @param strategies
     */
    public void setStrategies(List<ObjectNamingStrategy> strategies) {
        this.strategies = strategies;
    }

    /**
     * @see ObjectNamingStrategy#getObjectName(Object, String) ObjectNamingStrategy.getObjectName(Object, String)
     */
    public ObjectName getObjectName(Object managedBean, String beanKey)
            throws MalformedObjectNameException {

        // Strategies are tried in list order; the list must be set before use or this throws
        // NullPointerException.
        for (ObjectNamingStrategy objectNamingStrategy : strategies) {
            try {
                // A null name means the strategy does not apply, and the next one is tried.
                ObjectName name = objectNamingStrategy.getObjectName(managedBean, beanKey);
                if (name != null) {
                    return name;
                }

            } catch (Exception e) {
                // Any exception is logged without its stack trace and treated like a null result,
                // so later strategies still get a chance.
                log.warn("could not determine name for bean with key '" + beanKey 
                        + "' with strategy " + objectNamingStrategy 
                        + ": " + e.getMessage());
            }
        }
        // Reached only when every strategy failed or returned null, including when the list is
        // empty.
        throw new MalformedObjectNameException("could not determine name for bean with key '" 
                + beanKey + "' with any of the available strategies");
    }
}
