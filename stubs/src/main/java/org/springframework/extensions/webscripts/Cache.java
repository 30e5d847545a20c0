// Plain stand-in for the web script framework, written from this module's calls.
package org.springframework.extensions.webscripts;

public class Cache {
    private boolean neverCache;

    public void setNeverCache(boolean neverCache) {
        this.neverCache = neverCache;
    }
}
