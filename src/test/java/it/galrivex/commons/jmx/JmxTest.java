/*
 * Checks JmxUtils, which turns plain beans into JMX open types and open data, and two naming
 * strategies used with Spring's MBeanExporter. The nested classes are fixtures. Report has one
 * getter of each kind the converter must handle: simple values, dates, arrays, a nested bean and a
 * setter-only property. Node refers to itself, OtherReport breaks a homogeneous list, and Counter
 * is a standard MBean. The naming test registers Counter on the JVM-wide platform MBean server, so
 * it undoes the export in a finally block.
 */
package it.galrivex.commons.jmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import org.junit.Test;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.naming.ObjectNamingStrategy;

public class JmxTest {

    public static class Address {
        private String city = "Varese";

        public String getCity() {
            return city;
        }
    }

    /**
     * Its date and times hold java.sql.Timestamp values, so the test can see the converter turn
     * them into plain java.util.Date. counts is an int array, used to check the conversion to a
     * boxed Integer array.
     */
    public static class Report {
        private final String store;
        private final int hosts;
        private final Date date = new java.sql.Timestamp(1000);
        private final String[] tags = {"a", "b"};
        private final int[] counts = {1, 2};
        private final Date[] times = new java.sql.Timestamp[] {new java.sql.Timestamp(1000)};
        private final Address address = new Address();

        public Report(String store, int hosts) {
            this.store = store;
            this.hosts = hosts;
        }

        public String getStore() {
            return store;
        }

        public int getHosts() {
            return hosts;
        }

        public Date getDate() {
            return date;
        }

        public String[] getTags() {
            return tags;
        }

        public Address getAddress() {
            return address;
        }

        /**
         * Exists to be excluded. With an exclusion list naming secret it is absent from the type;
         * without one it converts to "x".
         */
        public String getSecret() {
            return "x";
        }

        public int[] getCounts() {
            return counts;
        }

        public Date[] getTimes() {
            return times;
        }

        /**
         * Setter-only, so there is no value to read, and the type built without exclusions is
         * expected to leave it out.
         */
        public void setNote(String note) {
        }
    }

    /** A tree node: its type refers to itself. */
    public static class Node {
        public Node getParent() {
            return null;
        }
    }

    /**
     * A subclass of Report, used only to put two different classes in one list so that
     * toTabularData rejects it.
     */
    public static class OtherReport extends Report {
        public OtherReport() {
            super("X", 0);
        }
    }

    /** A managed bean for the exporter. */
    public interface CounterMBean {
        int getCount();
    }

    /**
     * By the JMX standard MBean convention, a class implementing an interface named after it plus
     * MBean exposes getCount as the read-only attribute Count, which the export test reads back as
     * 1.
     */
    public static class Counter implements CounterMBean {
        public int getCount() {
            return 1;
        }
    }

