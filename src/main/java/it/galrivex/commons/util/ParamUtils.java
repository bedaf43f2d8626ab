/*
 * Static helpers for argument checks that throw IllegalArgumentException naming each null or empty
 * argument, plus null- and blank-tolerant tests. It also has JDBC reads and binds that map SQL
 * NULL to Java null, parsing of possibly empty strings, string cleanup, and filtering of null
 * varargs by value or by index. The two-object message builder is shared by the two- and
 * three-object checks, and isEmpty(Collection) is also used by CollectionUtils.
 */
package it.galrivex.commons.util;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ParamUtils {

	public static final Integer ZERO = 0;
	/**
	 * Paired with isUndefined, which treats any value at or below zero, this one included, as no
	 * id.
	 */
	public static final Integer UNDEFINED_ID = -1;

	private ParamUtils() {
	}

	public static void assertNotNull(Object object, String objectName,
			String methodName) {
		if (object == null) {
			throw new IllegalArgumentException(objectName + " can't be null"
					+ " in " + methodName);
		}
	}

	/**
	 * Every null argument is named, joined by "and": with both null the text is "a and b can't be
	 * null in m".
	 */
	public static void assertNotNull(Object object1, String objectName1,
			Object object2, String objectName2, String methodName) {
		String message = compose2ObjectsMessage(object1, objectName1, object2,
				objectName2);

		throwIfNeeded(message, methodName);

	}

	private static void throwIfNeeded(String message, String methodName) {
		if (message != null) {
			message = message + " can't be null in " + methodName;
			throw new IllegalArgumentException(message);
		}
	}

	public static void assertNotNull(Object object1, String objectName1,
			Object object2, String objectName2, Object object3,
			String objectName3, String methodName) {
		// The pair message is built first and the third name appended, so names appear in
		// parameter order.
		String message = compose2ObjectsMessage(object1, objectName1, object2,
				objectName2);
		if (object3 == null) {
			if (message == null) {
				message = objectName3;
			} else {
				message = message + " and " + objectName3;
			}
		}
		throwIfNeeded(message, methodName);
	}

	private static String compose2ObjectsMessage(Object object1,
			String objectName1, Object object2, String objectName2) {
		String message = null;
		if (object1 == null) {
			message = objectName1;
		}
		if (object2 == null) {
			if (message == null) {
				message = objectName2;
			} else {
				message = message + " and " + objectName2;
			}
		}
		return message;
	}

	public static void assertNotNull(Object[] objects, String[] objectNames,
			String methodName) {
		String message = null;
		// objectNames is read at the same index as objects, so it must be at least as long
		// wherever a null can occur.
		for (int i = 0; i < objects.length; i++) {
			Object object = objects[i];
			if (object == null) {
				if (message == null) {
					message = objectNames[i];
				} else {
					message += " and " + objectNames[i];
				}

			}
		}

		if (message != null) {
			message += " can't be null in " + methodName;
			throw new IllegalArgumentException(message);
		}
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only text counts as empty, the same test as isEmptyTrim.
		return str == null || "".equals(str.trim());
	}

	public static boolean isEmpty(StringBuffer stringBuffer) {
		return stringBuffer == null || stringBuffer.length() == 0;
	}

	public static boolean isEmptyTrim(String str) {
		return str == null || "".equals(str.trim());
	}

	public static boolean isUndefined(Integer id) {
		// Null, zero and negative ids all count as undefined.
		return id == null || id.compareTo(ZERO) <= 0;
	}

	public static boolean isUndefined(int id) {
		return id <= 0;
	}

	public static boolean isEmpty(Collection coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isEmpty(Map map) {
		return map == null || map.size() == 0;
	}

	public static boolean isTrue(Boolean booleanObject) {
		return isTrue(booleanObject, false);
	}

	public static boolean isTrue(Boolean value, boolean def) {
		return value != null ? value.booleanValue() : def;
	}

	public static String checkString(String stringToCheck) {

		if (stringToCheck == null) {
			return "";
		} else {
			return stringToCheck;
		}

	}

	public static boolean getBooleanValue(Boolean booleanToCheck) {
		if (booleanToCheck == null) {
			return false;
		} else {
			return booleanToCheck;
		}
	}

	public static void assertNotEmpty(Object[] array, String name,
			String methodName) {
		if (array == null || array.length == 0) {
			throw new IllegalArgumentException("array '" + name
					+ "' can't be null or empty in '" + methodName + "'");
		}
	}

	public static void assertNotEmpty(List list, String name, String methodName) {
		if (list == null || list.size() == 0) {
			throw new IllegalArgumentException("list '" + name
					+ "' can't be null or empty in '" + methodName + "'");
		}
	}

	public static void assertNotEmpty(Map map, String mapName, String methodName) {
		if (isEmpty(map)) {
			throw new IllegalArgumentException("map '" + mapName
					+ "' can't be null or empty in '" + methodName + "'");
		}
	}

	public static boolean isEmpty(Long[] array) {
		return array == null || array.length == 0;
	}

	public static boolean areEquals(Object object1, Object object2) {
		// Null-safe equality: two nulls are equal, and otherwise object1's equals decides.
		return (object1 == null && object2 == null)
				|| (object1 != null && object1.equals(object2));
	}

	public static Long getLongColumn(ResultSet rs, String columnName)
			throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is checked only when the value is 0, and it
		// must come right after this read; a real 0 gives Long 0, NULL gives null.
		long columnValue = rs.getLong(columnName);
		Long longColumnValue = null;
		if (columnValue != 0 || !rs.wasNull()) {
			longColumnValue = columnValue;
		}

		return longColumnValue;
	}

	public static Double getDoubleColumn(ResultSet rs, String columnName)
			throws SQLException {
		double columnValue = rs.getDouble(columnName);
		Double doubleColumnValue = null;
		if (columnValue != 0 || !rs.wasNull()) {
			doubleColumnValue = columnValue;
		}

		return doubleColumnValue;
	}

	public static void setLongValue(PreparedStatement st, int index,
			Long longParam) throws SQLException {
		if (longParam != null) {
			st.setLong(index, longParam);
		} else {
			// setNull needs a SQL type; BIGINT matches the setLong branch.
			st.setNull(index, java.sql.Types.BIGINT);
		}

	}

	public static void setDateValue(PreparedStatement st, int index,
			Date dateValue) throws SQLException {
		if (dateValue != null) {
			st.setDate(index, dateValue);
		} else {
			st.setNull(index, java.sql.Types.DATE);
		}
	}


	/**
	 * type is a java.sql.Types code, used both to convert a non-null value and to type the NULL.
	 */
	public static void setValue(PreparedStatement st, int index, Object value, int type) throws SQLException {
		if(value!=null ) {
			st.setObject(index, value, type);
		} else {
		   st.setNull(index, type);
		}
	}

	public static void setDoubleValue(PreparedStatement st, int index,
			Double doubleValue) throws SQLException {
		if (doubleValue != null) {
			st.setDouble(index, doubleValue);
		} else {
			st.setNull(index, java.sql.Types.DOUBLE);
		}
	}

	public static Long parseNullableLong(String s) {
		// Only null and empty text give null; blank or non-numeric text throws
		// NumberFormatException.
		if (s != null && s.length() > 0) {
			return Long.valueOf(s);
		} else {
			return null;
		}
	}

	public static Float parseNullableFloat(String s) {
		if (s != null && s.length() > 0) {
			return Float.valueOf(s);
		} else {
			return null;
		}
	}

	public static Integer parseNullableInteger(String s) {
		if (s != null && s.length() > 0) {
			return Integer.valueOf(s);
		} else {
			return null;
		}
	}

	public static String emptyNullRemoveEscape(Object maybenull) {
		// Null becomes empty text; otherwise toString is cleaned. For example, "x", CR, LF, "y", a
		// backslash and a space become "x y": the line break turns into one space, the trailing
		// space goes, then the backslash.
		String originalString = maybenull != null ? maybenull.toString() : "";
		// sostituisce returncarriage e newline con uno spazio
		String stringToReturn = originalString.replaceAll("[\r\n]+", " ");

		// Trailing whitespace is cut before trailing backslashes, so whitespace in front of the
		// removed backslashes stays.
		stringToReturn = stringToReturn.replaceAll("\\s+$", "");

		// rimuove i backslash finali
		stringToReturn = stringToReturn.replaceAll("\\\\+$", "");

		return stringToReturn;
	}

	/**
	 * Keeps the non-null arguments in their original order.
	 */
	public static Object[] getNonNullParametersArray(Object... params) {

		List<Object> list = new ArrayList<Object>();

		for (Object param : params) {
			if (param != null) {
				list.add(param);
			}
		}

		return list.toArray();

	}

	/**
	 * Returns the indexes of non-null arguments for later use with getParametersArrayFromIndexes:
	 * (a, null, b) gives [0, 2], and those indexes pick (a, b) back out.
	 */
	public static Integer[] getNonNullParameterIndexesArray(Object... params) {

		List<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				list.add(i);
			}
		}

		return list.toArray(new Integer[list.size()]);

	}

	public static Object[] getParametersArrayFromIndexes(
 Integer[] argIdx,
			Object... originalParams) {

		List<Object> list = new ArrayList<Object>();

		for (Integer index : argIdx) {
			// Each index must lie inside originalParams; a null at that position is copied through
			// as is.
			Object originalPara = originalParams[index];
			list.add(originalPara);
		}

		return list.toArray();
	}
}
