package cz.solvozo.alfresco.db.dao;

import java.util.List;

public interface HibernateDataSource {

    /**
     * Loads object from database as list.
     * @param type      - class of DAO object
     * @param id        - id of loaded object
     * @param idName    - name of the id attribute
     */
    public <T> List<?> LoadObjectAsList(Class<T> type, Object id, String idName);

    public <T> T LoadObject(Class<T> type, Object id, String idName);
}
