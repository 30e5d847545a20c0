/*
 * Checks that Commons.invokePrivateMethod finds a private method by its name and the arguments
 * given, and calls it on an object, on an object given only by its class, and with no arguments.
 */
package cz.solvozo.alfresco.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonsTest {

	public static class Target {
		private String greet(String name) {
			return "hello " + name;
		}

		private String name() {
			return "target";
		}
	}

	@Test
	public void findsPrivateMethodsByTheirArguments() throws Exception {
		assertEquals("hello ann", Commons.<String>invokePrivateMethod(new Target(), "greet", "ann"));
		assertEquals("hello bob", Commons.<String, Target>invokePrivateMethod(Target.class, "greet", new Object[] { "bob" }));
		assertEquals("target", Commons.<String>invokePrivateMethod(new Target(), "name", new Object[0]));
	}
}