    @Test
    public void pojosBecomeCompositeAndTabularData() throws Exception {
        // The second argument is an exclusion list of property names; class comes from getClass,
        // which every bean has.
        CompositeType type = JmxUtils.toCompositeType(Report.class, new String[] {"class", "secret"});
        assertFalse(type.containsKey("secret"));
        assertEquals(SimpleType.INTEGER, type.getType("hosts"));
        assertEquals(SimpleType.DATE, type.getType("date"));
        assertEquals(new ArrayType(1, SimpleType.STRING), type.getType("tags"));
        assertEquals(SimpleType.STRING, ((CompositeType) type.getType("address")).getType("city"));

        // Values are read through the Report getters and typed by the CompositeType just built.
        CompositeData data = JmxUtils.toCompositeData(new Report("JEN", 2), type);
        assertEquals(2, data.get("hosts"));
        // The bean's Timestamp must come back as exactly java.util.Date, not the subclass.
        assertEquals(Date.class, data.get("date").getClass());
        assertArrayEquals(new String[] {"a", "b"}, (String[]) data.get("tags"));
        assertEquals("Varese", ((CompositeData) data.get("address")).get("city"));
        // The int array is expected as a boxed Integer array.
        assertArrayEquals(new Integer[] {1, 2}, (Integer[]) data.get("counts"));
        assertEquals(Date.class, ((Date[]) data.get("times"))[0].getClass());

        // no exclusion list: "class" stays out all the same; a setter-only property is left out
        Report report = new Report("JEN", 2);
        type = JmxUtils.toCompositeType(Report.class, (String[]) null);
        assertFalse(type.containsKey("class") || type.containsKey("note"));
        assertEquals("x", JmxUtils.toCompositeData(report, type).get("secret"));
        assertEquals(java.sql.Timestamp.class, report.getTimes()[0].getClass()); // the bean's array is untouched
        // Node.getParent returns Node, so converting it must end in an OpenDataException that
        // mentions recursion instead of building a type.
        try {
            JmxUtils.toCompositeType(Node.class);
            fail("a recursive type converted");
        } catch (javax.management.openmbean.OpenDataException e) {
            assertTrue(e.getMessage().contains("recursive"));
        }

        // Rows are indexed by the listed key names, here store, so each store value must be unique
        // in the list; the last array is the exclusion list, as for toCompositeType.
        TabularData table = JmxUtils.toTabularData(Arrays.asList(new Report("JEN", 2), new Report("AGO", 1)), "reports", new String[] {"store"},
            new String[] {"class", "secret"});
        // The tabular type name is the bean class name after the package plus List: JmxTest$Report
        // gives JmxTest$ReportList.
        assertEquals("JmxTest$ReportList", table.getTabularType().getTypeName());
        assertEquals(1, table.get(new Object[] {"AGO"}).get("hosts"));
        assertEquals(null, JmxUtils.toTabularData(Arrays.asList(), "none", new String[] {"store"}));
        try {
            // Report and OtherReport in one list must be refused with an IllegalArgumentException
            // whose message mentions homogeneous.
            JmxUtils.toTabularData(Arrays.asList(new Report("JEN", 2), new OtherReport()), "mixed", new String[] {"store"});
            fail("mixed classes accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("homogeneous"));
        }
    }

    @Test
    public void namingStrategiesNameTheExportedBeans() throws Exception {
        // Builds names from a domain, the bean's class name and the bean key; with putHashCode the
        // identity hash is added as well, so two instances of one class get different names.
        CustomIdentityNamingStrategy identity = new CustomIdentityNamingStrategy();
        identity.setDomain("galrivex");
        identity.setPutHashCode(true);
        Counter counter = new Counter();
        ObjectName name = identity.getObjectName(counter, "counter");
        assertEquals("galrivex", name.getDomain());
        // The type key joins the enclosing class and the nested class with a dot, not with the
        // binary name's $.
        assertEquals("JmxTest.Counter", name.getKeyProperty("type"));
        assertEquals("counter", name.getKeyProperty("beanKey"));
        assertEquals(org.springframework.util.ObjectUtils.getIdentityHexString(counter), name.getKeyProperty("hashCode"));
        // With no domain set, the package of the bean's class becomes the domain.
        identity.setDomain(null);
        assertEquals("it.galrivex.commons.jmx", identity.getObjectName(counter, "counter").getDomain());

        // A strategy that always throws, placed first so MultipleObjectNamingStrategy has to move
        // on to the next one.
        ObjectNamingStrategy failing = new ObjectNamingStrategy() {
            public ObjectName getObjectName(Object managedBean, String beanKey) throws MalformedObjectNameException {
                throw new MalformedObjectNameException("no");
            }
        };
        MultipleObjectNamingStrategy multiple = new MultipleObjectNamingStrategy();
        multiple.setStrategies(Arrays.asList(failing, identity));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        MBeanExporter exporter = new MBeanExporter();
        exporter.setServer(server);
        exporter.setNamingStrategy(multiple);
        Map<String, Object> beans = new HashMap<String, Object>();
        beans.put("counter", counter);
        exporter.setBeans(beans);
        // afterPropertiesSet registers the beans on the server right away; Counter gets the name
        // from the identity strategy because the first strategy throws.
        exporter.afterPropertiesSet();
        try {
            // The same bean and key give the same name again, so the test can recompute it to
            // query the registration.
            ObjectName exported = identity.getObjectName(counter, "counter");
            assertEquals(1, server.getAttribute(exported, "Count"));
        } finally {
            // destroy unregisters what the exporter registered; the platform server outlives this
            // test.
            exporter.destroy();
        }
        // With every strategy failing, the exception must come out as MalformedObjectNameException
        // itself, not a subclass or a wrapper.
        multiple.setStrategies(Arrays.asList(failing));
        try {
            multiple.getObjectName(counter, "counter");
            fail("named without a strategy");
        } catch (MalformedObjectNameException e) {
            assertSame(MalformedObjectNameException.class, e.getClass());
        }
    }
}
