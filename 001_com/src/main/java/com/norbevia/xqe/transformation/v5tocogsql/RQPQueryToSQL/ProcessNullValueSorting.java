/*
 * Fills in an explicit nulls-first or nulls-last order on sort keys under a SQLSort node whose
 * null order is still UNSPECIFIED, taking it from the nullValueSorting metadata property of a
 * model data source. passesNodeCondition gates the rule: it needs an enclosing query set with a
 * data-source set, and when that set holds exactly one data source, the data source must be
 * relational and a model data source with the same CM data source name must not lack the property
 * or hold unspecified. apply then finds the model data source in one of two ways. With a single
 * data source it matches names against the metadata connection's model data sources, expanding
 * macro names first. With more than one, it reads the model data source stored in the dataSource
 * property of each sort key's SQLColumn child. A key whose null order is already set is never
 * changed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessNullValueSorting extends RQPTransformation
{
    /**
     * Key of the model data source metadata property read by both methods; its value is compared
     * through toString against the constants below.
     */
    private static final String NULLVALUESORTING = "nullValueSorting";
    /**
     * With one data source, this value makes passesNodeCondition reject the node; apply has no
     * branch for it, so keys would stay UNSPECIFIED.
     */
    private static final String UNSPECIFIED = "unspecified";
    /**
     * Direction-relative values: the named null position applies to ascending keys and the
     * opposite one to descending keys, e.g. ascendingNullsFirst gives an ascending key NULLS_FIRST
     * and a descending key NULLS_LAST.
     */
    private static final String ASCENDINGNULLSFIRST = "ascendingNullsFirst";
    private static final String ASCENDINGNULLSLAST = "ascendingNullsLast";

    /**
     * Direction-independent values: a still-unspecified key gets this null position whatever its
     * sort direction.
     */
    private static final String NULLSFIRST = "nullsFirst";
    private static final String NULLSLAST = "nullsLast";
    /**
     * Property key that apply sets to true on the SQLSort node it handles.
     */
    private static final String PROP_BOOLEAN_IS_PROCESSED = "isProcessed";

    /**
     * Registers the rule for pass 65 on SQLSort nodes.
     */
    public ProcessNullValueSorting()
    {
        mName = "Process null value sorting";

        mPassNumbers = new int[]
                        {
                            65
                        };

        mTypes = new int[]
                        {
                            SQLNodeTypeEnum.SQLSORT
                        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // mark the node as processed
        node.setPropertyValue(PROP_BOOLEAN_IS_PROCESSED, true);

        // All sort keys below this sort node are collected up front, so both branches below work
        // from the same array.
        IXQEQueryNode[] sortKeyNodes = node.getDescendantsOfType(SQLNodeTypeEnum.SQLSORTKEY, true);
        MetadataConnection mdConnection = environment.getMetadataConnection();
        List<IModelDataSource> modelDSs = mdConnection.getModelDataSources();

        // Assumes an enclosing query set; passesNodeCondition returns false when there is none, so
        // apply is not reached in that case.
        IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        Set<IDataSource> dataSources = ((V5QuerySet) querySet).getDataSources();
        Iterator<IDataSource> dataSourcesIter = dataSources.iterator();
        Iterator<IModelDataSource> modelDataSourcesIter = modelDSs.iterator();

        // When there is only one dataSource, take the nullValueSorting property from the matching
        // model data source
        if(dataSources.size() == 1){
            IModelDataSource modelDS = null;
            while (dataSourcesIter.hasNext())
            {
                IDataSource dataSource = dataSourcesIter.next();
                // A non-relational single data source leaves every key unchanged;
                // passesNodeCondition already rejects this case.
                if (dataSource.isRelational()){
                    String datasourceCMName = dataSource.getCMDataSourceName();
                    while (modelDataSourcesIter.hasNext())
                    {
                        modelDS = modelDataSourcesIter.next();
                        String modelDataSourceCMName = modelDS.getCMDataSourceName();
                        // Model data source names may be macros; they are expanded with the
                        // planning environment before the comparison so that an expanded name can
                        // match the data source's name.
                        if(MacroExpander.isMacro(modelDataSourceCMName)){
                             MacroExpander me = new MacroExpander();
                             modelDataSourceCMName =me.expand(null, environment, modelDataSourceCMName);
                        }
                        if(datasourceCMName.equals(modelDataSourceCMName))
                        {
                            Map<String, Object> properties = modelDS.getMetadataProperties();
                            // A matching model data source without the property is skipped, and
                            // the scan goes on with the next model data source.
                            if (properties == null || properties.get(NULLVALUESORTING) == null)
                                continue;
                            for (IXQEQueryNode sortKeyNode : sortKeyNodes)
                            {
                                SQLSortKey sortKey = (SQLSortKey) sortKeyNode;
                                    // Only keys with no null order yet are filled. For example,
                                    // with ascendingNullsLast a descending key is set to
                                    // NULLS_FIRST by the branch below, and the two later checks
                                    // then see a set order and do nothing.
                                    if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
                                {
                                        if(properties.get(NULLVALUESORTING).toString().equals(ASCENDINGNULLSFIRST)){
                                           if(sortKey.isAscending()){
                                               sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                                           }else{
                                               sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                                           }
                                        }
                                    if (properties.get(NULLVALUESORTING).toString().equals(ASCENDINGNULLSLAST)){
                                        if(sortKey.isAscending()){
                                            sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                                        }else{
                                            sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                                        }
                                    }
                                        // The direction-independent values are tested only while
                                        // the key is still UNSPECIFIED; because the four values
                                        // differ, at most one branch changes a key.
                                        if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED && properties.get(NULLVALUESORTING).toString().equals(NULLSFIRST)){
                                            sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                                        }
                                        if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED && properties.get(NULLVALUESORTING).toString().equals(NULLSLAST)){
                                            sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                                        }
                                }}
                        }
                    }
                }
            }
        }

        //When there is more than one dataSource, use the data source of the SQLColumn under each sort key.
        if(dataSources.size()>1){
        // With several data sources no name matching is done: each key is resolved on its own from
        // the model data source recorded on its column, so keys from different sources can get
        // different null orders.
        for (IXQEQueryNode sortKeyNode : sortKeyNodes)
        {
          SQLSortKey sortKey = (SQLSortKey) sortKeyNode;
          if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
        {
              // Only the first SQLColumn child is looked at; a key with no such child, or whose
              // column has no dataSource property, stays UNSPECIFIED.
              SQLColumn sqlColumn = (SQLColumn)sortKey.getFirstChildByType(SQLNodeTypeEnum.SQLCOLUMN);
              if(sqlColumn!= null){
                  IModelDataSource modelDS = (IModelDataSource) sqlColumn.getPropertyValue("dataSource");
                  if(modelDS != null){
                      Map<String, Object> properties = modelDS.getMetadataProperties();
                      if(properties.get(NULLVALUESORTING)!= null){
                          // Same mapping as in the single-data-source branch, e.g. nullsLast sets
                          // NULLS_LAST on an ascending and a descending key alike.
                          if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
        {
                              if(properties.get(NULLVALUESORTING).toString().equals(ASCENDINGNULLSFIRST)){
                              if(sortKey.isAscending()){
                                  sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                              }else{
                                  sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                              }

                          }
                      if(properties.get(NULLVALUESORTING).toString().equals(ASCENDINGNULLSLAST)) {
                          if(sortKey.isAscending()){
                              sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                          } else {
                              sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                          }
                      }
                      if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED && properties.get(NULLVALUESORTING).toString().equals(NULLSFIRST)){
                          sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
                      }
                      if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED && properties.get(NULLVALUESORTING).toString().equals(NULLSLAST)){
                          sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
                      }
                          }
        }
        }
        }
        }
        }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // dataSources of the enclosing query set
        IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Without an enclosing query set or a data-source set there is nothing to read the
        // property from, so the node is rejected.
        if (querySet == null)
            return false;
        Set<IDataSource> dataSources = ((V5QuerySet) querySet).getDataSources();
        if (dataSources == null)
            return false;

        MetadataConnection mdConnection = environment.getMetadataConnection();
        List<IModelDataSource> modelDSs = mdConnection.getModelDataSources();

        Iterator<IDataSource> dataSourcesIter = dataSources.iterator();
        Iterator<IModelDataSource> modelDataSourcesIter = modelDSs.iterator();

        // When there is only one dataSource, the matching model data source must specify nullValueSorting
        if(dataSources.size() == 1){
        while (dataSourcesIter.hasNext())
            {
                IDataSource dataSource = dataSourcesIter.next();
                // if the dataSource is not a relational data source, then it is not necessary to set null sorting
                if (!dataSource.isRelational())
                    return false;
                    String datasourceCMName = dataSource.getCMDataSourceName();
                while (modelDataSourcesIter.hasNext())
                {
                    IModelDataSource modelDS = modelDataSourcesIter.next();
                    String modelDataSourceCMName = modelDS.getCMDataSourceName();
                    // Here names are compared as stored; apply expands macro names before its
                    // comparison.
                    if(datasourceCMName.equals(modelDataSourceCMName))
                    {
                        Map<String, Object> properties = modelDS.getMetadataProperties();
                        // Rejected because apply would set no order from a missing or unspecified
                        // value.
                        if (properties == null || properties.get(NULLVALUESORTING) == null
                         || properties.get(NULLVALUESORTING).toString().equals(UNSPECIFIED)) {
                            return false;
                        }
            }
        }
            }
            // Reached when no model data source matches the name, or when the match holds a usable
            // value; in both cases the rule runs.
            return true;
              }
        // With zero or several data sources the node always passes, and apply's per-key checks
        // decide what changes.
        return true;
     }
}
