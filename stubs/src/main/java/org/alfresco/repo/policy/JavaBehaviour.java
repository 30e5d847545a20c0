// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.alfresco.error.AlfrescoRuntimeException;

/** Calls the named public method of an object; the stand-in fires at once, whatever the frequency. */
public class JavaBehaviour implements Behaviour {
    private final Object instance;
    private final String method;
    private volatile boolean enabled = true;

    public JavaBehaviour(Object instance, String method, NotificationFrequency frequency) {
        this.instance = instance;
        this.method = method;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Disabling here turns the behaviour off for every thread, and one enable undoes any number of
     * disables, whereas Alfresco's behaviours count disables per thread.
     */
    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void invoke(Object... args) {
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.invoke(instance, args);
                    return;
                } catch (InvocationTargetException e) {
                    throw new AlfrescoRuntimeException("behaviour " + this + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AlfrescoRuntimeException("behaviour " + this + " failed", e);
                }
            }
        }
        throw new AlfrescoRuntimeException("no method " + this);
    }

    @Override
    public String toString() {
        return instance.getClass().getName() + "." + method;
    }
}
