/*
 * Binds the OLAP reference of an MA metadata query, collection or constraint to a model data
 * source in pass 1. passesNodeCondition picks a node only while the planning environment has no MA
 * data source yet, the node is not under a MUN validation query, its reference contains "[" and
 * the node has not been marked processed. apply resolves the reference through one of
 * MAMetadataItem's binding methods and marks the node processed. On success it registers the data
 * source with the execution and planning environments and stores the item on the metadata query.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAActionsQuery;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transform is for binding the metadata item before execution
 * 
 * The step will go through MA query/constraint/coordinate and check 
 * the validity of corresponding unique name. If it is valid,
 * the bound data source will be registered in the ExecutionEnvironment. 
 */
public final class BindMAMetadataItem extends Transformation 
{

	protected static final String MAMETADATAITEM = "metadataItem";
	/**
	 * Set on every node apply visits, including failed binds, so passesNodeCondition does not pick
	 * that node again.
	 */
	protected static final String DATA_SOURCE_PROCESSED = "dataSourceProcessed";
	protected static final String DATA_SOURCE = "dataSource";
	
	/**
	 * Constructor for BindMAMetadataItem. 
	 */
	public BindMAMetadataItem() 
	{
		mName = "Bind MAQuery source to metadata connection.";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { MANodeTypeEnum.MA_METADATA_QUERY, MANodeTypeEnum.MA_COLLECTION, MANodeTypeEnum.MA_CONSTRAINT };
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
		MAQueryNode maQuery = (MAQueryNode) node;
		MAMetadataQuery metadataQuery = maQuery.getMAMetadataQuery();
		MetadataConnection metadataConnection = maQuery.getMetadataConnection();

		// Taken from start_at, an SAP variable constraint's right operand, or the parent actions
		// query's coordinate (see getReferencedDataItem).
		String refItem = getReferencedDataItem(maQuery);

		MAMetadataItem metadataItem = new MAMetadataItem();

		try 
		{
			// SAP variable queries bind by variable. A reference containing "]->:[" or "]->[" (for
			// example "[A]->[B]") is bound as a member unique name. Any other reference is bound
			// as a plain model item.
			if (null != metadataQuery && metadataQuery.isSAPVariableMAQuery()) 
			{
				metadataItem.bindSAPVariableInModel(environment, refItem);
				if (metadataItem.getVariable() != null)	
				{
				metadataQuery.setSAPHierarchyVariableMAQuery(metadataItem.getVariable().getDataType() == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE);
			}
			}
			else if (refItem.contains("]->:[") || refItem.contains("]->[")) 
			{
				metadataItem.bindMUNInModel(environment, refItem);
				
			} 
			else 
			{
				metadataItem.bindInModel(environment, refItem);
			}
		} 
		catch (MetadataBindingException ex)
		{
			// The provider code comes from the first cube's model data source and stays null when
			// there are no cubes, which rules out the SAP BW branch below.
			String providerCode = null;
			ICube[] cubes = metadataConnection.getCubes();
			if (cubes.length > 0 && cubes[0] != null) 
			{
				providerCode = cubes[0].getModelDataSource().getInterface();
			}
			if (metadataQuery != null && metadataQuery.isSAPVariableMemberOperator()) 
			{
				// when the dimension is missing, bind the member unique name together with the variable name
				String varName = metadataQuery.getVariableConstraint().getOperand(MAConstraint.Operand.RIGHT_OPERAND);
				metadataItem.bindMUNWhenDimMissingInModel(environment, refItem, varName);
			}
			// when the dimension is missing for an explicit member query on SAP BW, bind the member unique name directly
			else if (metadataQuery != null && metadataQuery.isExplicitMemberQuery() && providerCode != null && DataSourceTypeEnum.isSAPBW(providerCode)) 
			{
				// The item is stored here as well because, if it ends up with no data source,
				// apply returns before the later setReferencedMetaItem call.
				metadataItem.bindMUNWhenDimMissingInModel(environment, refItem, null);
				metadataQuery.setReferencedMetaItem(metadataItem);
			} 
			else 
			{
				// Other binding failures are only logged at error level and not rethrown, so
				// processing continues with an item that has no data source.
				XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.ERROR);
				logger.log(ex);
			}
		}

