/*
 * Runs a view query against a dimensional provider and wraps members of the answer. execute plans
 * the query into a node tree, logs its dumps, and checks that the root node has type 0. It then
 * flags the first MDX query child, stores its per-axis tuple limits on the query context, and runs
 * it on the provider named by the query's provider type. The provider's result, the calculation
 * mappings and the model go into an OLAPResultSet. getMemberFromMemberRecord turns provider member
 * records into cached ResultMember objects that read referencedModel, which execute sets.
 */
package com.ibm.cognos.aurora.qls.query.execution.olap;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalResultSet;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.norbevia.xqe.util.MapCast;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.data.OLAPResultSet;
import com.ibm.norbevia.aurora.qls.query.execution.ViewExecutor;
import com.ibm.cognos.aurora.qls.query.planner.QueryPlanner;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;

import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TM1ViewExecutor extends ViewExecutor 
{
	/**
	 * Set on each execute call and read by every ResultMember; it stays null until execute has run
	 * once.
	 */
	private IAssociativeModel	referencedModel;
	/**
	 * Keyed by member unique name and never cleared, so it lives as long as this executor.
	 */
	private final Map<String, IMember> memberCache = new HashMap<String, IMember>();
	
	public TM1ViewExecutor(IQueryLogicalStorage qls, QueryPlanner planner,
			IQuerySpecification query, IQueryContext queryContext) {
		super(qls, planner, query, queryContext);
	}

	@Override
	public IResultset execute(IView view) {

		// Only the first referenced model is used; an empty collection makes next() throw
		// NoSuchElementException.
		referencedModel = mQuery.getReferencedModels().iterator().next(); 
		// Get the query node
		IXQEQueryNode querySpecNode = null;
		
		try {
			querySpecNode = mPlanner.plan(referencedModel, mQuery);
			// Both the AST dump and the formatted XML are built before any logging check, so the
			// planned tree is dumped even when logging is off.
			String mdxASTTree = querySpecNode.dumpToString();
			StringWriter writer = new StringWriter();
			XQETrace trace = new XQETrace();
			trace.addStream(writer);
            querySpecNode.dumpFormattedXMLQuery(trace);
            if(logger.isAuditDebugEventEnabled())
            {
            	logger.auditDebugEvent(new AuditLogBaseEvent("","","",Operation.QUERY, LogDataHelper.createFunctionDebugLogData("execute", "QuerySpecification", mQuery.toString())));
            	logger.auditDebugEvent(new AuditLogBaseEvent("","","",Operation.QUERY, LogDataHelper.createFunctionDebugLogData("execute", "MDXQuery", mdxASTTree)));
            	logger.auditDebugEvent(new AuditLogBaseEvent("","","",Operation.QUERY, LogDataHelper.createFunctionDebugLogData("execute", "MDQuerySpec", writer.toString())));
            }
            if (logger.isDebugEnabled())
            {
            	logger.debug(mQuery.toString(), getClass().getName() + ":execute");
            	logger.debug(mdxASTTree, getClass().getName() + ":execute");
            	logger.debug(writer.toString(), getClass().getName() + ":execute");
            }
		}
		catch(Exception e) {
			// Any exception from planning or dumping leaves as a QLSRuntimeException.
			throw QLSRuntimeException.wrap(e);
		}
		
		// The planned node must be a query node (type 0)
		if (querySpecNode.getType() != 0) {
			// Message arguments are the expected type 0 and the type actually found.
			throw new QLSRuntimeException(QLSMessageKeys.EXE_WrongResultType, Integer.valueOf(0), Integer.valueOf(querySpecNode.getType()));			
		}
		
		// Get mdxQuery from Planner
		MDXQuery mdQuery = (MDXQuery)(querySpecNode.getFirstChildByType(QueryNodeTypeEnum.MDX_QUERY));
		mdQuery.setMDQuerySpec(true);
		mdQuery.setBluenose(true);
		// The number of axes equals the number of MDX_EDGE children, which OLAPResultSet receives
		// below.
		int numAxes = mdQuery.getChildrenOfType(QueryNodeTypeEnum.MDX_EDGE).length;
		String providerType = mdQuery.getProviderType();

		int axisTupleLimits[] = (int[])mdQuery.getPropertyValue("axisTupleLimits");
		// The limits go on the shared context before the provider runs, since the provider is
		// handed that same context.
		mQueryContext.setAxisTupleLimits(axisTupleLimits);

		// Delegate to the Provider
		IProviderManager providerManager = mQLS.getProviderManager();
		IDimensionalDataProvider dataProvider = (IDimensionalDataProvider)providerManager.getDataProvider(providerType);
		PerfLogEvent executeEvent= null;
       	if(logger.isPerfDebugEnabled())
       	{
       		// The event stays null when perf debugging is off, so the stop call after execution is
       		// skipped.
       		executeEvent = logger.startPerfDebug(getClass().getName(), "execute","Start executing query");
       	}
		IDimensionalResultSet dimResultSet = dataProvider.execute(mdQuery, mQueryContext);
		if(executeEvent!=null)
		{
			logger.stopPerfDebug(executeEvent, "Finished executing query");
			// Cleared so that the post-processing timing below starts from an unset event.
			executeEvent = null;
		}
       	if(logger.isPerfDebugEnabled())
       	{
       		executeEvent  = logger.startPerfDebug(getClass().getName(), "execute","Start post processing");
       	}
		// The planned root's calculationMappings property maps unique names to calculations and is
		// passed on unchecked.
		Map<String, ICalculation> uniqueNameToCalculation = MapCast.uncheckedCast((Map<?, ?>)querySpecNode.getPropertyValue("calculationMappings"));
		IResultset resultSet = new OLAPResultSet(dimResultSet, uniqueNameToCalculation, referencedModel, mQueryContext, numAxes);
		if(executeEvent!=null)
		{
			logger.stopPerfDebug(executeEvent, "Finished post processing");
		}
		
		return resultSet;
	}

	/**
	 * Get the backing IMember from your dimensional data provider's record for the member.
	 * This passes in an IMemberRecord instance provided by the Dimensional Data Provider.
	 * It returns an IMember.
	 */
	IMember getMemberFromMemberRecord(IMemberRecord memberRecord)
	{
		String uniqueName = memberRecord.getUniqueName();
		// A repeated unique name returns the first member built for it, even if the new record
		// differs.
		IMember member = memberCache.get(uniqueName);
		if (member != null)
		{
			return member;
		}
		else
		{
			member = new ResultMember(memberRecord);
			memberCache.put(uniqueName, member);
			return member;
		}
	}
	
	
	/**
	 * A shared placeholder with no record, returned as the parent of any member that has one.
	 */
	private final IMember DUMMY_MEMBER = new ResultMember();
	/**
	 * An adapter over one member record; as an inner class it reads the enclosing executor's
	 * referencedModel and query context.
	 */
	private class ResultMember implements IMember
	{
		private IMemberRecord record;
		private ResultMember()
		{
		}
		public ResultMember(IMemberRecord memberRecord)
		{
			record = memberRecord;
		}
		public IAssociativeModel getReferencedModel()
		{
			return referencedModel;
		}
		public String getUniqueName()
		{
			return record.getUniqueName();
		}

		public String getCaption()
		{
			return record.getCaption();
		}
		public IMember getParentMember()
		{
			// A null parent unique name means a root member; otherwise the placeholder is returned
			// instead of a resolved parent.
			String pun = record.getParentUniqueName();
			if (pun == null)
			{
				//There's no parent
				return null;
			}
			return DUMMY_MEMBER;
		}
		public List<IMember> getChildMembers()
		{
			throw new UnsupportedOperationException();
		}
		public IHierarchy getHierarchy()
		{
			String hun = record.getHierarchyUniqueName();
			// The hierarchy is looked up anew on each call, through the model and the current
			// session.
			return referencedModel.getHierarchy(mQueryContext.getSession(), hun);
		}
		public IAttribute getAttribute()
		{
			final IHierarchy hierarchy = getHierarchy();
			final List<IAttribute> levels = hierarchy.getLevels();
			// A values hierarchy always maps to its first level, whatever the member depth.
			if(hierarchy.isValues())
				return levels.get(0);
			
			// Otherwise the depth indexes the level list, so a member at level number 2 gets
			// levels.get(2).
			return levels.get(getMemberDepth());
		}
		public int getMemberDepth()
		{
			return record.getLevelNumber();
		}
		public long getChildrenCardinality()
		{
			return record.getChildrenCardinality();
		}
		public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec)
		{
			throw new UnsupportedOperationException();
		}
		@Override
		public String toString()
		{
			return getUniqueName();
		}
	}
}
