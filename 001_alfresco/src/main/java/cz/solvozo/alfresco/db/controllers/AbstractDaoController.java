/*
 * Base for controllers that read their inputs from named web script request parameters: which
 * controller to use, a query, an action, a dataset, a maximum item count and a node reference.
 * Subclasses implement processRequest from DaoController and call these helpers to read the
 * request. The query and node reference are URL-decoded as UTF-8 and come back null when the
 * parameter is absent or empty.
 */
package cz.solvozo.alfresco.db.controllers;

import cz.solvozo.alfresco.db.dao.DaoException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.extensions.webscripts.WebScriptRequest;

public abstract class AbstractDaoController implements DaoController {

    // parameters
    public static final String PARAM_CONTROLLER = "controller";
    public static final String PARAM_QUERY = "query";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_DATASET = "dataset";
    public static final String PARAM_MAX_ITEMS = "maxitems";
    public static final String PARAM_NODE_REF = "noderef";

    // actions
    protected static final String ACTION_ITEMS = "items";
    protected static final String ACTION_ITEM = "item";

    protected String getControllerName(WebScriptRequest request) {
        return request.getParameter(PARAM_CONTROLLER);
    }

    protected String getQuery(WebScriptRequest request) throws DaoException {
        try {
            String value = request.getParameter(PARAM_QUERY);
            // The negated isNotEmpty turns a missing or empty parameter into null instead of an
            // empty string, so decoding runs only on real text.
            if (!StringUtils.isNotEmpty(value)) {
                return null;
            }
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new DaoException("cannot get query", uee);
        }
    }

    protected String getAction(WebScriptRequest request) {
        return request.getParameter(PARAM_ACTION);
    }

    protected String getDataSet(WebScriptRequest request) {
        return request.getParameter(PARAM_DATASET);
    }

    protected int getMaxItem(WebScriptRequest request) {
        // A missing or non-numeric value, such as maxitems=abc, falls back to -1 instead of
        // throwing.
        return NumberUtils.toInt(request.getParameter(PARAM_MAX_ITEMS), -1);
    }

    protected String getNodeRef(WebScriptRequest request) throws DaoException {
        try {
            String value = request.getParameter(PARAM_NODE_REF);
            // Same rule as getQuery: an absent or empty parameter yields null, and only text that
            // is present is URL-decoded.
            if (!StringUtils.isNotEmpty(value)) {
                return null;
            }
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new DaoException("cannot get nodeRef", uee);
        }
    }
}
