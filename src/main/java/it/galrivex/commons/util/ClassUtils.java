/*
 * Searches a class and then its superclasses, stopping before Object, for a static method with the
 * given name and parameter types, returning the first found or null; interfaces are rejected.
 */
package it.galrivex.commons.util;

import java.lang.reflect.Method;

import org.springframework.util.Assert;

public abstract class ClassUtils {

	private ClassUtils() {
	}

	public static Method getStaticMethodInHierarchy(Class initialClass,
			String methodName, Class[] args) {
		Assert.isTrue(!initialClass.isInterface());
		Method method = null;
		for (Class iterationClass = initialClass; method == null
				&& iterationClass != Object.class; iterationClass = iterationClass
				.getSuperclass()) {
			method = org.springframework.util.ClassUtils.getStaticMethod(
					iterationClass, methodName, args);
		}
		return method;
	}

}