		IModelDataSource datasource = metadataItem.getDatasource();
		// The node is marked before the null check so that a failed bind is not attempted again on
		// later visits.
		node.setPropertyValue(DATA_SOURCE_PROCESSED, Boolean.TRUE);
		if (null == datasource) 
		{
			environment.setTreeHasBeenModified();
			return;
		}
		
		IModelDataSource cubeDatasource = metadataItem.getDatasource();
		// Once the MA data source is set, passesNodeCondition rejects every later node, so the
		// first node that binds supplies the data source.
		execEnv.getOrAddDataSource(cubeDatasource);
		environment.setMADataSource(cubeDatasource);
		if (null != metadataQuery) 
		{
			metadataQuery.setReferencedMetaItem(metadataItem);
		}

		environment.setTreeHasBeenModified();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		
		MAQueryNode maQuery = (MAQueryNode) node;
		
		// This check covers the whole environment, not just this node: after any node binds, no
		// further node is bound.
		if (null != environment.getMADataSource())
		{
			traceNodeCondition(false, "Data souce is bound.", trace);
			return false;
		}
		if (node.getAncestorOfCategory(MANodeTypeEnum.MA_MUN_VALIDATION_QUERY) != null) 
		{
			traceNodeCondition(false, "Skip the MA MUN validation query.", trace);
			return false;
		}
		// For a node without a metadata query, getReferencedDataItem casts the parent to
		// MAActionsQuery to read its coordinate.
		boolean isActionsQuery = node.getParent().isOfCategory(MANodeTypeEnum.MA_ACTIONS_QUERY);
		if (!maQuery.isMemberQuery() && !isActionsQuery) 
		{
			traceNodeCondition(false, "The MA is not a member query or an actions query.", trace);
			return false;
		}
		
		MAMetadataQuery metadataQuery = maQuery.getMAMetadataQuery(); 
		if (maQuery.getType() == MANodeTypeEnum.MA_CONSTRAINT)
		{
			MAConstraint maConstraint = (MAConstraint) node;
			// A constraint needs binding only if it is "@coordinate", is a variable constraint, or
			// its metadata query has PPDS constraints.
			if (!maConstraint.getConstraint().equals("@coordinate") && !maConstraint.isVariableConstraint()
					&& (metadataQuery == null || metadataQuery.getPPDSConstraints().isEmpty()))
			{
				traceNodeCondition(false, "Don't need to bind data source for the constraint.", trace);
				return false;
			}
		}
		
		String refItem = getReferencedDataItem(maQuery);
		// A null reference, or one without "[", is not treated as an OLAP identifier.
		if (refItem != null && refItem.contains("[")) 
		{
			if (node.getPropertyValue(DATA_SOURCE_PROCESSED) != null) 
			{
				traceNodeCondition(false, "Data source is already set if could.", trace);
				return false;
			}
			
			traceNodeCondition(true, "The data source has not been bound.", trace);
			return true;
		}
		traceNodeCondition(false, "Not a valid OLAP identifier.", trace);
		return false;
	}
	
	/**
	 * Order of lookup: the coordinate when there is no metadata query, then the start_at ref
	 * value, then the right operand of the variable constraint or member operator constraint. It
	 * returns null when none of these applies.
	 */
	private String getReferencedDataItem(MAQueryNode maNode) 
	{
		MAMetadataQuery metadataQuery = maNode.getMAMetadataQuery();
		String refItem = null;
		if (metadataQuery == null) 
		{
			MAActionsQuery maActions = (MAActionsQuery) maNode.getParent();
			refItem = maActions.getCoordinate();
		} 
		else 
		{
			refItem = metadataQuery.getStartAtRefValue();
			if (refItem == null) 
			{
				MAConstraint maConstraint = null;
				if (metadataQuery.isSAPVariableMAQuery()) 
				{
					maConstraint = metadataQuery.getVariableConstraint();
				} 
				else if (metadataQuery.isSAPVariableMemberOperator()) 
				{
					maConstraint = metadataQuery.getMemberOperatorConstraint();
				}
				if (null != maConstraint)
				{
					refItem = maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND);
				}
			}
		}
		return refItem;
	}
}
