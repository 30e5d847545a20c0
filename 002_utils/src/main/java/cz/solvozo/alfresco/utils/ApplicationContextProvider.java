package cz.solvozo.alfresco.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the Spring context it was given to code that is not a bean itself.
 */
public class ApplicationContextProvider implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * Returns null when there is no context or no bean of that id.
	 */
	public static Object getBean(String id) {
		if (context == null || id == null || !context.containsBean(id)) {
			return null;
		}
		return context.getBean(id);
	}
}
