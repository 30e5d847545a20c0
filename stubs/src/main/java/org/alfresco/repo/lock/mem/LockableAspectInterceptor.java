// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock.mem;

/** The stand-in's lock check honours the lock service's ignore set only, so there is nothing to switch. */
public class LockableAspectInterceptor {

    public void disableForThread() {
    }

    public void enableForThread() {
    }
}
