/*
 * Contract for controllers that turn a web script request into a map of result data, reporting
 * failures as DaoException.
 */
package cz.solvozo.alfresco.db.controllers;

import cz.solvozo.alfresco.db.dao.DaoException;

import java.util.Map;

import org.springframework.extensions.webscripts.WebScriptRequest;

public interface DaoController {

    public Map<String, Object> processRequest(WebScriptRequest request) throws DaoException;
}
