package cz.solvozo.alfresco.services.webscript;

import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Web script processor for manipulation of properties of person with specified user name
 * 
 */
public class PersonsWebScript extends DeclarativeWebScript {
	private static final Logger log = LoggerFactory.getLogger(PersonsWebScript.class);

	private static final String PARAMETER_ACTION = "action";
	private static final String PARAMETER_USER_NAME = "userName";
	private static final String PARAMETER_PROP_NAME = "propName";
	private static final String PARAMETER_VALUE = "value";
	private static final String PARAMETER_TYPE = "type";

	private static final String ACTION_GET_USER_PROPS = "getUserProperties";
	private static final String ACTION_SET_USER_PROP = "setUserProperty";
	private static final String ACTION_REMOVE_USER_PROP = "removeUserProperty";
	
	private static final String VALUE_TYPE_STRING = "string";
	private static final String VALUE_TYPE_INT = "int";
	private static final String VALUE_TYPE_LONG = "long";
	private static final String VALUE_TYPE_BOOL = "bool";
	
	private final NodeService nodeService;
	private final PersonService personService;
	private final NamespaceService namespaceService;
	
	private AlfrescoUtils alfrescoUtils; 

	/**
	 * Constructor
	 * 
	 * @param serviceRegistry ServiceRegistry instance
	 */
	public PersonsWebScript(final ServiceRegistry serviceRegistry) {
		super();
		assert serviceRegistry != null : "serviceRegistry must not be null.";

		this.nodeService = serviceRegistry.getNodeService();
		this.personService = serviceRegistry.getPersonService();
		this.namespaceService = serviceRegistry.getNamespaceService();
		
		log.debug("PersonsWebScript initialized");
	}

	/**
	 * Alfresco support setter (managed by spring)
	 * 
	 * @param alfrescoUtils AlfrescoUtils instance
	 */
	public void setAlfrescoUtils(final AlfrescoUtils alfrescoUtils) {
		this.alfrescoUtils = alfrescoUtils;
	}
	
	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {
		final String userName = request.getParameter(PARAMETER_USER_NAME);
		final String action = request.getParameter(PARAMETER_ACTION);
		final String propName = request.getParameter(PARAMETER_PROP_NAME);
		final String value = request.getParameter(PARAMETER_VALUE);
		final String type = request.getParameter(PARAMETER_TYPE);
		
		log.debug("performing Persons web script (action={}, userName={}))", action, userName);

		return this.process(action, userName, propName, value, type);
	}

	/**
	 * Process web script execution request 
	 * 
	 * @param action requested action
	 * @param userName user name of requested person
	 * @param propName property name
	 * @param value property value
	 * @param type type of property value
	 * @return map with details
	 */
	private Map<String, Object> process(final String action, final String userName, final String propName, final String value, final String type) {
		final Map<String, Object> result = new HashMap<String, Object>();
		
		Map<String, Object> map = null;
		boolean success = false;
		
		if (ACTION_GET_USER_PROPS.equals(action)) {
			map = this.processUserProperties(userName);
			success = true;
		} else if (ACTION_SET_USER_PROP.equals(action)) {
			success = this.setUserProperty(userName, propName, value, type);
			map = this.processUserProperties(userName);
		} else if (ACTION_REMOVE_USER_PROP.equals(action)) {
			success = this.removeUserProperty(userName, propName);
			map = this.processUserProperties(userName);
		} else {
			log.warn("not supported action (action={})", action);
		}
		
		result.put("action", action);
		result.put("success", success);
		result.put("result", map);
		
		return result;
	}

	/**
	 * Handles GET user properties 
	 * 
	 * @param userName user name
	 * @return map of user properties
	 */
	private Map<String, Object> processUserProperties(final String userName) {
		log.debug("processing get user properties request (userName={})", userName);

		final Map<String, Object> result = new HashMap<String, Object>();
		
		final NodeRef personNodeRef = this.getPersonNodeRef(userName);
		
		if (personNodeRef == null) {
			return result;
		}

		Map<QName, Serializable> props = this.nodeService.getProperties(personNodeRef);
		QName qName;
		for (Map.Entry<QName, Serializable> entry : props.entrySet()) {
			qName = entry.getKey().getPrefixedQName(this.namespaceService);
			result.put(qName.getPrefixString(), entry.getValue());
		}		
		log.debug("got {} user properties (userName={})", props.size(), userName);
		
		return result;
	}

	/**
	 * Handles SET user property
	 *  
	 * @param userName user name
	 * @param propName property name
	 * @param value property value
	 * @param type property value type
	 * @return true when property has been set
	 */
	private boolean setUserProperty(final String userName, final String propName, final String value, final String type) {
		log.debug("setting property for user (userName={}, propName={}, value={}, type={})", userName, propName, value, type);

		final NodeRef personNodeRef = this.getPersonNodeRef(userName);
		
		if (personNodeRef == null) {
			return false;
		}
		
		try {
			// it will throw exception of invalid prefix
			final QName qName = QName.createQName(propName, this.namespaceService);

			// convert and store it
			final Serializable serializable = this.valueToSerializable(value, type);
			
			this.nodeService.setProperty(personNodeRef, qName, serializable);

			log.debug("property for user has been set (userName={}, propName={}, value={}, type={})", userName, propName, value, type);
			return true;
		} catch (Exception e) {
			log.warn("cannot set property for user (userName={}, propName={}, value={}, type={})", userName, propName, value, type, e);
			return false;
		}
	}

	/**
	 * Handles REMOVE user property
	 * 
	 * @param userName user name
	 * @param propName property name
	 * @return true when property has been removed
	 */
	private boolean removeUserProperty(final String userName, final String propName) {
		log.debug("removing property for user (userName={}, propName={})", userName, propName);

		final NodeRef personNodeRef = this.getPersonNodeRef(userName);
		
		if (personNodeRef == null) {
			return false;
		}
		
		try {
			final QName qName = QName.createQName(propName, this.namespaceService);

			this.nodeService.removeProperty(personNodeRef, qName);

			log.debug("property for user has been removed (userName={}, propName={})", userName, propName);
			return true;
		} catch (Exception e) {
			log.warn("cannot remove property for user (userName={}, propName={})", userName, propName, e);
			return false;
		}
	}

	/**
	 * Conversion of string to given type
	 * @param value value
	 * @param type type
	 * @return Serializable instance
	 * @throws Exception unsupported or conversion failed
	 */
	private Serializable valueToSerializable(final String value, final String type) throws Exception {
		if (VALUE_TYPE_BOOL.equals(type)) {
			return Boolean.parseBoolean(value);
		} else if (VALUE_TYPE_INT.equals(type)) {
			return Integer.parseInt(value);
		} else if (VALUE_TYPE_LONG.equals(type)) {
			return Long.parseLong(value);
		} else if (VALUE_TYPE_STRING.equals(type) || StringUtils.isEmpty(type)) {
			return value;
		}
		
		throw new Exception(String.format("unsuported type '%1$s'", type));
	}
	
	/**
	 * Get node reference to person with given user name
	 * 
	 * @param userName user name
	 * @return NodeRef instance or null
	 */
	private NodeRef getPersonNodeRef(final String userName) {
		final NodeRef personNodeRef = this.personService.getPersonOrNull(userName);
		log.debug( (personNodeRef == null) ? "no person found (userName={})" : "person found (userName={})", userName);
		
		return personNodeRef;
	}
}
