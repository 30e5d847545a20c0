// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.jscript;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.StoreRef;
import org.mozilla.javascript.Scriptable;

/** The "search" root object of server-side scripts. */
public class Search {
    protected ServiceRegistry services;
    protected StoreRef storeRef = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
    private final ThreadLocal<Scriptable> scope = new ThreadLocal<Scriptable>();

    public void setServiceRegistry(ServiceRegistry services) {
        this.services = services;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeRef = new StoreRef(storeUrl);
    }

    public void setScope(Scriptable scope) {
        this.scope.set(scope);
    }

    public Scriptable getScope() {
        return scope.get();
    }
}
