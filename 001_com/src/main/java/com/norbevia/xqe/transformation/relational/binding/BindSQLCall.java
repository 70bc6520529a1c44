/*
 * Binds SQLCall nodes by working out a procedure call's result columns, its argument descriptions
 * and its data source. An update-subject call gets an empty item list. Any other call is first
 * matched against user-defined procedures by the types of its literal arguments. If that fails,
 * the physical metadata of the data sources is searched. If the procedure is still not found, the
 * node's attached query subject is used instead. Results are stored as "queryItems" and arguments
 * as "procArguments". Any data source set on the call is copied to the enclosing query block.
 * passesNodeCondition lets apply run only while the call has no query item list.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalProcArgument;
import com.norbevia.xqe.metadata.IPhysicalProcResult;
import com.norbevia.xqe.metadata.IPhysicalSubroutine;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindAmbiguousRelationException;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindRelationNotFoundException;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Creates column information for nodes of type 'SQLCall'.
 */
public final class BindSQLCall extends RQETransformation
{
	/**
	 * Default constructor.
	 */
    public BindSQLCall()
    {
        // Without an explicit pass, the transformation runs in pass 3.
        this(3);
    }

    /**
     * Constructor.
     * 
     * @param passNumber The pass this transformation applies to.
     */
    public BindSQLCall(int passNumber)
    {
        // Bottom-up mode processes a call's children, such as its literal arguments, before the
        // call node itself; mTypes limits the transformation to SQLCALL nodes.
        mName        = "Bind SQLCall node.";
        mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[]{ passNumber };
        mTypes       = new int[]{ SQLNodeTypeEnum.SQLCALL };
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
     */
    public void apply(
    	    IXQEQueryNode        node,
    	    IPlanningEnvironment environment)
    {
    	// Determine the items to project and add a projection list to
    	// the current node.
        SQLCall call = (SQLCall)node;
    	// An update subject needs no columns, but an empty list is still set so the node has a
    	// query item list and passesNodeCondition reports it as bound.
    	if (call.isUpdateSubject())
    	{
    		SQLQueryItemList list = new SQLQueryItemList();
    		call.setQueryItemList(list);
    	}
    	else
    	{
    		// User-defined procedures take priority; database metadata is consulted only when no
    		// user-defined match exists. The boolean from bindDatabaseStoredProcedure is ignored
    		// because its failures arrive as exceptions.
    		boolean status = bindUserDefinedStoredProcedure(node, environment);
    		if (!status)
    		{
    			bindDatabaseStoredProcedure(node, environment);
    		}
    	}
    	// Within this class only queryPhysicalModel sets the node's data source, so after a
    	// user-defined bind this may be null and the query block is left untouched.
    	IDataSource ds = ((SQLCall)node).getDataSource();
    	if (ds != null)
    	{
    		// The cast result is used directly, so a call with a data source is expected to sit
    		// inside a SQLQueryBlock.
    		SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    		qBlock.setDataSource(ds);
    	}
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(IXQEQueryNode, IPlanningEnvironment)
     */
    public boolean passesNodeCondition(
            IXQEQueryNode         node,
            IPlanningEnvironment environment)
    {
        XQETrace tracer = environment.getTrace();

        SQLCall call = (SQLCall)node;
        // A null item list means the call is unbound and apply should run.
        boolean status = (call.getQueryItemList() == null);
        if (status)
        {
            traceQueryCondition(status, "Call procedure node has not been bound.", tracer);
        }
        else
        {
        	traceQueryCondition(status,
        						"Call procedure node has been bound.",
        						tracer);
        }
        return status;
    }
    
    /**
     * Method to determine the datasource, return types and argument list
     * of a database stored procedure.
     * 
     * @param node        - Query node to process
     * @param environment - Compile-time execution environment
     * @return - true, if the stored procedure has been bound
     */
    public boolean bindDatabaseStoredProcedure (
            IXQEQueryNode         node,
            IPlanningEnvironment environment)
    {
    	// Only BindRelationNotFoundException is caught here; ambiguity and other exceptions
    	// propagate to the caller.
    	try
    	{
            return queryPhysicalModel(node, environment);
    	}
    	catch (BindRelationNotFoundException ex)
    	{
    		// As a fallback, columns and arguments come from the "querySubject" property; when no
    		// query subject exists, the original not-found error is rethrown.
    		if (!checkFromQS(node, environment.getExecutionEnvironment()))
    		{
    			throw ex;
    		}
    		return true;
    	}
    }
    
    private boolean bindUserDefinedStoredProcedure (
    		IXQEQueryNode         node,
    		IPlanningEnvironment environment)
    {
		SQLCall        fNode    = (SQLCall)node;
		IProcedure    function = null;
		// One slot is kept per child, but only literal children get a type. For example, a call
		// (5, someColumn) yields [type of 5, null].
		IDataType[]    argTypes = new IDataType[fNode.getNumberChildren()];
		//
		// Determine the datatypes of the function arguments (if any)
		//
		for (int i=0; i<fNode.getNumberChildren(); i++)
		{
			if (fNode.getChild(i).getType() == SQLNodeTypeEnum.SQLLITERAL)
			{
				 argTypes[i] = ((SQLLiteral)fNode.getChild(i)).getDataType();
			}
		}
		try
		{
			// A runtime failure during lookup is treated the same as no match, so the caller falls
			// through to the database path.
			function = (IProcedure)FunctionManager.getUserDefinedProcedure(fNode.getQualifiedName(),
					                                                       argTypes);
		}
		catch(XQERuntimeException e)
		{
			function = null;
		}
		//
		//  Function has been located
		//
		if (function != null)
		{
			// The procedure's result type is read as a RowType. Each field becomes a query item
			// whose column number is its field index, so a 3-field row yields items 0..2.
			RowType rowType     = (RowType)function.getResultDataType(null);
			int     nColumns    = rowType.getNumberColumns();
			SQLQueryItemList queryItems = new SQLQueryItemList(nColumns);
			for (int i=0; i<nColumns; i++)
			{
				SQLQueryItem itemDesc = new SQLQueryItem(rowType.getFieldName(i),
						                                 rowType.getFieldDataType(i),
						                                 i);
				queryItems.add(itemDesc); 
			}
			// Both the item list and the resolved function are stored, so later stages can tell
			// this call is bound to a user-defined procedure.
			fNode.setQueryItemList(queryItems);
			fNode.setFunction(function);
			return true;
		}
		return false;
    }
    
    /**
     * Finds exactly one physical subroutine for the call. It returns true or throws
     * BindRelationNotFoundException or BindAmbiguousRelationException. On success it sets
     * "queryItems", "procArguments" and the data source on the node.
     */
    private boolean queryPhysicalModel(
            IXQEQueryNode          node, 
            IPlanningEnvironment environment) 
    	throws BindRelationNotFoundException
    {
        SQLCall callNode = (SQLCall)node;
        IPhysicalSubroutine procedure = null;
        List<IMetadata> procedureList = null;
        IDataSource dataSource = null;
        IMetadataConnection mdConnection = environment.getMetadataConnection();
        IExecutionEnvironment   executionEnv = environment.getExecutionEnvironment();

        String baseName       = callNode.getName();					// base name of the procedure
        String rawCmDatabaseName = callNode.getRawCmDatabaseName();     // cm database name
        String rawSchemaName    = callNode.getRawSchemaName();			// raw schema
        String rawCatalogName   = callNode.getRawCatalogName();			// raw catalog

        // If the model datasource is null
        if (rawCmDatabaseName == null) 
        {
			// In this case, we iterate over all the datasources
			// looking for a name match
			Collection<IDataSource> dataSources = executionEnv.getDataSources();
			Iterator<IDataSource> it = dataSources.iterator();
			
			// Data sources are scanned in collection order, and the first one yielding exactly one
			// candidate after signature filtering wins. Sources with no candidates are skipped.
			while (it.hasNext()) 
			{
				IDataSource ds = it.next();
				procedureList =
					mdConnection.getPhysicalMetadata(
						ds.getCMDataSourceName(),
						rawCatalogName,
						rawSchemaName,
						baseName,
						false,
						true);
				// When several overloads share the name, only a signature matching the call's
				// children is kept.
				if (procedureList.size() > 1)
				{
					procedureList = getSignatures(procedureList, callNode);
				}
				if (procedureList.size() > 1)
				{
					throw new BindAmbiguousRelationException(baseName);
				}
				if (procedureList.size() == 1 && procedure != null)
				{
					throw new BindAmbiguousRelationException(baseName);
				}
				if (procedureList.size() == 1) 
				{
					procedure = (IPhysicalSubroutine)procedureList.get(0);
					dataSource = ds;
					break;
				}
			}
			// Either the model datasource is wrong or the procedure we are
			// looking for simply doesn't exist.
			if (procedure == null)
			{
				// Reached when no data source had a unique match; bindDatabaseStoredProcedure
				// catches this to try the query subject.
				throw new BindRelationNotFoundException(baseName);
			}
        }
        else
        {
        	// With an explicit database name, only that data source is searched, and it is located
        	// or created from the call node.
        	dataSource = SQLBinderUtil.findOrCreateDataSource(environment, callNode);
			procedureList =
				mdConnection.getPhysicalMetadata(
					rawCmDatabaseName,
					rawCatalogName,
					rawSchemaName,
					baseName,
					false,
					true);
			// For example, two overloads with the name where neither matches the arguments filter
			// down to an empty list, which raises the not-found error below.
			if (procedureList.size() > 1)
			{
				procedureList = getSignatures(procedureList, callNode);
			}
        	if (procedureList.isEmpty())
        	{
        		throw new BindRelationNotFoundException(baseName);
        	}
        	if (procedureList.size() > 1)
        	{
        		throw new BindAmbiguousRelationException(baseName);
        	}
        	procedure = (IPhysicalSubroutine)procedureList.get(0);
        }
        
        // The chosen data source is connected before its capabilities are read to decide whether
        // column names are case sensitive.
        ConnectionUtil.connect(executionEnv, dataSource);
    	boolean isCaseSensitive =
    		SQLBinderUtil.determineCaseSensitivity(dataSource.getCapabilities());
    	
    	// Each result column becomes an item with source 0 and its position as column number.
    	List<IPhysicalProcResult> procResults		= procedure.getProcResults();
    	SQLQueryItemList queryItems = new SQLQueryItemList(procResults.size());    	
        for (int i = 0; i < procResults.size(); i++)
        {
            SQLQueryItem itemDesc = new SQLQueryItem();
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(i);
            itemDesc.setName(procResults.get(i).getName());
            itemDesc.setDataType(procResults.get(i).getDataType());
            itemDesc.setCaseSensitivity(isCaseSensitive);                
            queryItems.add(itemDesc);
        }
        callNode.setPropertyValue("queryItems", queryItems);
        
    	// Arguments get a separate list built the same way, stored under "procArguments" rather
    	// than "queryItems".
    	List<IPhysicalProcArgument> procArgs		= procedure.getProcArguments();
    	queryItems = new SQLQueryItemList(procArgs.size());    	
        for (int i = 0; i < procArgs.size(); i++)
        {
            SQLQueryItem itemDesc = new SQLQueryItem();
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(i);
            itemDesc.setName(procArgs.get(i).getName());
            itemDesc.setDataType(procArgs.get(i).getDataType());
            itemDesc.setCaseSensitivity(isCaseSensitive);                
            queryItems.add(itemDesc);
        }
        callNode.setPropertyValue("procArguments", queryItems);
        
        callNode.setDataSource(dataSource);

        return true;
    }
    
 
    /**
     * Builds the result items from the query subject's query items and measures, and the arguments
     * from its stored-procedure parameters. Case sensitivity comes from the data source already on
     * the node. It returns false only when no query subject is attached.
     */
    private boolean checkFromQS(IXQEQueryNode node, IExecutionEnvironment executionEnv)
    {
    	IQuerySubject qs = (IQuerySubject)node.getPropertyValue("querySubject");
    	if (qs == null)
    	{
    		return false;
    	}
    	IDataSource dataSource = ((SQLCall)node).getDataSource();
    	boolean isCaseSensitive =
    		SQLBinderUtil.determineCaseSensitivity(dataSource.getCapabilities());
    	
    	List<IMetadata> queryItems = qs.getQueryItemsAndMeasures();
    	SQLQueryItemList sqlQueryItems = new SQLQueryItemList(queryItems.size());    	
        for (int i = 0; i < queryItems.size(); i++)
        {
            SQLQueryItem itemDesc = new SQLQueryItem();
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(i);
            itemDesc.setName(queryItems.get(i).getName());
            itemDesc.setDataType(queryItems.get(i).getDataType());
            itemDesc.setCaseSensitivity(isCaseSensitive);                
            sqlQueryItems.add(itemDesc);
        }
        node.setPropertyValue("queryItems", sqlQueryItems);
        
    	List<IProcParameter> procArgs = qs.getStoredProcArgs();
    	sqlQueryItems = new SQLQueryItemList(procArgs.size());    	
        for (int i = 0; i < procArgs.size(); i++)
        {
            SQLQueryItem itemDesc = new SQLQueryItem();
            itemDesc.setSourceNo(0);
            itemDesc.setColumnNo(i);
            itemDesc.setName(procArgs.get(i).getParameterName());
            itemDesc.setDataType(procArgs.get(i).getDataType());
            itemDesc.setCaseSensitivity(isCaseSensitive);                
            sqlQueryItems.add(itemDesc);
        }
        node.setPropertyValue("procArguments", sqlQueryItems);

        return true;
    }
    
    /**
     * Returns a list holding the first procedure whose arguments match the node's children, or an
     * empty list, so the result never has more than one entry.
     */
    List<IMetadata> getSignatures(List<IMetadata> procList, SQLQueryNode node)
    {
    	List<IMetadata> sigList = new ArrayList<IMetadata>();
    	for (int i=0; i<procList.size(); i++)
    	{
    		IPhysicalSubroutine proc = (IPhysicalSubroutine)procList.get(i);
        	List<IPhysicalProcArgument> procArgs = proc.getProcArguments();
        	boolean status = compareArgumentDatatype(procArgs, node);
        	if (status)
        	{
        		sigList.add(proc);
        		break;
        	}
    	}
    	return sigList;
    }
    
    /**
     * A procedure matches only if its argument count equals the node's child count and each
     * argument type is comparable to the child at the same position. For example, (INTEGER,
     * VARCHAR) against three children fails on the count alone.
     */
    private boolean compareArgumentDatatype(List<IPhysicalProcArgument> procArgs, SQLQueryNode node)
    {
    	//Check the datatypes of the children against the type signature of the procedure
    	if (procArgs.size() != node.getNumberChildren())
    	{
    		return false;
    	}
    	for (int j=0; j<procArgs.size(); j++)
    	{
    		IDataType dataType = procArgs.get(j).getDataType();
    		SQLQueryNode child = (SQLQueryNode)node.getChild(j);
    		if (!DataTypeComparator.isComparableTo(dataType, child.getDataType()))
    		{
    			return false;
    		}
    	}
		return true;
    }
    

}
