// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;

public class SearchParameters {
    private final List<StoreRef> stores = new ArrayList<StoreRef>();
    /**
     * Unlike Alfresco's, this stub has no getLanguage or getLimitBy, so both values go unread.
     */
    private String language;
    private String query;
    private LimitBy limitBy;

    public void addStore(StoreRef store) {
        stores.add(store);
    }

    public List<StoreRef> getStores() {
        return stores;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setLimitBy(LimitBy limitBy) {
        this.limitBy = limitBy;
    }
}
