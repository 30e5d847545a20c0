package cz.solvozo.alfresco.jscript;

import cz.solvozo.alfresco.utils.Commons;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.search.impl.lucene.PagingLuceneResultSet;
import org.alfresco.repo.security.permissions.impl.acegi.FilteringResultSet;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a count query to the standard script search object; the count is the total before
 * permission filtering.
 */
public class Search extends org.alfresco.repo.jscript.Search {

	private static Logger logger = LoggerFactory.getLogger(Search.class);

	/**
	 * Execute a lucene query and return the number of nodes found.
	 *
	 * @param search
	 *          lucene search string
	 *
	 * @return count of nodes found
	 */
	public Scriptable luceneQueryCount(String search) {
		// A null store makes queryCount fall back to the inherited default storeRef.
		return luceneQueryCount(null, search);
	}

	/**
	 * Execute a lucene query and return the number of nodes found.
	 *
	 * @param store
	 *          store to use e.g. workspace/SpacesStore
	 * @param search
	 *          lucene search string
	 *
	 * @return count of nodes found
	 */
	public Scriptable luceneQueryCount(String store, String search) {
		if (logger.isDebugEnabled()) {
			logger.debug("luceneQueryCount(store={}, search={})", store, search);
		}
		// Null or empty search skips the query. The result is then a zero-length array, not an
		// array holding 0.
		if (search != null && search.length() != 0) {
			long count = queryCount(store, search, "lucene");
			logger.debug("luceneQueryCount(store={}, search={}) : {}", new Object[]{store, search, count});
			// A non-empty search always yields a one-element array holding the count.
			return Context.getCurrentContext().newArray(getScope(), new Object[]{count});
		} else {
			logger.debug("luceneQueryCount(store={}, search={}) : 0", store, search);
			return Context.getCurrentContext().newArray(getScope(), 0);
		}
	}

	/**
	 * Query the index and return the number of total hits (i.e. unprefetched unfiltered nodecount) found.
	 */
	protected long queryCount(String store, String search, String language) {
		SearchParameters sp = new SearchParameters();
		sp.addStore(store != null ? new StoreRef(store) : storeRef);
		sp.setLanguage(language != null ? language : "lucene");
		sp.setQuery(search);
		// Passes true, so failures from the script path throw instead of silently returning 0.
		return queryCount(sp, true);
	}

	/**
	 * Safe query the index for the number of total hits (i.e. unprefetched unfiltered nodecount)
	 *
	 * @param sp               search parameters
	 * @param exceptionOnError if true then throw exception on error, else log the error at debug level
	 * @return the number of total hits (i.e. unprefetched unfiltered nodecount)
	 */
	protected long queryCount(SearchParameters sp, boolean exceptionOnError) {
		ResultSet results = null;
		Object o = null;
		try {
			results = services.getSearchService().query(sp);
			// A paging result set wraps the set that holds the counts, so it is unwrapped first.
			if (results.getClass().isAssignableFrom(PagingLuceneResultSet.class)) {
				o = ((PagingLuceneResultSet) results).getWrapped();
			} else if (results instanceof FilteringResultSet) {
				o = results;
			} else {
				// unknown result set type
				logger.error("cannot get count of items - no filteringResultSet");
			}

			if (o != null && o.getClass().isAssignableFrom(FilteringResultSet.class)) {
				// getUnFilteredResultSet is not public, so it is called by name. Its
				// getNumberFound is the hit count before per-node permission checks.
				ResultSet rs = Commons.invokePrivateMethod(o, "getUnFilteredResultSet");
				if (rs != null) {
					return rs.getNumberFound();
				} else {
					logger.error("cannot get count of items - method 'getUnFilteredResultSet' has returned null");
				}
			} else {
				logger.error("cannot get count of items - filteringResultSet is instance of {}", o == null ? "null" : o.getClass());
			}
		} catch (Throwable err) {
			// The catch takes Throwable, so errors from the reflective call are covered as well.
			if (exceptionOnError) {
				throw new AlfrescoRuntimeException("Failed to execute search: " + sp.getQuery(), err);
			} else if (logger.isDebugEnabled()) {
				logger.debug("Failed to execute search: " + sp.getQuery(), err);
			}
		} finally {
			// Closes the result set on every path, including the early return of the count.
			if (results != null) {
				results.close();
			}
		}

		// Reached when the count could not be read or an error was swallowed; callers cannot tell
		// this from a real zero.
		return 0;
	}

}
