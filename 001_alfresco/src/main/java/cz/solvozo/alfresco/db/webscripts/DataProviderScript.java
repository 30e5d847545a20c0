/*
 * Web script entry point that picks a controller bean by the controller request parameter, runs
 * it, and puts its output, serialized to a JSON string by Jackson, into the model under "result".
 * Controllers are looked up in the application context on first use and cached by name. Any
 * failure is logged and turned into an internal server error status with redirect, and no model is
 * returned.
 */
package cz.solvozo.alfresco.db.webscripts;

import cz.solvozo.alfresco.db.controllers.AbstractDaoController;
import cz.solvozo.alfresco.db.controllers.DaoController;
import cz.solvozo.alfresco.utils.ApplicationContextProvider;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class DataProviderScript extends DeclarativeWebScript {

    private static final Logger log = LoggerFactory
            .getLogger(DataProviderScript.class);

    /**
     * Controllers cached by bean id. The cache is only touched inside the synchronized
     * getDaoController, because HashMap is not thread-safe.
     */
    private Map<String, DaoController> daoControllers;
    private ObjectMapper mapper;

    public DataProviderScript() {
        log.debug("cteating new instance");
        mapper = new ObjectMapper();
        daoControllers = new HashMap<String, DaoController>();
    }

    /**
     * If getBean returns null, this throws and executeImpl reports a 500. A bean of another type
     * fails the cast with a ClassCastException, which is handled the same way.
     */
    private synchronized DaoController getDaoController(String id) throws Exception {
        DaoController controller = daoControllers.get(id);
        if (controller == null) {
            Object bean = ApplicationContextProvider.getBean(id);
            if (bean == null) {
                throw new Exception(String.format(
                        "no DAO Controller '%1$s' defined in application context", id));
            }
            controller = (DaoController) bean;
            daoControllers.put(id, controller);
        }
        return controller;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache) {
        // Response caching is disabled for every call, including failed ones.
        cache.setNeverCache(true);

        // parameters
        String controllerName = null;

        // init result
        Map<String, Object> result = new HashMap<String, Object>();

        // process request
        try {
            // get controller
            controllerName = request.getParameter(AbstractDaoController.PARAM_CONTROLLER);

            log.debug("processing request (controller={}, url={})", controllerName,
                    request.getURL());

            // getController
            DaoController controller = getDaoController(controllerName);

            // execute controller
            Object data = controller.processRequest(request);

            // json
            result.put("result", mapper.writeValueAsString(data));

        } catch (Exception e) {
            String msg = String.format("cannot process request (controller=%1$s, url=%2$s)",
                controllerName, request.getURL());
            log.error(msg, e);
            status.setCode(Status.STATUS_INTERNAL_SERVER_ERROR);
            status.setMessage(msg);
            // The redirect flag makes the web script runtime render the status response instead of
            // this script's template.
            status.setRedirect(true);
            // A null model is returned only together with the error status set above.
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("script has been finished with following result: {}", result);
        }

        // return
        return result;
    }
}
