package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDbDimension;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.HashSet;

/**
 * Child list of RMQuery nodes, one per query subject name; lookups match the "name" property
 * exactly, so a name resolves to at most the first child carrying it.
 */
public class RMQueryList extends RQPNode {
	/**
	 * Tells whether shortcuts are processed explicitly when deciding if a
	 * shortcut is treated as an alias.
	 */
	public static final String PROP_BOOLEAN_EXPLICIT_SHORTCUT_PROCESSING = "explicitShortcutProcessing";
	/**
	 * Set of wrapper query subjects registered with this list.
	 */
	public static final String PROP_OBJECT_QS_WRAPPER = "wrapperQuerySubjects";

	RMQueryList() {
		// package-private so only this package can create this object
	}

	public void setExplicitShortcutProcessing(boolean value) {
		setPropertyValue(PROP_BOOLEAN_EXPLICIT_SHORTCUT_PROCESSING, value);
	}

	public boolean getExplicitShortcutProcessing() {
		if (getPropertyValue(PROP_BOOLEAN_EXPLICIT_SHORTCUT_PROCESSING) == null)
			return false;
		// Compared by reference to Boolean.TRUE, so only a value autoboxed or stored as
		// Boolean.TRUE counts; a separately constructed Boolean(true) would read as false.
		return (getPropertyValue(PROP_BOOLEAN_EXPLICIT_SHORTCUT_PROCESSING) == Boolean.TRUE);
	}

	@Override
	public int getType() {
		return RQPNodeTypeEnum.RMQUERYLIST;
	}

	/**
	 * Returns an RMQuery with queryName specified.
	 * 
	 * @param name
	 *            Name of the RMQuery
	 * @return found RMQuery or null if not found
	 */
	public RMQuery getRMQuery(
	String name) {
		// Every child is cast to RMQuery, so this list must hold only RMQuery nodes; a child
		// without a "name" property fails on the compare below.
		for (int i = 0; i < getNumberChildren(); i++) {
			RMQuery rmQuery = (RMQuery) getChild(i);
			String qsName = (String) rmQuery.getPropertyValue("name");
			if (qsName.compareTo(name) == 0)
				return rmQuery;
		}
		return null;
	}

	/**
	 * Result is cached on the identifier when one is given, so later calls return the first answer
	 * even if shortcut processing is switched afterwards.
	 */
	private String getQuerySubjectName(
	V5BoundModelIdentifier v5Identifier,
	IMetadata qs) {

		//
		// if the identifier has already cached the name use it
		//
		if (v5Identifier != null && v5Identifier.getResolvedQSName() != null) {
			return v5Identifier.getResolvedQSName();
		}
		String qsName = null;

		IMetadata querySubject = qs;

		// 
		// If it's a dimension or measure dimension accessed via a shortcut,
		// use the target of the shortcut
		// 
		if ((querySubject instanceof IDbMeasureDimension || querySubject instanceof IDbDimension) && querySubject instanceof IAccessedViaShortcut
				&& ((IAccessedViaShortcut) querySubject).isAccessedViaShortcut()) {
			IMetadata sc = ((IAccessedViaShortcut) querySubject).getShortcut();
			// Dimensions reached through a shortcut are named after the shortcut target, not the
			// shortcut itself.
			querySubject = ((IShortcut) sc).getTarget();
		}

		qsName = getV5UniqueName(querySubject);
		//
		// Use the shortcut name when the shortcut is treated as an alias of a
		// query subject
		//
		IMetadata shortcut = querySubject;
		if (querySubject instanceof IAccessedViaShortcut) {
			IAccessedViaShortcut asc = (IAccessedViaShortcut) querySubject;
			if (asc.isAccessedViaShortcut()) {
				shortcut = asc.getShortcut();
			}
		}
		// Only when the shortcut acts as an alias of a real query subject does its own name
		// replace the target name, giving each alias its own RMQuery.
		boolean treatedAsAlias = RQPUtilities.isShortcutTreatedAsAlias(shortcut, getExplicitShortcutProcessing());
		if (treatedAsAlias && ((IShortcut) shortcut).getTarget() instanceof IQuerySubject) {
			qsName = getV5UniqueName(shortcut);
		}
		//
		// cache the answer in the identifier
		//
		if (v5Identifier != null) {
			v5Identifier.setResolvedQSName(qsName);
		}

		return qsName;
	}

