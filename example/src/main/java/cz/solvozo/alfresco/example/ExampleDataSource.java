/*
 * Gives AbstractHibernateDataSource the name "example" together with the configuration, no DAO
 * packages to scan, and Item as the only annotated class, so the ITEM entity is the one this
 * source maps.
 */
package cz.solvozo.alfresco.example;

import cz.solvozo.alfresco.db.dao.AbstractHibernateDataSource;
import cz.solvozo.alfresco.utils.configurator.Configuration;

import java.util.Collections;
import java.util.List;

/**
 * The example's database, set by the keys example.datasource.* of the settings file.
 */
public class ExampleDataSource extends AbstractHibernateDataSource {

    public ExampleDataSource(Configuration configuration) {
        super(configuration, "example");
    }

    @Override
    protected List<String> getDaoPackages() {
        return Collections.emptyList();
    }

    @Override
    protected List<Class<?>> getAnnotatedClasses() {
        return Collections.<Class<?>>singletonList(Item.class);
    }
}
