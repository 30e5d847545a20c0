/*
 * Lazily builds a Hibernate SessionFactory from connection settings and opens short-lived sessions
 * to load mapped entities by an identifier property. The settings come either from constructor
 * arguments or from a Configuration object; in the second case each key may carry a prefix, and
 * the instance registers itself to hear about later changes. Each configuration change closes any
 * existing factory and recomputes whether a factory may be built, so the next getSession call
 * rebuilds it with the new values. Subclasses supply the packages and annotated classes to map,
 * and helpers turn comma-separated property names into Criteria orderings.
 */
package cz.solvozo.alfresco.db.dao;

import cz.solvozo.alfresco.db.OrderType;
import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of HibernateDataSource which read configuration from injected configuration and 
 * allows to construct DataSource with constant parameters.
 */
public abstract class AbstractHibernateDataSource implements HibernateDataSource, 
        ConfigurationChangedListener {

    /**
     * With fixed parameters no listener is registered, and the factory is marked buildable without
     * checking whether any value is empty.
     */
    public AbstractHibernateDataSource(String dialect, String driver,
            String url, String userName, String password) {
        this.dialect = dialect;
        this.driver = driver;
        this.url = url;
        this.userName = userName;
        this.password = password;
        canCreateSessionFactory = true;
    }

    public AbstractHibernateDataSource(Configuration configuration, String cfgPrefix) {
        log.debug("creating new instance of datasource (cfgprefix={})", cfgPrefix);
        this.cfgPrefix = cfgPrefix;
        // The listener is registered before the initial properties are read, so later changes
        // reach handleConfigurationChange. processConfiguration then fills the fields and sets
        // canCreateSessionFactory.
        configuration.addListener(this);
        processConfiguration(configuration.getProperties());
    }

    private static final Logger log = LoggerFactory.getLogger(
        AbstractHibernateDataSource.class);

    // configuration parameters
    private String dialect, driver, url, userName, password;
    private boolean showSql;

    // configuration parameters constants
    private static final String CFG_PARAM_DIALECT = "datasource.dialect";
    private static final String CFG_PARAM_DRIVER = "datasource.driver";
    private static final String CFG_PARAM_URL = "datasource.url";
    private static final String CFG_PARAM_USER_NAME = "datasource.userName";
    private static final String CFG_PARAM_PASSWORD = "datasource.password";
    private static final String CFG_PARAM_SHOW_SQL = "datasource.show_sql";

    private String cfgPrefix;
    private SessionFactory sessionFactory;
    /**
     * True after the fixed-parameter constructor, or after processConfiguration finds dialect,
     * driver, url and userName all non-empty; it gates createSessionFactory.
     */
    private boolean canCreateSessionFactory;

    private Properties createHibernateConfiguration() {
        log.debug("creating new hibernate configuration");
        Properties cfg = new Properties();
        cfg.setProperty("hibernate.dialect", dialect);
        cfg.setProperty("hibernate.connection.driver_class", driver);
        cfg.setProperty("hibernate.connection.url", url);
        cfg.setProperty("hibernate.connection.username", userName);
        // Properties is backed by a Hashtable, which throws on a null value, so the optional
        // password is added only when it is set.
        if (password != null) {
            cfg.setProperty("hibernate.connection.password", password);
        }
        // Schema generation is turned off, so the mapped tables must already exist in the
        // database.
        cfg.setProperty("hibernate.hbm2ddl.auto", "none");
        cfg.setProperty("hibernate.show_sql", Boolean.toString(showSql));
        log.debug("hibernate.dialect={}", dialect);
        log.debug("hibernate.connection.driver_class={}", driver);
        log.debug("hibernate.connection.url={}", url);
        log.debug("hibernate.connection.username={}", userName);
        // Only whether a password is set gets logged; its value is masked.
        log.debug("hibernate.connection.password={}", password != null ? "****" : null);
        log.debug("hibernate.show_sql={}", showSql);
        return cfg;
    }

    /**
     * Synchronized so that concurrent callers build the factory only once. If building is not
     * allowed, createSessionFactory leaves the field null and this method returns null.
     */
    private synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            createSessionFactory();
        }
        return sessionFactory;
    }

    /**
     * Each call opens a new session, which the caller must release through closeSession, as
     * LoadObjectAsList does in its finally block.
     */
    protected Session getSession() {
        return getSessionFactory().openSession();
    }

    /**
     * Close failures are logged and swallowed so they never replace the result or exception of the
     * surrounding try block.
     */
    protected void closeSession(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                log.warn("cannot close session", e);
            }
        }
    }

    /**
     * sortOrder must not be null, because switching on a null enum throws. NONE falls through to
     * null, which addOrders skips.
     */
    protected Order createOrder(String orderBy, OrderType sortOrder) {
        switch (sortOrder) {
            case ASC:
                return Order.asc(orderBy);
            case DESC:
                return Order.desc(orderBy);
        }
        return null;
    };

    protected void addOrders(Criteria criteria, String orderBy, OrderType orderType) {
        if (orderBy == null) {
            return;
        }
        // For example, "name, created" with DESC adds desc(name) and then desc(created), in that
        // order; with NONE no order is added.
        String[] orders = orderBy.split(",");
        for (String strOrder : orders) {
            Order order = createOrder(strOrder.trim(), orderType);
            if (order != null) {
                criteria.addOrder(order);
            }
        }
    }

    private void createSessionFactory() {
        // With incomplete settings the factory stays null and only a warning is logged.
        if (!canCreateSessionFactory) {
            log.warn("cannot create session factoryt (canCreateSessionFactory=false)");
            return;
        }

        log.debug("creating session factory");

        AnnotationConfiguration hibCfg = new AnnotationConfiguration();

        // add packages
        for (String packageName : getDaoPackages()) {
            log.debug("adding package '{}'", packageName);
            hibCfg.addPackage(packageName);
        }

        // add classes
        for (Class<?> clazz : getAnnotatedClasses()) {
            log.debug("adding class '{}'", clazz.getName());
            hibCfg.addAnnotatedClass(clazz);
        }

        // configure hibernate
        Properties cfg = createHibernateConfiguration();
        hibCfg.setProperties(cfg);

        // build session factory
        sessionFactory = hibCfg.buildSessionFactory();
        log.debug("session factory successfully created");
    }

    /** 
     * Return list of packages where exists DAO objects. 
     */
    protected abstract List<String> getDaoPackages();

    /**
     * Return list of DAO objects.
     */
    protected abstract List<Class<?>> getAnnotatedClasses();

    @Override
    public <T> List<?> LoadObjectAsList(Class<T> type, Object id, String idName) {
        if (log.isDebugEnabled()) {
            log.debug("getting object by id (id={}, idName={}, type={})", new Object[]{id, idName,
                            type.getName()});
        }
        // init idName
        if (StringUtils.isEmpty(idName)) {
            idName = "id";
        }
        // load from DB
        Session session = null;
        try {
            session = getSession();
            // setMaxResults(1) caps the query at one row, so the list holds zero or one element
            // even when the property is not unique.
            Criteria criteria = session.createCriteria(type).add(Expression.eq(idName, id))
                    .setMaxResults(1);
            List<?> result = criteria.list();
            if (log.isDebugEnabled()) {
                log.debug("got object ({})", result);
            }
            // criteria.list() has already fetched the rows by the time the finally block closes
            // the session.
            return result;
        } finally {
            closeSession(session);
        }
    }

    @Override
    public <T> T LoadObject(Class<T> type, Object id, String idName) {
        List<?> result = LoadObjectAsList(type, id, idName);
        // An empty list gives null. The unchecked cast holds because the criteria was built for
        // type.
        return (result.size() == 1) ? (T) result.get(0) : null;
    }

    /**
     * The new property set replaces every setting and drops the current factory.
     */
    public void handleConfigurationChange(ConfigurationChangedEvent event) {
        processConfiguration(event.getProperties());
    }

    private String getConfigParameterWithPrefix(String paramName) {
        // With the prefix "db1", "datasource.url" becomes "db1.datasource.url"; a null or empty
        // prefix leaves the key unchanged.
        return StringUtils.isEmpty(cfgPrefix) ? paramName : cfgPrefix + "." + paramName;
    }

    private void closeSessionFactory() {
        if (sessionFactory == null) {
            return;
        }
        try {
            sessionFactory.close();
        } catch (Exception e) {
            log.error("cannot close session factory", e);
        } finally {
            // The field is cleared even if close fails, so the next getSessionFactory call builds
            // a fresh factory.
            sessionFactory = null;
        }
    }

    /**
     * Synchronized on the same monitor as getSessionFactory, so a reconfiguration cannot
     * interleave with a lazy build.
     */
    private synchronized void processConfiguration(Properties props) {
        // close session factory
        closeSessionFactory();

        // Cleared first, so null properties leave the source unusable until a later configuration
        // supplies values.
        canCreateSessionFactory = false;
        if (props == null) {
            return;
        }

        // read parameters
        dialect = props.getProperty(getConfigParameterWithPrefix(CFG_PARAM_DIALECT), null);
        driver = props.getProperty(getConfigParameterWithPrefix(CFG_PARAM_DRIVER), null);
        url = props.getProperty(getConfigParameterWithPrefix(CFG_PARAM_URL), null);
        userName = props.getProperty(getConfigParameterWithPrefix(CFG_PARAM_USER_NAME), null);
        // The password is optional: it is left out of the canCreateSessionFactory check below and
        // out of the Hibernate properties when null.
        password = props.getProperty(getConfigParameterWithPrefix(CFG_PARAM_PASSWORD), null);
        try {
            // parseBoolean is true only for a case-insensitive "true" and returns false for null,
            // so a missing key or any other text means false.
            showSql = Boolean.parseBoolean(props.getProperty(getConfigParameterWithPrefix(
                CFG_PARAM_SHOW_SQL)));
        } catch (Exception e) {
            showSql = false;
        }
        log.debug("processed new parameters for hibernate datasource\n\tcfgPrefix={}\n\t"
                        + "dialect={}\n\tdriver={}\n\turl={}\n\tuserName={}\n\tpassword={}",
                    new Object[]{cfgPrefix, dialect, driver, url, userName,
                            password != null ? "****" : null });

        // select if is possible to create datasource
        canCreateSessionFactory = !StringUtils.isEmpty(dialect) && !StringUtils.isEmpty(driver)
                && !StringUtils.isEmpty(url) && !StringUtils.isEmpty(userName);
        log.info("canCreateSessionFactory={}, cfgPrefix={}", canCreateSessionFactory, cfgPrefix);
    }

    public boolean isShowSql() {
        return showSql;
    }

    /**
     * Takes effect only on the next factory built, because createHibernateConfiguration reads it
     * at build time; a later configuration change overwrites it.
     */
    public void setShowSql(boolean showSql) {
        this.showSql = showSql;
    }
}
