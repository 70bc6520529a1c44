/*
 * Replaces a V5 stored procedure node with an SQL call node that names the procedure, its data
 * source and its database, schema and catalog. It also carries one child for each procedure
 * parameter. apply resolves the model data source from the last part of the procedure's data
 * source reference and registers it with the execution environment. It copies the location names
 * onto the call, expanding macros while keeping the raw macro text. Each parameter becomes a
 * prompt-bound SQL parameter, a null literal or a valued SQL parameter. Prompts are added to the
 * request parameters, and any unresolved request parameter stops planning before the exchange.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5StoredProcedure;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.List;

public class ConvertStoredProcedureToAST extends Transformation
{
	public ConvertStoredProcedureToAST()
	{
		this.mName = "Convert Stored Procedure to AST";

		// Runs in planning pass 10 and only on STOREDPROCEDURE nodes.
		int[] passNumbers = {
			10
		};
		this.mPassNumbers = passNumbers;

		int[] types = { V5NodeTypeEnum.STOREDPROCEDURE };
		this.mTypes = types;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		RequestEnvironment reqEnv = environment.getRequestEnvironment();
		V5StoredProcedure v5StoredProcedure = (V5StoredProcedure)node;

		//We have a V5 Stored Procedure, converting to a cogsql SQLCall
		String procName = (String) v5StoredProcedure.getPropertyValue("canonicalName");
		
		SQLCall sqlCall = (SQLCall)nodeFactory.createNode(SQLNodeTypeEnum.SQLCALL);
		sqlCall.setName(procName);

		//The data source reference is a unique name; its last part names the model data source
		String dsRef = (String)v5StoredProcedure.getPropertyValue("dataSourceRef");
		String[] nameVec = null;
		try
		{
			// If the reference cannot be parsed, apply returns without building or exchanging
			// anything, so the stored procedure node stays in the tree.
			nameVec = UniqueNameParser.parse(dsRef, -1);
		}
		catch(UniqueNameParserException e)
		{
			return;
		}

		// Only the last part of the unique name is used to look up the model data source, for
		// example the third part of a three-part reference.
		dsRef = nameVec[nameVec.length-1];
		MetadataConnection mdConnection = environment.getMetadataConnection();
		List<IModelDataSource> modelDSs = mdConnection.getModelDataSources();
		//Now find the matching model DS
		IModelDataSource modelDS = RQPUtilities.getModelDataSource(modelDSs, dsRef);

		// The call uses the execution environment's data source for this model data source, adding
		// it there if it is not already known.
		IDataSource dataSource = environment.getExecutionEnvironment().getOrAddDataSource(modelDS);
		sqlCall.setDataSource(dataSource);

		// if DB has a macro, we should expand it.
		String cmDatabaseName = dataSource.getCMDataSourceName();
		if (null != cmDatabaseName)
		{
			if (MacroExpander.isMacro(cmDatabaseName))
			{
				// The raw macro text is stored before expansion so the call holds both the macro
				// and its expanded value; expansion runs with no node context.
				sqlCall.setRawCmDatabaseName(cmDatabaseName);
				MacroExpander expander = new MacroExpander();
				cmDatabaseName = expander.expand(null, environment, cmDatabaseName);
			}			
			sqlCall.setDatabaseName(cmDatabaseName);
		}
		
		String schemaName = modelDS.getSchema();
		if (null != schemaName)
		{
			if (MacroExpander.isMacro(schemaName))
			{
				sqlCall.setRawSchemaName(schemaName);
				MacroExpander expander = new MacroExpander();
				schemaName = expander.expand(null, environment, schemaName);
			}
			sqlCall.setSchemaName(schemaName);
		}
		
		ICatalog catalog = modelDS.getCatalog();
		if (null != catalog)
		{
			String catalogName = catalog.getUniqueName();
            if (MacroExpander.isMacro(catalogName))
            {
            	sqlCall.setRawCatalogName(catalogName);
            	MacroExpander expander = new MacroExpander();
				catalogName = expander.expand(null, environment, catalogName);
            }			
			sqlCall.setCatalogName(catalogName);
		}

		for(IXQEQueryNode child : v5StoredProcedure.getChildren())
		{
			if(child.getType() == V5NodeTypeEnum.PROCPARAMETER)
			{
				//Convert each procedure parameter to a SQL node inside our sqlCall
				String paramName = (String)child.getPropertyValue("name");
				String paramDatatype = (String) child.getPropertyValue("datatype");
				String paramPrecision = (String) child.getPropertyValue("precision");
				String paramScale = (String) child.getPropertyValue("scale");
				String paramNullable = (String) child.getPropertyValue("nullable");
				String paramValue = (String) child.getPropertyValue("value");
				String mode = (String)child.getPropertyValue("mode");

				// A missing nullable property counts as nullable; only "" or "0" make it false, so
				// "1" or "false" both leave it true.
				Boolean nullable = true;
				//empty or 0 means false
				if(paramNullable != null && (paramNullable.length() == 0 || paramNullable.equals("0")))
				{
					nullable = false;
				}

				// A non-nullable parameter without a value fails here, so any null value that
				// passes this check belongs to a nullable parameter.
				if(paramValue == null && nullable == false)
				{

					throw new XQERuntimeException(XQEMessageKeys.PLN_StoredProcedureBadParameterValue, "NULL", paramName);
				}
								
				// Apply macros on parameter value
				if(paramValue!= null && MacroExpander.isMacro(paramValue))
				{
					MacroExpander expander = new MacroExpander();
					paramValue = expander.expand(child, environment, paramValue);
				}

				// Missing or empty scale and precision default to 0; text that is not an integer
				// makes Integer.parseInt throw NumberFormatException.
				int scale = 0;
				if(paramScale != null && paramScale.isEmpty() == false)
				{
					scale = Integer.parseInt(paramScale);
				}
				int precision = 0;
				if(paramPrecision != null && paramPrecision.isEmpty() == false)
				{
					precision = Integer.parseInt(paramPrecision);
				}

				IDataType datatype = MetadataUtil.constructDatatype(paramDatatype, scale, precision);
				int len = 0;
				if(paramValue != null)
				{
					len = paramValue.length();
				}
				//A value of the form ?name? refers to a prompt
				if(paramValue != null && len > 2 && paramValue.charAt(0) == '?' && paramValue.charAt(len-1) == '?')
				{
					String promptName = paramValue.substring(1, len-1);
					SQLParameter sqlParameter = (SQLParameter)nodeFactory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
					sqlParameter.setName(promptName);
					sqlParameter.setDataType(datatype);
					sqlParameter.setUseParameterizedSQL(true);
					sqlParameter.setMode(mode);
					
					//Add a new parameter to the request environment
					Parameters parameters = reqEnv.getRequestParameters();
					Parameter envParam = parameters.getParameter(promptName);
					// An existing request parameter only gets this datatype if it has none; a
					// parameter with its own type keeps it.
					if(envParam !=null)
					{
						if(envParam.getDataType() == null)
						{
							envParam.setDataType(datatype);
						}
					}
					else
					{
						envParam = new Parameter(promptName);
						envParam.setDataType(datatype);
						parameters.addParameter(promptName, envParam);						
					}
					sqlCall.addChild(sqlParameter);
				}
				else if(mode.equalsIgnoreCase("IN") && paramValue == null) 
				{
					// Only reached for an IN parameter without a value, which must be nullable, so
					// the literal carries a null value.
					SQLLiteral sqlLiteral = (SQLLiteral)nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
					sqlLiteral.setDataType(datatype);
					sqlLiteral.setValue(paramValue);
					sqlCall.addChild(sqlLiteral);
				}
				else
				{						
					SQLParameter sqlParameter = (SQLParameter)nodeFactory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
					// Here the parameter has a value, or has a non-IN mode. The datatype is
					// promoted to fit the value, and the value goes through that type's Value
					// before it is stored as the in-value string.
					datatype = RQPUtilities.promoteDataType(datatype, paramValue);
					Value dataValue = (Value) datatype.createValue();
					dataValue.set(paramValue);
					sqlParameter.setInValue(dataValue.getString());
					sqlParameter.setName(paramName);
					sqlParameter.setDataType(datatype);
					sqlParameter.setMode(mode);					
					sqlCall.addChild(sqlParameter);
				}
			}
		}

		//Check for any unresolved parameters.
		Parameters parameters = reqEnv.getRequestParameters();		
		// Runs after every parameter child is converted. If any request parameter is still
		// unresolved, the exception lists them all, and the procedure node is never exchanged.
		if (!parameters.getUnresolvedParameters().isEmpty())
		{
			throw new UnresolvedParameterException(reqEnv, null, reqEnv.getRequestParameters()
					.getUnresolvedParameters());
		}
		
		//Exchange the sqlCall for the storedProcedure
		v5StoredProcedure.exchange(sqlCall);

	}
}
