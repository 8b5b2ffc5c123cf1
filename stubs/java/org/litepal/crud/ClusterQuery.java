package org.litepal.crud;

import java.util.List;

/**
 * Part of the small LitePal replacement (see DataSupport): a query built by
 * DataSupport.where(conditions), run by find(Class).
 */
public class ClusterQuery {

    private final String[] mConditions;

    ClusterQuery(String[] conditions) {
        mConditions = conditions;
    }

    /** The objects of the class whose rows match the conditions, in the order they were stored. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.find(modelClass, mConditions);
    }
}
