// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock.mem;

/** Switch for the lockable aspect's protection on the current thread. */
public class LockableAspectInterceptor {
    private final ThreadLocal<Boolean> disabled = new ThreadLocal<Boolean>();

    public void disableForThread() {
        disabled.set(Boolean.TRUE);
    }

    public void enableForThread() {
        disabled.remove();
    }

    public boolean isEnabled() {
        return disabled.get() == null;
    }
}
