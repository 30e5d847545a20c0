package cz.solvozo.alfresco.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Commons {



	// private methods invoker
	@SuppressWarnings("unused")
	public static void invokeVoidPrivateMethod(Object instance, String methodName, Object... args) 
			throws IllegalAccessException, IllegalArgumentException, 
					InvocationTargetException, InstantiationException, 
					NoSuchMethodException, SecurityException {
		
		// Only parameterless methods declared directly on the runtime class are found, so args
		// must be empty or invoke throws IllegalArgumentException.
		Method m = instance.getClass().getDeclaredMethod(methodName, new Class<?>[]{});
		m.setAccessible(true);
		m.invoke(instance, args);
	}
	
	/**
	 * Any return value is cast unchecked, so a wrong TRes fails with ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <TRes> TRes invokePrivateMethod(Object instance, String methodName, Object... args) 
			throws IllegalAccessException, IllegalArgumentException, 
					InvocationTargetException, InstantiationException, 
					NoSuchMethodException, SecurityException {
		
		Method m = instance.getClass().getDeclaredMethod(methodName, new Class<?>[]{});
		m.setAccessible(true);
		Object result = m.invoke(instance, args);
		return result == null ? null : (TRes) result;
	}

	
	/**
	 * A fresh instance is created on every call through the public no-arg constructor; the method
	 * must take no parameters.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <TRes, TClass> TRes invokePrivateMethod(Class<TClass> clazz, String methodName, Object... args) 
			throws IllegalAccessException, IllegalArgumentException, 
					InvocationTargetException, InstantiationException, 
					NoSuchMethodException, SecurityException {		
		Method m = clazz.getDeclaredMethod(methodName, new Class<?>[]{});
		m.setAccessible(true);
		Object result = m.invoke(clazz.newInstance(), args);
		return result == null ? null : (TRes) result;
	}
	
	//private field getter
	@SuppressWarnings("unchecked")
	public static <TRes, TClass> TRes
	getPrivateField(Class<TClass> clazz, Object obj, String fieldName) 
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, 
					IllegalAccessException{
		
		// Pass null for obj when the field is static; only fields declared on clazz itself are
		// found, not inherited ones.
		Field f = clazz.getDeclaredField(fieldName);
		f.setAccessible(true);		
		Object result = f.get(obj);
		return result == null ? null : (TRes) result;
	}
}
