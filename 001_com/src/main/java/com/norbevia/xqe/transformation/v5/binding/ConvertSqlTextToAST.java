/*
 * Turns the SQL text property of a SQL query node into a child node, which is either an unparsed
 * native SQL node or a parsed SQL tree. apply removes the text property first, and
 * passesNodeCondition requires that property, so each node is converted once. Parsed SQL is
 * rejected if its projection list repeats a column name. Its relations and calls then have data
 * source references and macros expanded, and relational data sources are registered with the
 * planning environment. When the node has no parent source, the model's data sources are added to
 * the execution environment, and a default data source name may be set.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CreateUniqueValidSqlIdentifierForSqlRangeVar;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts sqlText for a sqlQuery from string to a sql AST.
 */
public class ConvertSqlTextToAST extends Transformation
{
    /**
     * Property that holds the raw SQL string, present only until this transformation runs.
     */
    private static final String PROP_SQL_TEXT          = "sqlText";
    private static final String PROP_SQL_TYPE          = "type";
    private static final String PROP_SQL_TYPE_PASSTHROUGH =  "passThrough";
    private static final String PROP_SQL_TYPE_NATIVE   = "native";
    private static final String PROP_NAME ="name";
	
	public ConvertSqlTextToAST()
	{
		super ();
		mName = "Convert SQL Text to AST";
		mPassNumbers  = new int[] { 9 };
		mTypes = new int[] { V5NodeTypeEnum.SQLQUERY };
	}
	/**
	 * Parses the SQL text of the query node and adds the resulting SQL AST
	 * as a child of the node. SQL text without a type, or of type pass-through
	 * or native, is not parsed and is added as a SQLNativeSql node instead.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		Object prop = node.getPropertyValue(PROP_SQL_TEXT);
		if (prop instanceof String)
		{
			// The text is removed before it is processed so that passesNodeCondition fails on
			// later passes and the node is not converted twice.
			node.removeProperty(PROP_SQL_TEXT);
			String exp = (String)prop;
			
			//check if there are any macros to be expanded
            if ( exp.contains("#") ) {
                MacroExpander expander = new MacroExpander();
                exp = expander.expandSQL( node, environment, exp );
            }
			
			String datasource = (String)node.getPropertyValue("dataSource");
			V5Source source = (V5Source)node.getParent();
			
			// A query with no parent source gets every model data source registered in the
			// execution environment.
			if(source == null)
			{
					// Without a parent source, add the model's data sources
					// to the execution environment.
					addDataSourceToRequestEnv(node,environment);
			}
			
			
			String sqlType = (String) node.getPropertyValue(PROP_SQL_TYPE);
			
			// SQL without a type, pass-through SQL and native SQL are not parsed.
			if (null == sqlType || "".equals(sqlType) || PROP_SQL_TYPE_PASSTHROUGH.equals(sqlType) || PROP_SQL_TYPE_NATIVE.equals(sqlType))
			{
				IXQENodeFactory nodeFactory = environment.getNodeFactory();
				SQLNativeSql sqlNative = (SQLNativeSql)nodeFactory.createNode(SQLNodeTypeEnum.SQLNATIVESQL);
				sqlNative.setSqlString(exp);
				
				// Only the pass-through type sets the pass-through flag; native, empty and untyped
				// SQL leave it unset.
				if (PROP_SQL_TYPE_PASSTHROUGH.equals(sqlType))
				{
				    sqlNative.setIsPassThrough(true);
				}
				node.addChild(sqlNative);
			}
			else
			{
				// The data source name is only set for SQL that gets parsed.
				if(source == null && (datasource == null || datasource.equals("")))
				{
					setDataSourceProperty(node, environment);
				}
				SQLProcessor parser = new SQLProcessor(environment.getNodeFactory());
				try
				{
					IXQEQueryNode aNode = parser.parseQuery(exp); 
					
					// check the sqlvalue list for duplicate column names
					SQLValueList sqlValueList = null;
					// check if the SQLProcessor.parseQuery returned a SQLValues or SQLSelect node
					if(aNode.getType() == SQLNodeTypeEnum.SQLGROUPBY || aNode.getType() == SQLNodeTypeEnum.SQLPROJECT)
					{
						sqlValueList = (SQLValueList) aNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
					}
					else
					{
						IXQEQueryNode temp = aNode;
						while(temp.getNumberChildren()!=0)
						{
							IXQEQueryNode child = temp.getChild(0);
							if(child.getType() == SQLNodeTypeEnum.SQLGROUPBY || child.getType() == SQLNodeTypeEnum.SQLPROJECT)
							{
								sqlValueList = (SQLValueList) child.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
								break;
							}
							else
							{
								temp = child;
								continue;
							}
						}
					}
					
					// check if duplicate names exist and throw exception
					if(sqlValueList!=null)
					{
						// Pairwise comparison with case-sensitive equals; for example, columns a,
						// b, a fail when i=0 and j=2, and the exception names "a".
						IXQEQueryNode[] sqlColumnNodes = sqlValueList.getChildrenOfType(SQLNodeTypeEnum.SQLCOLUMN);
						if(sqlColumnNodes.length > 0)
						{
							for(int i=0;i<sqlColumnNodes.length;i++)
							{
								String comparedName = ((SQLColumn)sqlColumnNodes[i]).getName();
								for(int j=i+1;j<sqlColumnNodes.length;j++)
								{
									String colName = ((SQLColumn)sqlColumnNodes[j]).getName();
									if(colName.equals(comparedName) )
									{
										throw new XQERuntimeException(
										        XQEMessageKeys.V5_InvalidColumnName,
										        colName);
									}
								}
							}
						}
					}
										
					if(aNode == null)
						return;
								
			        MetadataConnection metadataConnection = environment.getMetadataConnection();
			        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
	                // Expand model data source references and macros in the identifiers of the parsed SQL
	                List<IXQEQueryNode> children = aNode.getDescendantsOfTypesOrdered(new int[] { SQLNodeTypeEnum.SQLCALL, SQLNodeTypeEnum.SQLRELATION },
	                                                                                 false);
				    for(IXQEQueryNode child : children)
				    {
				        SQLIdentifier identifier = (SQLIdentifier) child;
				        QuerySubjectSQLGenerator.replaceDSRefs(dataSources, identifier, environment);
	                    QuerySubjectSQLGenerator.expandMacrosinSQLIdentifier(identifier, environment);
				    	if(child.getType() == SQLNodeTypeEnum.SQLRELATION)
	                    {
	                        String baseName = identifier.getName();
	                        // check if the datasource is not an empty string as this can result for datasource node having an empty string
	                        // as the name 
	                        String getModelDatasourceName = identifier.getModelDatasourceName();
	                        // A relation without a model data source name takes one from the model
	                        // data source that matches its base name, if one matches.
	                        if((getModelDatasourceName == null || getModelDatasourceName.isEmpty()) && (baseName!=null && !baseName.isEmpty()))
	                        {
	                            IModelDataSource ds = RQPUtilities.getModelDataSource(dataSources, baseName);
	                            if(ds!=null)
	                            {
	                                identifier.setModelDatasourceName(ds.getName());
	                            }
	                        }
	                        
	                        //Add the relational datasource to the planning environment
	                        IDataSource dataSource = CreateUniqueValidSqlIdentifierForSqlRangeVar.getDataSource(child,environment);
	                        // Only relational data sources are added to the planning environment.
	                        if(dataSource != null && dataSource.isRelational())
	                        {
	                            environment.addDataSource(dataSource); 
	                        }
	                    }
	                    
	                }

                    //Attach the parsed tree to the query node
                    node.addChild(aNode);
				}
				catch(ParseException e)
				{
					// Parser failures are rethrown as a V5 syntax error.
					throw new V5SyntaxException(e);
				}
			}
		}
	}
	
    /**
     * Stores the CM data source name of the first model data source in the "dataSource" property.
     * With model data sources A and B, the property becomes A's CM name. When the list is null or
     * empty, the property is left unchanged.
     */
    private void setDataSourceProperty(IXQEQueryNode node, PlanningEnvironment environment) {
        // The metric brackets only the call that gets the metadata connection.
        MetricsService.startCollectingMetric(environment.getRequestEnvironment(), "mfwRequest");
        MetadataConnection metadataConnection = environment.getMetadataConnection();
       
        MetricsService.endCollectingMetric(environment.getRequestEnvironment(), "mfwRequest");
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
        if(dataSources != null && !dataSources.isEmpty())
        {
            List<String> dataSourceNames = new ArrayList<String> ();
            for (IModelDataSource ds : dataSources ) {
                    dataSourceNames.add(ds.getCMDataSourceName());
            }
            node.removeProperty("dataSource");
            node.setPropertyValue("dataSource", dataSourceNames.get(0));
        }
        
    }
    
    private void addDataSourceToRequestEnv(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MetricsService.startCollectingMetric(environment.getRequestEnvironment(), "mfwRequest");
        MetadataConnection metadataConnection = environment.getMetadataConnection();
       
        MetricsService.endCollectingMetric(environment.getRequestEnvironment(), "mfwRequest");
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
        // Every model data source goes through getOrAdd on the execution environment; a null list
        // registers nothing.
        if ( dataSources != null ) {
                RequestEnvironment requestEnv = environment.getRequestEnvironment();
                ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
                for (int i = 0; i < dataSources.size(); i++)
                {
                    IModelDataSource cubeDataSource = dataSources.get(i);
                    execEnv.getOrAddDataSource(cubeDataSource);
                }
        }
    
    }
    
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Only a String sqlText qualifies, so a node whose text has already been removed fails
		// this check.
		Object prop = node.getPropertyValue(PROP_SQL_TEXT);
		if (prop instanceof String)
		{
			return true;
		}
		return false;
	}
	
}
