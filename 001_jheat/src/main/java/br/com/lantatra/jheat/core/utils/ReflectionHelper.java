package br.com.lantatra.jheat.core.utils;

import br.com.lantatra.jheat.xml.authenticator.RoleAction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes properties through their getters and setters, and invokes methods by name. A property name
 * may be a dotted path ("owner.address.city").
 */
public class ReflectionHelper {

	/**
	 * Value of the property, or null when the target, a step of the path or the property itself is missing.
	 */
	public static Object getField(Object target, String path) {
		try {
			return getFieldWithException(target, path, false);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Value of the property; a missing property throws. With forceAccess a property without a public getter
	 * is read from its field.
	 */
	public static Object getFieldWithException(Object target, String path, boolean forceAccess) throws Exception {
		Object value = target;
		for (String name : StringUtils.split(path, '.')) {
			if (value == null)
				return null;
			value = invokeGetMethodOf(value, name, forceAccess);
		}
		return value;
	}

	/**
	 * Calls the getter (get or is) of the property; with forceAccess a property without a public getter is
	 * read from its field.
	 */
	public static Object invokeGetMethodOf(Object target, String property, boolean forceAccess) {
		try {
			Method getter = getter(target.getClass(), property);
			if (getter != null)
				return getter.invoke(target);
			if (!forceAccess)
				throw new NoSuchMethodException("get" + StringUtils.capitalize(property) + " in " + target.getClass().getName());
			Field field = findField(target.getClass(), property);
			field.setAccessible(true);
			return field.get(target);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getTargetException());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sets the property through its setter; the numbers are converted to the setter's numeric type.
	 */
	public static void setField(Object target, String path, Object value) {
		Object parent = getParent(target, path);
		String name = StringUtils.substringAfterLast("." + path, ".");
		try {
			Method setter = null;
			for (Method method : parent.getClass().getMethods())
				if (method.getName().equals("set" + StringUtils.capitalize(name)) && method.getParameterTypes().length == 1)
					setter = method;
			if (setter == null)
				throw new NoSuchMethodException("set" + StringUtils.capitalize(name) + " in " + parent.getClass().getName());
			setter.invoke(parent, convert(setter.getParameterTypes()[0], value));
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getTargetException());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Object that owns the last step of the path; the target itself for a plain name.
	 */
	public static Object getParent(Object target, String path) {
		if (!path.contains("."))
			return target;
		return getField(target, StringUtils.substringBeforeLast(path, "."));
	}

	/**
	 * Declared type of the property at the end of the path.
	 */
	public static Class getFieldType(Class klass, String path) {
		Class type = klass;
		for (String name : StringUtils.split(path, '.'))
			type = fieldType(type, name);
		return type;
	}

	/**
	 * Declared type of the property of the class: its field, else its getter.
	 */
	public static Class fieldType(Class klass, String name) {
		try {
			return findField(klass, name).getType();
		} catch (NoSuchFieldException e) {
			Method getter = getter(klass, name);
			if (getter == null)
				throw new IllegalArgumentException(name + " is not a property of " + klass.getName());
			return getter.getReturnType();
		}
	}

	/**
	 * Public method of the object (or of the class, when a Class is given) with exactly these parameter types.
	 */
	public static Method getMethodInvoke(Object target, String methodName, Class[] paramTypes) throws SecurityException, NoSuchMethodException {
		Class klass = target instanceof Class ? (Class) target : target.getClass();
		return klass.getMethod(methodName, paramTypes);
	}

	/**
	 * Annotation of the named dispatch method of the action class (inherited methods included), or null.
	 */
	public static RoleAction getRoleActionAnnotation(Class actionClass, String methodName) {
		for (Method method : actionClass.getMethods())
			if (method.getName().equals(methodName) && method.isAnnotationPresent(RoleAction.class))
				return method.getAnnotation(RoleAction.class);
		return null;
	}

	/**
	 * Value of the static field of the instance's class.
	 */
	public static Object getStaticField(Object instance, String name) throws Exception {
		return staticField(instance.getClass(), name);
	}

	/**
	 * Value of the static field (or enum constant) of the class.
	 */
	public static Object staticField(Class klass, String name) throws Exception {
		return klass.getField(name).get(null);
	}

	/**
	 * Adds the item to the owner's collection.
	 */
	public static void invokeAddMethodOf(Object owner, String collectionField, Object item) {
		((Collection) getField(owner, collectionField)).add(item);
	}

	/**
	 * Removes the item from the owner's collection.
	 */
	public static void invokeRemoveMethodOf(Object owner, String collectionField, Object item) {
		((Collection) getField(owner, collectionField)).remove(item);
	}

	/**
	 * Invokes the method of this name with one argument and returns its result.
	 */
	public static Object invokeMethod(Object target, String methodName, Object arg) throws Exception {
		return invoke(target, methodName, new Object[] { arg });
	}

	/**
	 * Invokes the method of this name with these arguments; throws NoSuchMethodException when there is none.
	 */
	public static void invokeVoidMethod(Object target, String methodName, Object... args) throws Exception {
		invoke(target, methodName, args);
	}

	/**
	 * Boxed value of the text for the primitive type.
	 */
	public static Object toPrimitive(Class primitiveType, String text) throws Exception {
		Class wrapper = ClassUtils.primitiveToWrapper(primitiveType);
		if (wrapper == Character.class)
			return Character.valueOf(text.charAt(0));
		return wrapper.getMethod("valueOf", String.class).invoke(null, text);
	}

	private static Object invoke(Object target, String methodName, Object[] args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(target, args);
				} catch (IllegalArgumentException e) {
					// an overload with other parameter types
				}
			}
		}
		throw new NoSuchMethodException(methodName + " in " + target.getClass().getName());
	}

	private static Method getter(Class klass, String property) {
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return klass.getMethod(prefix + StringUtils.capitalize(property));
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}

	private static Field findField(Class klass, String name) throws NoSuchFieldException {
		for (Class c = klass; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name + " in " + klass.getName());
	}

	private static Object convert(Class type, Object value) {
		Class wrapper = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;
		if (value instanceof Number && !wrapper.isInstance(value) && Number.class.isAssignableFrom(wrapper)) {
			Number number = (Number) value;
			if (wrapper == Long.class) return number.longValue();
			if (wrapper == Integer.class) return number.intValue();
			if (wrapper == Double.class) return number.doubleValue();
			if (wrapper == Float.class) return number.floatValue();
			if (wrapper == Short.class) return number.shortValue();
			if (wrapper == Byte.class) return number.byteValue();
		}
		return value;
	}
}
