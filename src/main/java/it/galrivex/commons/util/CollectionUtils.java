/*
 * Static helpers that filter a collection by type and join two lists or two sets, treating null
 * inputs as empty.
 */
package it.galrivex.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Returns null, not an empty set, when the collection is null or no element is assignable to
	 * the type; matches keep encounter order.
	 */
	public static <T> Set<T> getCollectionElementsByType(Collection collection, Class<T> subclass) {
		Set<T> returned = null;
		if(collection != null) {
			for (Object object : collection) {
				if (subclass.isAssignableFrom(object.getClass())) {
					if (returned == null) {
						returned = new LinkedHashSet<T>();
					}
					returned.add(subclass.cast(object));
				}
			}
		}
		return returned;
	}

	/**
	 * When one list is empty, the other list itself is returned, so callers may receive and change
	 * an input; only when both have elements is a new list built.
	 */
	public static <T> List<T> getSumList(List<T> list1, List<T> list2) {
		boolean emptyList1 = ParamUtils.isEmpty(list1);
		if (emptyList1) {
			return list2 != null ? list2 : new ArrayList<T>();
		}
		boolean emptyList2 = ParamUtils.isEmpty(list2);
		if (emptyList2) {
			return list1;
		}
		List<T> result = new ArrayList<T>(list1.size() + list2.size());
		result.addAll(list1);
		result.addAll(list2);
		return result;
	}

	public static <T> Set<T> getUnionSet(Set<T> set1, Set<T> set2) {

		int set1Size = set1 == null ? 0 : set1.size();
        int set2Size = set2 == null ? 0 : set2.size();

		Set<T> unionSet = new LinkedHashSet<T>(set1Size + set2Size);
		if(set1 != null) unionSet.addAll(set1);
		if(set2 != null) unionSet.addAll(set2);

		return unionSet;
	}
}
