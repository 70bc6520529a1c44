/*
 * Base for transformations that apply only to certain data source kinds. passesNodeCondition
 * requires a bound MA data source whose interface string exactly equals one of the configured
 * codes; otherwise it traces the reason and rejects. Subclasses call it first and add their own
 * checks.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public abstract class ProviderTransformation extends Transformation {
    /**
     * Accepted interface codes, matched with case-sensitive equals; the array passed in is stored
     * as given.
     */
    private final String[] dataSourceTypes;

    public ProviderTransformation(String dsType) {
        dataSourceTypes = new String[] { dsType };
    }

    public ProviderTransformation(String[] dsTypes) {
        dataSourceTypes = dsTypes;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        XQETrace trace = env.getTrace();
        IModelDataSource queryDataSource = env.getMADataSource();
        // A missing MA data source fails before any type comparison.
        if (queryDataSource == null) {
            traceNodeCondition(false, "The data source isn't bound at earlier passes. Not a member query.", trace);
            return false;
        }
        String queryDataSourceType = queryDataSource.getInterface();
        // With an empty array no interface can match, so every node is rejected.
        for (int i = 0; i < dataSourceTypes.length; i++) {
            if (dataSourceTypes[i].equals(queryDataSourceType)) {
                return true;
            }
        }
    
        traceNodeCondition(false, dataSourceMessage(), trace);
        return false;
    }
    
    /**
     * The first code appears as given, while later codes go through
     * DataSourceTypeEnum.getProviderName, giving "The provider type is not X or Y or Z."; an empty
     * array gives "The provider type is not set".
     */
    private String dataSourceMessage() {
        StringBuilder sb = new StringBuilder("The provider type is not ");
        if (dataSourceTypes.length == 0) {
            sb.append("set");
            return sb.toString();
        }
        sb.append(dataSourceTypes[0]);
        for (int i = 1; i < dataSourceTypes.length; i++) {
            sb.append(" or ");
            sb.append(DataSourceTypeEnum.getProviderName(dataSourceTypes[i]));
        }
        sb.append(".");
        return sb.toString();
        
    }

}