	/**
	 * getRMQuery(IMetadata qs) Returns RMQuery node that already refered to
	 * by querySubject object or null if it doesn't exist yet.
	 * 
	 * @param qs
	 * @return
	 */
	public RMQuery getRMQuery(
	IMetadata qs) {

		if (qs != null) {
			// Passing null skips the cache, so every call recomputes the name for this object.
			String qsName = getQuerySubjectName(null, qs);
			if (null == qsName) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "RMQueryList.getRMQuery from metadata requires qsName");
			}
			RMQuery ret = getRMQuery(qsName);
			if (ret != null) {
				return ret;
			}
		}
		// can we find something whose query subject wrapper is this qs
		// (not just a v5 matching name, we want it to be the same object instance)
		for (int i = 0; i < getNumberChildren(); i++) {
			RMQuery rmQuery = (RMQuery) getChild(i);
			IMetadata mObj = (IMetadata) rmQuery.getPropertyValue("querySubjectWrapper");
			if (qs == mObj)
				return rmQuery;
		}
		return null;
	}

	/**
	 * getRMQuery(V5BoundModelIdentifier v5Identifier) Returns RMQuery node that
	 * already refered to by v5Identifier or null if it doesn't exist yet
	 * 
	 * @param v5Identifier
	 * 
	 */
	public RMQuery getRMQuery(
	V5BoundModelIdentifier v5Identifier) {

		RMQuery rmQuery = null;

		// Get query subject
		IQuerySubject qs = v5Identifier.getQuerySubject();
		if (qs != null) {
			String qsName = getQuerySubjectName(v5Identifier, qs);

			rmQuery = getRMQuery(qsName);
		}

		return rmQuery;
	}

	public RMQuery getRMQuery(
	RMQueryItemRef rmQueryItemRef) {
		return getRMQuery(rmQueryItemRef.getRMQueryName());
	}

	public RMQuery getRMQuery(
	IXQEQueryNode node) {
		// Only identifier and item-reference nodes can name an RMQuery; every other node type
		// yields null.
		switch (node.getType()) {

			case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
				return getRMQuery((V5BoundModelIdentifier) node);
			case RQPNodeTypeEnum.RMQUERYITEMREF:
				return getRMQuery((RMQueryItemRef) node);
			default:
				return null;
		}
	}

	/**
	 * Creates a new RMQuery for the query subject of the identifier and adds
	 * it to this list.
	 * 
	 * @param v5Identifier
	 * @param environment
	 * @return RMQuery
	 */
	public RMQuery createRMQuery(
	V5BoundModelIdentifier v5Identifier,
	PlanningEnvironment environment) {

		// Get query subject
		IQuerySubject qs = v5Identifier.getQuerySubject();
		return createRMQuery(v5Identifier, qs, environment);
	}

	public RMQuery createRMQuery(
	V5BoundModelIdentifier v5Identifier,
	IQuerySubject qs,
	PlanningEnvironment environment) {

		RMQuery rmQuery = null;
		// The name is computed before the node is built so that alias detection below compares it
		// against the query subject's own unique name.
		String qsName = getQuerySubjectName(v5Identifier, qs);
		boolean isSQSQuerySubject = false;
		// Summary query subjects may only be query operations or model query subjects, and may not
		// have determinants; both cases throw.
		if (SummaryQuerySubjectUtilities.isSummaryQuerySubject(qs)) {
			isSQSQuerySubject = true;
			IQuerySubject.QuerySubjectTypeEnum qsType = qs.getQuerySubjectType();
			// store as a summary Query Operation or summary Model Query Subject
			if (qsType == IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION) {
				rmQuery = (RMQuery) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMQUERYOPERATION);
			} else if (qsType == IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT) {
				rmQuery = (RMQuery) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMMODELQUERYASVIEW);
			} else {
				throw new XQERuntimeException(XQEMessageKeys.PLN_SummaryQuerySubjectIsNotModelQS, qs.getID());
			}
			rmQuery.setPropertyValue("sqsOwner", qs);
		} else {
			rmQuery = (RMQuery) environment.getNodeFactory().createNode(getRMQueryType(qs));
		}

		if (hasDeterminants(qs)) {
			// It is an error to process a SQS query subject that has
			// determinants
			if (isSQSQuerySubject) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_SummaryQuerySubjectDeterminantNotSupported, qs.getID());
			}
			rmQuery.setPropertyValue("hasDeterminant", "true");
		}
		// Added before populate so the new node can reach this list and the planning environment
		// through its parent chain.
		addChild(rmQuery);
		String[] parts;
		try {
			parts = UniqueNameParser.parse(qsName, -1);
		} catch (UniqueNameParserException e) {
			throw new XQERuntimeException(e);
		}
		// make note of alias names for later
		if (!qsName.equals(getV5UniqueName(qs))) {
			rmQuery.setPropertyValue("isAlias", "True");
		}
		rmQuery.setNameParts(parts);
		rmQuery.setName(qsName);
		rmQuery.setQuerySubject(qs, environment);		
		rmQuery.populate(environment);
		return rmQuery;
	}

	/**
	 * For a Shortcut we set the name to the V5 name of the shortcut.
	 * 
	 * @param qs
	 *            IMetadata representing an IQuerySubject or an IShortcut pointing to
	 *            an IQuerySubject.
	 * @return UniqueName in V5 syntax.
	 */
	private String getV5UniqueName(
	IMetadata qs) {

		// Without an environment or metadata connection, the object's own unique name is used
		// instead.
		PlanningEnvironment environment = (PlanningEnvironment) getPlanningEnvironment();

		if (environment == null) {
			return qs.getV5UniqueName();
		}

		MetadataConnection mdConn = environment.getMetadataConnection();

		if (mdConn == null) {
			return qs.getV5UniqueName();
		}

		return mdConn.getV5UniqueName(qs);
	}

	/**
	 * Return the RMQuery node type matching the query subject type.
	 */
	private int getRMQueryType(
	IQuerySubject qs) {
		// Any type not listed, including an unset type, reaches the throw below.
		switch (qs.getQuerySubjectType()) {
			case STOREDPROCEDURE:
				return RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE;

			case QUERYOPERATION:
				return RQPNodeTypeEnum.RMQUERYOPERATION;

			case MODELQUERYSUBJECT:
				return RQPNodeTypeEnum.RMMODELQUERYASVIEW;
			case DBQSASVIEW:
				return RQPNodeTypeEnum.RMSQLASVIEW;

			case DBQSWITHCALCULATIONFILTER:
				return RQPNodeTypeEnum.RMSQLCALCFILTER;
		}
		// Undefined query subject type throw an exception
		throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "Undefined query subject type");
	}

	private boolean hasDeterminants(
	IQuerySubject qs) {
		return (qs.getDeterminants() != null && !qs.getDeterminants().isEmpty());
	}

	/**
	 * @param findQS
	 *            A wrapper query subject to register with this list
	 */
	public void addWrapperQuerySubject(
	IQuerySubject findQS) {
		// The set is created lazily on first registration; duplicates are ignored by the set.
		HashSet<IQuerySubject> st = (HashSet) getPropertyValue(RMQueryList.PROP_OBJECT_QS_WRAPPER);

		if (st == null) {
			st = new HashSet<IQuerySubject>();
			setPropertyValue(PROP_OBJECT_QS_WRAPPER, st);
		}
		st.add(findQS);

	}

}
