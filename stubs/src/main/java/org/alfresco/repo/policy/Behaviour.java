// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

public interface Behaviour {
    enum NotificationFrequency {
        EVERY_EVENT, FIRST_EVENT, TRANSACTION_COMMIT
    }

    void enable();

    void disable();

    boolean isEnabled();
}
