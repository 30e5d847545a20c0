package cz.solvozo.alfresco.example;

import cz.solvozo.alfresco.db.controllers.AbstractDaoController;
import cz.solvozo.alfresco.db.dao.DaoException;
import cz.solvozo.alfresco.db.dao.HibernateDataSource;

import java.util.HashMap;
import java.util.Map;

import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Answers "item" (the item whose id is the query) and "items" (the first item whose dataset column,
 * id unless given, equals the query, as a list: the data source loads one object as a list).
 */
public class ExampleDaoController extends AbstractDaoController {

    private HibernateDataSource dataSource;

    public void setDataSource(HibernateDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Map<String, Object> processRequest(WebScriptRequest request) throws DaoException {
        Map<String, Object> result = new HashMap<String, Object>();
        String action = getAction(request);
        String query = getQuery(request);
        if (ACTION_ITEM.equals(action)) {
            result.put(ACTION_ITEM, dataSource.LoadObject(Item.class, Long.valueOf(query), "id"));
        } else if (ACTION_ITEMS.equals(action)) {
            String dataSet = getDataSet(request);
            Object value = dataSet == null || "id".equals(dataSet) ? Long.valueOf(query) : query;
            result.put(ACTION_ITEMS, dataSource.LoadObjectAsList(Item.class, value, dataSet));
        } else {
            throw new DaoException("unsupported action " + action, null);
        }
        return result;
    }
}
