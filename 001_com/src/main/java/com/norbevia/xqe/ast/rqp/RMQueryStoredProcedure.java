package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CreateUniqueValidSqlIdentifierForSqlRangeVar;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * RMQuery that calls a stored procedure; its SQL is a range variable wrapping one call node with a
 * parameter child for each procedure argument, in argument order.
 */
public class RMQueryStoredProcedure extends RMQuery {
	RMQueryStoredProcedure() {}

	/**
	 * Create the AST for a store procedure.
	 * 
	 * @see com.norbevia.xqe.ast.rqp.RMQuery#populateSQLAST(PlanningEnvironment)
	 */
	@Override
	public void populateSQLAST(
	PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IQuerySubject qs = getQuerySubject();				
		String procName = (String) qs.getProperty("canonicalName");

		//
		// Build the SQL structure to represent this stored procedure
		// 		
		SQLRangeVar sqlRangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		sqlRangeVar.setPropertyValue("fullQSName", getName());
		sqlRangeVar.setName(procName);
		addChild(sqlRangeVar);
		
		SQLCall sqlCall = (SQLCall) nodeFactory.createNode(SQLNodeTypeEnum.SQLCALL);
		sqlCall.setName(procName);
		sqlCall.setPropertyValue("querySubject", qs);
		
		IModelDataSource datasource = RQPUtilities.getModelDataSource(qs);
		
		String modelDatasourceName = datasource.getName();
		if (modelDatasourceName != null) {
			sqlCall.setModelDatasourceName(modelDatasourceName);
			
			// 
			// If it is a write stored procedure - get the query node of type RQPSql and 
			// add a query reuse OFF reason to it,
			// 
			setQueryAsNotReusable(environment, procName, datasource);
		}
		
		String cmDatabaseName = datasource.getCMDataSourceName();
		if (cmDatabaseName != null) {
			
			// The raw macro text is stored before expansion so the unexpanded form stays available
			// alongside the expanded name.
			if (MacroExpander.isMacro(cmDatabaseName)) {
				sqlCall.setRawCmDatabaseName(cmDatabaseName);
				MacroExpander expander = new MacroExpander();
				cmDatabaseName = expander.expand(null, environment, cmDatabaseName);
			}			
			sqlCall.setDatabaseName(cmDatabaseName);
		}

		String schemaName = datasource.getSchema();
		if (schemaName != null) {
			
			if (MacroExpander.isMacro(schemaName)) {
				sqlCall.setRawSchemaName(schemaName);
				MacroExpander expander = new MacroExpander();
				schemaName = expander.expand(null, environment, schemaName);
			}			
			sqlCall.setSchemaName(schemaName);
		}
		
		// Process the catalog, if any
		ICatalog catalog = datasource.getCatalog();
	    if(catalog != null){
			String catalogName = catalog.getUniqueName();
			if (MacroExpander.isMacro(catalogName)) {
				sqlCall.setRawCatalogName(catalogName);
				MacroExpander expander = new MacroExpander();
				catalogName = expander.expand(null, environment, catalogName);
			}			
			sqlCall.setCatalogName(catalogName);
	    }
		
		sqlRangeVar.addChild(sqlCall);
		
		IDataSource dataSource = CreateUniqueValidSqlIdentifierForSqlRangeVar.getDataSource(this, environment);		
		// Only relational data sources are registered with the environment and attached to the
		// call.
		if ((dataSource != null ) && (dataSource.isRelational())) {
			environment.addDataSource(dataSource);
			sqlCall.setDataSource(dataSource);	
		}
		
        //
		// Add the parameters.
		// 
		List<IProcParameter> args = qs.getStoredProcArgs();
		for (IProcParameter procParameter : args) {
			
			String paramValue = procParameter.getValue();
            String paramMode  = procParameter.getMode();
            
			//
			// Check for a macro 
			// 
			if (MacroExpander.isMacro(paramValue)) {
				
				MacroExpander expander = new MacroExpander();
				paramValue = expander.expand(this, environment, paramValue);
			}			
			
			//
			// Check for a ?promptName? style of a parameter.
			// 
			String questionMark = "?"; //$NON-NLS-1$
			// Length above 2 requires at least one character between the marks, so "??" is not
			// treated as a prompt.
			if (paramValue != null && paramValue.length() > 2 && paramValue.startsWith(questionMark) && paramValue.endsWith(questionMark)) {

				//
				// We know we have a promptName of some type.
				// 
				String promptName = paramValue.substring(1, paramValue.length() - 1);
				
				//
				// We need to check in the request environment to see if this promptName
				// has been passed in as a parameter.
				// 
				Parameters params = environment.getRequestEnvironment().getRequestParameters();
				// A prompt supplied with the request becomes a bound parameter; otherwise an
				// unresolved prompt parameter node is added.
				Parameter param = params.get(promptName);
				
				if (param != null) {
                     //
                     // The prompt value was passed in with the request.
                     //
                     IDataType dataType = param.getDataType();
                     // A prompt without its own type takes the procedure parameter's type, and
                     // that type is written back onto the request parameter.
                     if (dataType == null) {
                         dataType = procParameter.getDataType();
                         param.setDataType(dataType);
                     }
                     
                     String inValue = null;
                     IValue[] values = param.getParameterValues();
                     // Only the first value is used to promote the type; the bound parameter
                     // itself is created with no IN value.
                     if ( values.length > 0 && values[0] != null) {
                         inValue = ((Value)values[0]).getString();
                         
                         // Upgrade the datatype if possible
                         dataType = RQPUtilities.promoteDataType(dataType, inValue);                         
                     }
                     
                     V5BoundParameter prompt = createV5BoundParameterForProcParam(environment,procParameter, dataType, null);                                
                     prompt.setParameterName(promptName);
                     
                     sqlCall.addChild(prompt); 
				}
				else {
				    
				    V5Parameter v5Param = (V5Parameter) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_PARAMETER);
				    v5Param.setDataType(procParameter.getDataType());
				    v5Param.setValue(paramValue);
				    sqlCall.addChild(v5Param);
				}
				
			}
			//
			// Check for an IN param with a NULL value
			// 
			else if (  "IN".equalsIgnoreCase(paramMode)  && 
				       paramValue == null) {
				
        		V5LiteralValue valueNode = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        		valueNode.setDataType(procParameter.getDataType());
        		valueNode.setValue(paramValue);
        		sqlCall.addChild(valueNode);
        		
			}
			else {
			    
			    // Check the datatype to see if it can be promoted upwards
			    IDataType dataType = procParameter.getDataType();
			    // Promotion may widen the declared type to fit the value before the value is
			    // converted through it.
			    dataType = RQPUtilities.promoteDataType(dataType, paramValue);			    

						Value dataValue = (Value)dataType.createValue();
						dataValue.set(paramValue);
			    
			    V5BoundParameter prompt = createV5BoundParameterForProcParam(environment,procParameter, dataType, dataValue.getString());
			    
			    sqlCall.addChild(prompt);		
			}
			
		} // end of for loop
	}	
	
	/**
	 * If a write stored procedure is within an RQPSql query
	 * then mark that RQPSql as not reusable.
	 * @param pEnvironment
	 * @param spName
	 * @param mDatasource
	 */
    private void setQueryAsNotReusable( PlanningEnvironment pEnvironment, String spName, IModelDataSource mDatasource)
    {
        Map<String,Object> dsMetadataProperties = mDatasource.getMetadataProperties();
        Object property = dsMetadataProperties.get("transactionAccessMode");
        // Only an explicit "write" access mode disables reuse; missing or other modes leave the
        // query reusable.
        if (property != null)
        {
	        String transaction = (String)property;
	        //
	        // If it's a writable stored proc, make sure the enclosing query is marked not reusable
	        //
	        if(transaction.equals("write"))
	        {
	            
	            // Without an enclosing RQPSql nothing is marked.
	            IXQEQueryNode ancestor = this.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
	            if (ancestor != null){
	                // 
	                // Stored procedure that writes the database are modifiable.  Hence everything that queries
	                // the result of a stored procedure cannot be cached.
	                // 
	                RQPSql rqpSQL = (RQPSql) ancestor;
	                rqpSQL.setQueryReusable(false);        
	                // 
	                // Add a reason why the query must be non reusable.   
	                // 
	                RSAPIDataset    dataset    = (RSAPIDataset) rqpSQL.getAncestorOfType(RSAPINodeTypeEnum.DATASET); 
	                // Assumes the RQPSql sits under a dataset; the message names the report query,
	                // query subject, procedure and data source.
	                String reportQuery = dataset.getRefQueryName();           
	                IMessageKey.Param4 messageKey = XQEMessageKeys.PLN_QueryReuseOffForWriteStoredProcedure;
	                Locale locale     = XQEMessages.getCurrProductLocale();                
					String qsV5Name = getQuerySubject().getV5UniqueName();
					String dsName = mDatasource.getName();
	                String message = XQEMessages.getMessage(messageKey, locale, reportQuery, qsV5Name, spName, dsName);
	                //
	                // add this reason to the stored procedure processing
	                //
	                rqpSQL.addQueryReuseOFFReason(message);     
	            }
	        }         
        }
        
    }    
    
	private static V5BoundParameter createV5BoundParameterForProcParam(
	    PlanningEnvironment environment, 
	    IProcParameter procParameter, 
	    IDataType dataType, 
	    String inValue) 
	{
	    IXQENodeFactory nodeFactory = environment.getNodeFactory();	    
	    V5BoundParameter prompt = (V5BoundParameter) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);                   
	    prompt.setDataType(dataType);
	    prompt.setMode(procParameter.getMode());
	    prompt.setInValue(inValue);
	    prompt.setPropertyValue("isStoredProcedureParam", true);
	    return prompt;
	}
		
	/**
	 * @see com.norbevia.xqe.ast.rqp.RQPNode#getType()
	 */
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE;
	}

	/**
	 * @see com.norbevia.xqe.ast.rqp.RMQuery#populateFilterList(PlanningEnvironment)
	 */
	@Override
	public void populateFilterList(
	PlanningEnvironment environment) {
        // No filter list is populated for stored procedures.
	}

}
