/*
 * Calls private methods and reads private fields through reflection, so that code outside a class
 * can reach members it cannot otherwise see. Each helper finds the member by name among one
 * class's declared members, makes it accessible, then invokes or reads it, and lets any reflection
 * exception pass to the caller.
 */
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
		
		// Only methods declared directly on the runtime class are found, by the classes of args.
		Method m = instance.getClass().getDeclaredMethod(methodName, getParameterTypes(args));
		// Without this step, invoking a private method throws IllegalAccessException.
		m.setAccessible(true);
		m.invoke(instance, args);
	}
	
	/**
	 * Uses the same lookup as the void variant, but returns the method's result cast to whatever
	 * type the caller assigns it to.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <TRes> TRes invokePrivateMethod(Object instance, String methodName, Object... args) 
			throws IllegalAccessException, IllegalArgumentException, 
					InvocationTargetException, InstantiationException, 
					NoSuchMethodException, SecurityException {
		
		Method m = instance.getClass().getDeclaredMethod(methodName, getParameterTypes(args));
		m.setAccessible(true);
		Object result = m.invoke(instance, args);
		// The cast is unchecked, so a wrong target type fails only with a ClassCastException where
		// the caller uses the result.
		return result == null ? null : (TRes) result;
	}

	
	/**
	 * A fresh instance is created on every call through the public no-arg constructor; the method
	 * is looked up by the classes of args.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <TRes, TClass> TRes invokePrivateMethod(Class<TClass> clazz, String methodName, Object... args) 
			throws IllegalAccessException, IllegalArgumentException, 
					InvocationTargetException, InstantiationException, 
					NoSuchMethodException, SecurityException {		
		Method m = clazz.getDeclaredMethod(methodName, getParameterTypes(args));
		m.setAccessible(true);
		Object result = m.invoke(clazz.newInstance(), args);
		return result == null ? null : (TRes) result;
	}
	
	/**
	 * Builds the signature from the exact runtime classes of args. A null argument throws
	 * NullPointerException, and a boxed Integer does not match a declared int or supertype
	 * parameter.
	 */
	private static Class<?>[] getParameterTypes(Object... args) {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		return types;
	}

	//private field getter
	@SuppressWarnings("unchecked")
	public static <TRes, TClass> TRes
	getPrivateField(Class<TClass> clazz, Object obj, String fieldName) 
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, 
					IllegalAccessException{
		
		// The field is looked up on clazz, not on obj's class, so reading a private field of a
		// superclass needs that superclass passed in.
		Field f = clazz.getDeclaredField(fieldName);
		f.setAccessible(true);		
		Object result = f.get(obj);
		return result == null ? null : (TRes) result;
	}
}
