package it.galrivex.commons.jmx;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * JMX handling utilities, providing methods to convert any POJO into OpenData.
 * <p>
 * Conversion is performed by {@link #toOpenData(Object, OpenType)} according to what's specified in 
 * {@link #OPEN_MBEAN_BASIC_DATA_TYPES} and {@link #OPEN_MBEAN_BASIC_DATA_CONVERTERS}.
 * <p>
 * This class offers static methods to convert standard Java POJO into OpenData representation. These methods
 * can be used to obtain {@link javax.management.openmbean.CompositeData CompositeData}s and
 * {@link javax.management.openmbean.CompositeType CompositeType}s.
 * Furthermore, {@link java.util.Date Date}s (and subclasses) are converted into plain
 * <code>java.util.Date</code> instances, compatible with the JMX date type.
 * <p>
 * Converting POJO to {@link javax.management.openmbean.CompositeData CompositeData} requires a matching
 * {@link javax.management.openmbean.CompositeType CompositeType} (generated or handwritten).
 * 
 * @see #toOpenData(Object, OpenType)
 * @see #toOpenType(Class)
 * @see #toCompositeData(Object, CompositeType)
 * @see #toCompositeType(Class)
 */
public abstract class JmxUtils {

    /**
     * Array of supported data types as listed in <code>MXBean</code> specs.
     */
    private static final Class[] OPEN_MBEAN_BASIC_DATA_TYPES = new Class[] {
        Void.class, Short.class, Boolean.class,
        Integer.class, Byte.class, Long.class,
        Character.class, Float.class, String.class,
        Double.class, BigDecimal.class, BigInteger.class,
        Date.class, ObjectName.class
    };

    /**
     * One stateless instance is shared by every slot of the converter table.
     */
    private static final Converter nullConverter = new NullConverter();

    private static final Converter dateConverter = new DateConverter();

    /**
     * Converters needed to safely convert data into JMX compatible formats.
     * <p>
     * <pre><code>
     * +------------------+--------------------+
     * |     basic type   |    Converter       | 
     * +------------------+--------------------+
     * |          Void    |   NullConverter    |
     * |         Short    |   NullConverter    |
     * |       Boolean    |   NullConverter    |
     * |       Integer    |   NullConverter    |
     * |          Byte    |   NullConverter    |
     * |          Long    |   NullConverter    |
     * |     Character    |   NullConverter    |
     * |         Float    |   NullConverter    |
     * |        String    |   NullConverter    |
     * |        Double    |   NullConverter    |
     * |    BigDecimal    |   NullConverter    |
     * |    BigInteger    |   NullConverter    |
     * |          Date    |    DateConverter   |
     * |    ObjectName    |   NullConverter    |
     * +------------------+--------------------+
     * </code></pre>
     */
    private static final Converter[] OPEN_MBEAN_BASIC_DATA_CONVERTERS = new Converter[] {
        nullConverter, nullConverter, nullConverter,
        nullConverter, nullConverter, nullConverter,
        nullConverter, nullConverter, nullConverter,
        nullConverter, nullConverter, nullConverter,
        dateConverter, nullConverter
    };

    /**
     * No op converter: returns the same object passed as param.
     */
    private static class NullConverter implements Converter {

        /**
         * Values are returned as is, so the caller gets the same instance back.
         */
        public Object convert(Object param) {
            return param;
        }
    }

    /**
     * Converter: converts {@link java.util.Date Date} arguments into date compatible
     * with JMX standard.
     */
    private static class DateConverter implements Converter {

        public Object convert(Object param) {
            Date date = (Date) param;
            // Copying by milliseconds turns any Date subclass (for example a SQL timestamp) into a
            // plain java.util.Date, whose class matches the open type's class name.
            return new Date(date.getTime());
        }
    }

    /**
     * Array of simple basic data type wrapper classes matching 
     * {@link #OPEN_MBEAN_BASIC_DATA_TYPES}
     */
    public final static SimpleType[] typeArray = new SimpleType[] {
            SimpleType.VOID, SimpleType.SHORT,
            SimpleType.BOOLEAN, SimpleType.INTEGER,
            SimpleType.BYTE, SimpleType.LONG,
            SimpleType.CHARACTER, SimpleType.FLOAT,
            SimpleType.STRING, SimpleType.DOUBLE,
            SimpleType.BIGDECIMAL, SimpleType.BIGINTEGER,
            SimpleType.DATE, SimpleType.OBJECTNAME };

    /**
     * Default excluded fields from introspected objects.
     * <p>
     * Is an array containing the string "<code>class</code>": this prevents getting
     * undesired property of <code>Object</code> base class.
     */
    private static final String[] DEFAULT_EXCLUDED_FIELDS = {"class"};

    /**
     * Types whose composite type is being built on the current thread.
     */
    private static final ThreadLocal<Set<Class<?>>> TYPES_IN_PROGRESS = new ThreadLocal<Set<Class<?>>>() {
        @Override
        protected Set<Class<?>> initialValue() {
            return new HashSet<Class<?>>();
        }
    };

    /**
     * Array of Java primitive types matching {@link #OPEN_MBEAN_BASIC_DATA_TYPES} (indexes of
     * the two array match). Null value means there is no corresponding basic primitive type for
     * the given wrapper class.
     * <p>
     * <code><pre>
     * +-----------------+--------------------+
     * | basic data type |  Java primitive    | 
     * +-----------------+--------------------+
     * |         Void    |     void           |
     * |        Short    |     short          |
     * |      Boolean    |    boolean         |
     * |      Integer    |      int           |
     * |         Byte    |     byte           |
     * |         Long    |     long           |
     * |    Character    |     char           |
     * |        Float    |    float           |
     * |       String    |     null           |
     * |       Double    |    double          |
     * |   BigDecimal    |     null           |
     * |   BigInteger    |     null           |
     * |         Date    |     null           |
     * |   ObjectName    |     null           |
     * +-----------------+--------------------+
     * </pre></code>
     * @see #OPEN_MBEAN_BASIC_DATA_TYPES
     */
    private static final Class[] PRIMITIVE_TYPES = new Class[] {
                void.class, short.class, boolean.class,
                int.class, byte.class, long.class,
                char.class, float.class, null,
                double.class, null, null, null, null
    };

    /**
     * Creates a Data object according to the specified CompositeType, whose values are taken from 
     * the specified Object instance introspected through JavaBean pattern.
     * <p>
     *  This method checks if the parameter values correspond to those expected by the composite type definition,
     *  but does not check that getters and setter provided by the POJO do match the properties provided by 
     *  <code>type</code>.
     * <p>
     * Names of the elements is taken from the related CompositeType.
     * <p>
     * Values matching basic data types are converted to those whose java classes are listed in 
     * {@link #OPEN_MBEAN_BASIC_DATA_TYPES}.
     * <p>
     * Be cautious to use compliant data-types, <code>MXBeans</code> will complain about
     * strange types or will report a misleading attribute.
     * 
     * @param object the Object whose data are contained in the Data to be created. 
     * @param type the CompositeType the generated CompositeData must match.
     * @return CompositeData the created Data
     * @throws OpenDataException if the construction of CompositeDataSupport returns an Exception.
     * 
     * @see #toOpenData(Object, OpenType)
     * @see #toCompositeType(Class)
     * @see #toCompositeType(Class, String)
     * @see javax.management.openmbean.CompositeType CompositeType
     * @see javax.management.openmbean.CompositeDataSupport CompositeDataSupport
     */
    public static CompositeData toCompositeData(Object object, CompositeType type) 
            throws OpenDataException {

        // data beans are pojos
        BeanWrapper wrapper = new BeanWrapperImpl(object);

        // Names follow the CompositeType's own key order; the iterator and size come from the same
        // set, so both arrays stay aligned.
        Set typeNames = type.keySet();
        Iterator iterator = typeNames.iterator();
        int size = typeNames.size();

        String[] itemNames = new String[size];
        Object[] itemValues = new Object[size];

        for (int index = 0; index < size; index++) {
            String propertyName = (String) iterator.next();
            itemNames[index] = propertyName;

            // Every item of the type must be a readable bean property, or the wrapper throws.
            Object propertyValue = wrapper.getPropertyValue(propertyName);
            OpenType openType = type.getType(propertyName);

            Object openData = toOpenData(propertyValue, openType);
            // Null values skip the compatibility check and go into the composite as nulls.
            if (openData != null) {
                // used to get fully qualified name of the class
                String typeClassName = openType.getClassName();
                Class<? extends Object> dataClass = openData.getClass();
                String dataClassName = dataClass.getName();

                boolean isCompatible = isCompatible(dataClass, typeClassName);

                // A mismatch raises IllegalArgumentException; the message puts the type name in
                // the data slot and the data name in the type slot.
                Assert.isTrue(isCompatible,
                    "converted data type (" + typeClassName + " ) does not match CompositeType (" + dataClassName + ")");
            }

            itemValues[index] = openData;

        }
        return new CompositeDataSupport(type, itemNames, itemValues);
    }

    /**
     * Checks whether data class is the same, a subclass or an implementation of the type class or not.
     * @param dataClass the class representing the data field of a CompositeData instance.
     * @param typeClassName the name of the class matching data's java representation.
     * @return <code>true</code> if the composite data matches composite type or not
     */
    private static boolean isCompatible(Class<? extends Object> dataClass, String typeClassName) {
        boolean returnValue = false;
        // The loop walks up the superclasses but checks only the directly declared interfaces of
        // each class, not their super-interfaces.
        while (!dataClass.equals(Object.class)) {
                    String className = dataClass.getName();
                    if (typeClassName.equals(className)) {
                        returnValue = true;
                        break;
                    }   

                    // open types such as CompositeType are named after interfaces
                    for (Class<?> implemented : dataClass.getInterfaces()) {
                        if (typeClassName.equals(implemented.getName())) {
                            returnValue = true;
                        }
                    }
                    if (returnValue) {
                        break;
                    }

                    dataClass = dataClass.getSuperclass();
                }   
        return returnValue;
    }

    /**
     * Converts the given object instance into a datatype compatible with JMX standard.
     * @param object the instance to convert into the open datatype related by <code>openType</code>
     * @param openType the standard <code>OpenDataType</code> matching <code>object</code> JAVA instance
     * @return the open type representation object converted into the standard JMX datatype expected by 
     *  <code>openType</code>;
     *  <code>null</code> if object's datatype is not compatible with the matching <code>openType</code> instance.
     * @throws OpenDataException
     * 
     * @see #toOpenType(Class)
     * @see #OPEN_MBEAN_BASIC_DATA_CONVERTERS
     */
    public static Object toOpenData(Object object, OpenType openType) throws OpenDataException {

        // Null input yields null whatever the open type.
        if (object == null) {
            return null;
        }

        // recursion (unlikely)
        if (openType.isArray()) {
            // Elements are converted into a new array of the open type's class, so the caller's
            // array is left as it is, and primitive or Date subclass arrays convert too.
            ArrayType arrayType = (ArrayType) openType;
            Object[] array;
            try {
                array = (Object[]) Array.newInstance(
                    Class.forName(arrayType.getElementOpenType().getClassName()), Array.getLength(object));
            } catch (ClassNotFoundException e) {
                throw new OpenDataException(e.getMessage());
            }

            for (int i = 0; i < array.length; i++) {
                Object element = Array.get(object, i);

                array[i] = toOpenData(element, arrayType.getElementOpenType());

            }
            return array;
        }

        Class objectClass = object.getClass();

        // The first match in table order wins, so the index i must line up across the type,
        // primitive and converter tables.
        for (int i = 0; i < OPEN_MBEAN_BASIC_DATA_TYPES.length; i++) {
            Class primitiveDataClass = PRIMITIVE_TYPES[i];
            Class basicDataClass = OPEN_MBEAN_BASIC_DATA_TYPES[i];
            // If one among the data types supported by JMX is the same or the parent of one of 
            // the properties.. 
            if (basicDataClass.isAssignableFrom(objectClass) || objectClass == primitiveDataClass) {
                // Applying the matching converter to the found JMX protocol supported element
                return OPEN_MBEAN_BASIC_DATA_CONVERTERS[i].convert(object);
            }
        }
        // If the property is not part of the JMX protocol data types supported
        // but it is
        // a part of a user defined data (Composite)
        if (openType instanceof CompositeType) {
            // Unrecognized values are converted as nested composites only when the expected type
            // is composite; otherwise null is returned.
            return toCompositeData(object, (CompositeType) openType);
        }
        // Ultimo caso andrebbe trown Exception
        return null;
    }

    /**
     * Generates an <code>OpenType</code> instance matching a simple java type into a JMX datatype.
     * If property is an array and its underlying class is among OPEN_MBEAN_BASIC_DATA_TYPES parent class
     * the ArrayType stands for a monodimensional array of that type
     * 
     * @param propertyType the class to transform into an OpenType element
     * @return a SimpleType element representing OpenType 
     * @throws OpenDataException
     * 
     * @see #OPEN_MBEAN_BASIC_DATA_TYPES
     * @see #toCompositeType(Class)
     * @see javax.management.openmbean.SimpleType
     * @see javax.management.openmbean.ArrayType
     */
    public static OpenType toOpenType(Class<?>  propertyType) throws OpenDataException {
        // Array of defined JMX protocol data types 
        // If the property is an Array
        if (propertyType.isArray()) {   
            // get the underlying type of the array
            Class<?> componentType = propertyType.getComponentType();
            // Nested arrays recurse, so int[][] becomes an array type wrapping another array type,
            // while each level reports dimension 1.
            OpenType openType = toOpenType(componentType);
            // ArrayType only stands for a monodimensional
            // structure of the given type
            return new ArrayType(1, openType);
        }
        // If the property itself is among the JMX protocol supported types
        for (int i = 0; i < OPEN_MBEAN_BASIC_DATA_TYPES.length; i++) {
            Class basicDataClass = OPEN_MBEAN_BASIC_DATA_TYPES[i];
            Class primitiveDataClass = PRIMITIVE_TYPES[i];
            // Class order matters here too: the returned simple type is taken from the same index
            // of typeArray.
            if (basicDataClass.isAssignableFrom(propertyType)
                    || propertyType == primitiveDataClass) {
                // return the matching simple open type
                return typeArray[i];
            }
        }
        // If the property type is not supported by JMX protocol let's introspect it
        // to check whether it's a POJO or not
        return toCompositeType(propertyType);
    }

    /**
     * Generates a CompositeType for the specified object instance via introspection.
     * <p>
     * All properties are added to the generated type.
     * Property description is introspective name.
     * 
     * @param objectType 
     * @return CompositeType instance related to the object type introspected
     * @throws OpenDataException
     */
    public static CompositeType toCompositeType(Class<?> objectType) throws OpenDataException {

        String description = objectType.getName();
        return toCompositeType(objectType, description);
    }

    /**
     * Generates an instance of CompositeType for the specified object instance via introspection.
     * <p>
     * All properties are put into the generated type.
     * Names of properties are taken from reflection, description is introspective name.
     * 
     * @param objectType property class introspected
     * @param excludedFields 
     * @return Composite type generated through introspection
     * @throws OpenDataException
     */
    public static CompositeType toCompositeType(Class<?> objectType, String[] excludedFields) throws OpenDataException {
        String description = objectType.getName();
        return toCompositeType(objectType, description, excludedFields);
    }

    /**
     * Generates a CompositeType for the specified object instance via introspection.
     * <p>
     * All properties are added to the generated type.
     * Property description is introspective name.
     *
     * @param objectType 
     * @param description
     * @return the generated CompositeType created from introspection
     * @throws OpenDataException
     */
    public static CompositeType toCompositeType(Class<?> objectType, String description)
            throws OpenDataException {
        String typeName = objectType.getName();
        // The class name serves as both type name and, via the caller, default description; the
        // "class" property is excluded.
        return toCompositeType(objectType, typeName, description, DEFAULT_EXCLUDED_FIELDS);
    }

    /**
     * Generates a CompositeType for the specified object instance via introspection.
     * <p>
     * All properties are added to the generated type.
     * Property description is introspective name.
     *
     * @param objectType 
     * @param description
     * @param excludedFields
     * @return the generated CompositeType created from introspection
     * @throws OpenDataException
     */
    public static CompositeType toCompositeType(Class<?> objectType, String description, String[] excludedFields) 
            throws OpenDataException {
        String typeName = objectType.getName();
        return toCompositeType(objectType, typeName, description, excludedFields);
    }

    private static CompositeType toCompositeType(Class<?> objectType, String typeName, String description,
            String[] excludedFields) throws OpenDataException {
        // A type met again while its own composite type is being built refers to itself, which no
        // composite type can describe.
        if (!TYPES_IN_PROGRESS.get().add(objectType)) {
            throw new OpenDataException("recursive type '" + objectType.getName() + "' cannot be converted to a composite type");
        }
        try {
            PropertyDescriptor[] descriptors;
            try {
                descriptors = Introspector.getBeanInfo(objectType).getPropertyDescriptors();
            } catch (IntrospectionException e) {
                // Only the message is carried over; the introspection cause is dropped.
                throw new OpenDataException(e.getMessage());
            }

            List<String> itemNames = new ArrayList<String>();
            List<String> itemDescriptions = new ArrayList<String>();
            List<OpenType> itemTypes = new ArrayList<OpenType>();

            // Cycling through introspected property descriptors
            for (PropertyDescriptor descriptor : descriptors) {
                String descriptorName = descriptor.getName();
                // A null exclusion list stands for the default one, as "class" would recurse through
                // the Class-typed properties of Class; properties without a getter are left out.
                if (!ArrayUtils.contains(excludedFields != null ? excludedFields : DEFAULT_EXCLUDED_FIELDS, descriptorName)
                        && descriptor.getReadMethod() != null) {
                
                    itemNames.add(descriptor.getName());
                    itemDescriptions.add(descriptor.getDisplayName());

                    // Parsing every property into openType
                    OpenType openType = toOpenType(descriptor.getPropertyType());
                    itemTypes.add(openType);
                }
            }
            int size = itemTypes.size();
            CompositeType type = new CompositeType(
                    typeName,
                    description,
                    itemNames.toArray(new String[size]),
                    itemDescriptions.toArray(new String[size]),
                    itemTypes.toArray(new OpenType[size]));

            return type;
        } finally {
            TYPES_IN_PROGRESS.get().remove(objectType);
        }
    }

    /**
     * Converts an {@link java.lang.Iterable Iterable} collection into a {@link javax.management.openmbean.TabularData TabularData}
     * type. Elements of <code>iterable</code> are recasted to {@link javax.management.openmbean.CompositeData CompositeData}s
     * via introspection and added to a <code>TabularData</code> instance.
     * 
     * @param iterable the <code>Iterable</code> sequence of data
     * @param description description of the tabular type
     * @param indexNames array of String matching fields to be used as indexes in generated <code>TabularType</code>.  
     * @param excludedFields fields to exclude from type generation.
     *          The underlying String array can be null if no field needs to be discarded.
     * @return the new instance of TabularData containing all the elements of <code>iterable</code>
     *          (<code>null</code> if it is empty).
     * @throws OpenDataException if there's an inconsistence in the generated composite type
     * @throws IllegalArgumentException if the <code>Iterable</code> contains elements of different class
     */
    public static TabularData toTabularData(Iterable<?> iterable, String description, 
            String[] indexNames, String[] excludedFields) throws OpenDataException {

        Class type = null;
        CompositeType rowType = null;
        TabularData returnedValue = null;

        for (Object entry : iterable) {


            // The first element fixes the row type; for example a list of Foo objects gives the
            // tabular type name "FooList".
            if (type == null) {
                type = entry.getClass();

                rowType = toCompositeType(type, excludedFields);

                TabularType tabularType = new TabularType(
                        StringUtils.unqualify(type.getName()) + "List",
                        description, 
                        rowType,
                        indexNames);

                returnedValue = new TabularDataSupport(tabularType);
            } else { 
                Class otherType = entry.getClass();
                // Classes must match exactly; subclasses of the first element's class are
                // rejected.
                if (otherType != type) {
                    throw new IllegalArgumentException("found class '" + otherType.getName() 
                            + "' incompatible with previous one '" 
                            + type.getName() 
                            + "': tabular data generation is only possible with homogeneous collections");
                }
            }
            CompositeData compositeData = toCompositeData(entry, rowType);
            // Rows with duplicate index values make TabularDataSupport throw
            // KeyAlreadyExistsException.
            returnedValue.put(compositeData);
        }
        // An empty iterable returns null, not an empty table.
        return returnedValue;
    }

    /**
     * Same as {@link #toTabularData(Iterable, String, String[], String[])} with
     * default exclusion list.
     * 
     * @param iterable the <code>Iterable</code> sequence of data
     * @param description description of the tabular type
     * @param indexNames array of String matching fields to be used as indexes in generated <code>TabularType</code>.
     * @return the new instance of TabularData containing all the elements of <code>iterable</code>.
     * @throws OpenDataException if there's an inconsistence in the generated composite type
     */
    public static TabularData toTabularData(Iterable<?> iterable, String description, String[] indexNames) 
        throws OpenDataException {
        return toTabularData(iterable, description, indexNames, DEFAULT_EXCLUDED_FIELDS);
    }

    /** converter: converts an Object argument into another of different type.
     */
    private interface  Converter {
        /**
         * @param param
         * @return conversion of <code>param</code>; this can be <code>param</code> itself.
         */
        Object convert(Object param);
    }
}
