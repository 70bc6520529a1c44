/*
 * Replaces a generic function call with a SQL function node whose subtype is derived from the
 * function's name. When that subtype is UDF, the function is looked up through the metadata
 * connection. If it is found, its name is rewritten into catalog.schema.name form, built from the
 * function's data source with any macros in the catalog or schema names expanded. A UDF also takes
 * the source node's data type and column flag.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.IFunction;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5GenericFunction extends RQPTransformation
{
	public ReplaceV5GenericFunction()
	{
		mName = "Replace V5GenericFunction";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5GenericFunction genericFunction = (V5GenericFunction) node;
		SQLFunction sqlFunction = (SQLFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);

		// The subtype comes from the name, and the name is passed as well; it becomes the function
		// name that the UDF branch reads back.
		sqlFunction.setSubType(SQLFunction.getSubTypeFromFunctionName(genericFunction.getName()),genericFunction.getName());
		
		// perform special processing if the function is a UDF
		if (sqlFunction.getSubType() == SQLFunction.SubType.UDF) {
			MetadataConnection mdConnection = environment.getMetadataConnection();
			// A quoted name such as "MYFN" is looked up as MYFN, because the first and last
			// characters are dropped whenever the first one is a double quote.
			String fName = sqlFunction.getFunctionName();
			
			// strip quotes off function name before passing to getFunction()
			if (fName.charAt(0) == '\"')
				fName = fName.substring(1, fName.length() - 1);
					
			// If the metadata has no such function, the name stays as taken from the source node
			// and no qualification happens.
			IFunction function = (IFunction) mdConnection.getFunction(fName);
			if(function != null)
			{
				String cName = function.getCanonicalName();
				IModelDataSource datasource = function.getDataSource();
				String fqName = buildFullyQualifyName(genericFunction, sqlFunction, environment, datasource,cName);
				sqlFunction.setFunctionName(fqName);
			}
			// Data type and isColumn are copied only for UDFs, whether or not the lookup
			// succeeded.
			sqlFunction.setDataType(genericFunction.getDataType());

			// Any non-null isColumn value on the source becomes true on the SQL node.
			if (genericFunction.getPropertyValue("isColumn") != null)
				sqlFunction.setPropertyValue("isColumn", true);
		}
				
		node.exchange(sqlFunction, true);
	}
	
	/**
	 * Builds the dotted name and also records each part on id, which here is the SQL function node
	 * itself. A null catalog gives schema.name, a null schema gives catalog..name with an empty
	 * middle part kept, and both null give just name.
	 */
	private String buildFullyQualifyName(IXQEQueryNode node, SQLIdentifier id, IPlanningEnvironment env, IModelDataSource datasource, String name)
	{
		MacroExpander expander = new MacroExpander();
		
		StringBuilder fullyQualifyName = new StringBuilder();
		
		String catalogName = null;
		ICatalog catalog = datasource.getCatalog();
		if(catalog != null)
		{
			catalogName = catalog.getName();
			if(MacroExpander.isMacro(catalogName))
			{
				// A catalog name written as a macro is expanded against the current node and
				// planning environment before it is used.
				catalogName = expander.expand(node, env, catalogName);
			}
		}
						
		String schemaName = datasource.getSchema();

		if (catalogName != null) {
			fullyQualifyName.append(catalogName);
			id.setCatalogName(catalogName);
			fullyQualifyName.append(NAME_SEPARATOR);
		}
			
		if (schemaName != null) {
			if(MacroExpander.isMacro(schemaName))
				schemaName = expander.expand(node, env, schemaName);
			
			fullyQualifyName.append(schemaName);
			id.setSchemaName(schemaName);
			fullyQualifyName.append(NAME_SEPARATOR);
		} else if (catalogName != null) {
			// Keep an empty schema part between the catalog and the name.
			fullyQualifyName.append(NAME_SEPARATOR);
		}
		
		fullyQualifyName.append(name);
		id.setName(name);
		
		return fullyQualifyName.toString();
	}
	
	public static final String NAME_SEPARATOR = ".";
}
