/*
 * Models a relationship between two dimension ends whose scopes state, per measure, the lowest
 * hierarchy level the measure applies to. Model attributes are read lazily through queryValue and
 * cached in fields, and ends are bound through the connection. Scopes are built once into Scope
 * objects, each holding the MeasureScopes whose measure could be bound. getLowestLevel maps the
 * measure and hierarchy onto their target dimension, then walks the scopes for a matching measure
 * and hierarchy. The end-resolution helpers decide which end is the measures dimension.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;

class MFWScopeRelationship extends MFWMetadata implements IScopeRelationship {

	MFWScopeRelationship(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.SCOPE_RELATIONSHIP;
	}

	private String name = null;
	public String getName() {
		if (name == null) {
			name = queryValue(MFWModelRes.getInstance().RID_name);
		}
		return name;
	}

	private String id = null;
	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return id;
	}
	
	public String getUniqueID() {
		return getID();
	}
	
	private String leftRefObjId = null;
	public String getLeftRefObjectId() {
		if (leftRefObjId == null) {
			leftRefObjId = queryValue(MFWModelRes.getInstance().RID_leftrefobj);
		}
		return leftRefObjId;
	}
	private String rightRefObjId = null;
	public String getRightRefObjectId() {
		if (rightRefObjId == null) {
			rightRefObjId = queryValue(MFWModelRes.getInstance().RID_rightrefobj);
		}
		return rightRefObjId;
	}
	
	/**
	 * Each end is bound once and kept; shortcuts are not resolved here, and getNonMeasureDimension
	 * does that for its callers.
	 */
	private IMetadata leftRefObj = null;
	public IMetadata getLeftRefObject() {
		if (leftRefObj == null) {
			String left = getLeftRefObjectId();
			leftRefObj = getConnection().bindMetadataReference(left);
		}
		return leftRefObj;
	}
	private IMetadata rightRefObj = null;
	public IMetadata getRightRefObject() {
		if (rightRefObj == null) {
			String right = getRightRefObjectId();
			rightRefObj = getConnection().bindMetadataReference(right);
		}
		return rightRefObj;
	}
	
	private Enum<IRelationship.Cardinality> leftCard = null;
	public Enum<IRelationship.Cardinality> getLeftCardinality() {
		if (leftCard == null) {
			String leftMin = queryValue(MFWModelRes.getInstance().RID_leftmincard);
			String leftMax = queryValue(MFWModelRes.getInstance().RID_leftmaxcard);
			leftCard = getCardinality(leftMin, leftMax);
		}
		return leftCard;
	}

	private Enum<IRelationship.Cardinality> rightCard = null;
	public Enum<IRelationship.Cardinality> getRightCardinality() {
		if (rightCard == null) {
			String rightMin = queryValue(MFWModelRes.getInstance().RID_rightmincard);
			String rightMax = queryValue(MFWModelRes.getInstance().RID_rightmaxcard);
			rightCard = getCardinality(rightMin, rightMax);
		}
		return rightCard;
	}

	/**
	 * Accepts a min of "zero" or "one" and a max of "one" or "many"; for example "zero"/"many"
	 * gives ZERO_MANY. Any other pair, such as "many"/"one", throws an internal error.
	 */
	protected Enum<IRelationship.Cardinality> getCardinality(String min, String max) {
		if (min.equals("zero")) {
			if (max.equals("one")) {
				return IRelationship.Cardinality.ZERO_ONE;
			}
			else if (max.equals("many")) {
				return IRelationship.Cardinality.ZERO_MANY;
			}
		}
		else if (min.equals("one")) {
			if (max.equals("one")) {
				return IRelationship.Cardinality.ONE_ONE;
			}
			else if (max.equals("many")) {
				return IRelationship.Cardinality.ONE_MANY;
			}
		}
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "getCardinality():  Unexpected cardinality.");
	}

	private IDimension nonMeasureDimension = null;
	/**
	 * Prefers the right end, and the left end is examined only when the right end is the measures
	 * dimension. Either lookup throws if that end does not resolve to a dimension.
	 */
	public IDimension getNonMeasureDimension() {
		if (nonMeasureDimension == null) {
			IDimension nonMeasureDim = getNonMeasureDimension(getRightRefObject());
			if (nonMeasureDim == null) {
				nonMeasureDim = getNonMeasureDimension(getLeftRefObject());
			}
			nonMeasureDimension = nonMeasureDim;
		}
		return nonMeasureDimension;
	}

	/**
	 * The first measure scope whose measure equals the target-mapped measure, and whose level lies
	 * in a matching hierarchy, decides the result: null if the measure is excluded, otherwise that
	 * level. When the hierarchy was mapped to a target dimension, a scope in either the input or
	 * the target hierarchy matches. The level is then returned as the same-named level of the
	 * input hierarchy, or null if there is none. With no match, the last level in the input
	 * hierarchy's list is returned.
	 */
	public ILevel getLowestLevel(IMeasure measureItem, ILevel levelOfDimension) {
		IHierarchy inHierarchy = levelOfDimension.getHierarchy();
		// targetHierarchy is the same object as inHierarchy when the dimension has no separate
		// target, and this selects the simpler branches below.
		IHierarchy targetHierarchy = getHierarchyTarget(levelOfDimension.getHierarchy());
		measureItem = getMeasureTarget(measureItem);

		for (Scope scope : getScopes()) {
			for (MeasureScope measureScope : scope.getMeasureScopes()) {
				if (measureScope.getMeasure().equals(measureItem)) {
					// an excluded measure has no lowest level in a matching scope
					if (measureScope.isMeasureExcluded()) {
						if (targetHierarchy==inHierarchy) {
							if (inHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy())) {
								return null;
							} else {
								continue;
							}
						} else {
							if (targetHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy()) ||
									inHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy())) {
								return null;
							}
						}
					}
					else {
						if (targetHierarchy==inHierarchy) {
							if (inHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy())) {
								return (ILevel) scope.getLevelRef();
							} else {
								continue;
							}
						} else {
							if (targetHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy()) ||
									inHierarchy.equals(((ILevel) scope.getLevelRef()).getHierarchy())) {
								// A matched level may belong to the target hierarchy, so its
								// same-named counterpart in the input hierarchy is returned
								// instead.
								return findLevel(inHierarchy, scope.getLevelRef());
							}
						}
					}
				}
			}
		}
		// No scope covers this measure and hierarchy, so the measure applies down to the last
		// listed level; the hierarchy must have at least one level.
		List<ILevel> levels = inHierarchy.getLevels();
		ILevel level = levels.get(levels.size() - 1);
		return level;
	}
	/**
	 * Matches by name only and returns the first level whose name equals that of inLevel.
	 */
	private ILevel findLevel(IHierarchy inHierarchy, IMetadata inLevel) {
		for (ILevel level : inHierarchy.getLevels()) {
			if (level.getName().equals(inLevel.getName())) {
				return level;
			}
		}
		return null;
	}

	private IHierarchy getHierarchyTarget(IHierarchy hierarchy) {
		// when the dimension has a different target dimension, use the same-named hierarchy of the target
		IDimension measureDim = hierarchy.getDimension();
		IDimension targetDim = MetadataUtil.getTargetDim( measureDim);
		// Identity comparison: a distinct target dimension object triggers the name search, and if
		// no child hierarchy has that name the original is returned.
		if (targetDim != measureDim) {
			for (Object h : targetDim.getChildMetadataObjects()) {
				if (h instanceof IHierarchy && ((IMetadata)h).getName().equals(hierarchy.getName())) {
					hierarchy = (IHierarchy)h;
					break;
				}
			}
		}
		return hierarchy;
	}

	private IMeasure getMeasureTarget(IMeasure measureItem) {
		// when the dimension has a different target dimension, use the same-named measure of the target
		IDimension measureDim = measureItem.getDimension();
		IDimension targetDim = MetadataUtil.getTargetDim( measureDim);
		if (targetDim != measureDim) {
			// Searches descendants rather than only children, so nested measures are found; the
			// first name match wins, otherwise the original measure is kept.
			for (Object m : targetDim.getDescendantMetadataObjectsSkipFolders()) {
				if (m instanceof IMeasure && ((IMetadata)m).getName().equals(measureItem.getName())) {
					measureItem = (IMeasure)m;
					break;
				}
			}
		}
		return measureItem;
	}

	private Scope[] scopes = null;
	/**
	 * Built once on first use, and constructing each Scope also binds the measures of all its
	 * measure scopes.
	 */
	private Scope[] getScopes() {
		if (scopes==null) {
			ArrayList<Scope> scps = new ArrayList<Scope>();
			MFWMultiRequestHandle[] scopeHandles = queryHandles(MFWModelRes.getInstance().RID_scope);
			for (MFWMultiRequestHandle handle : scopeHandles) {
				Scope newScope = new Scope(getConnection(), new MFWMultiRequestHandle[] { handle });
				scps.add(newScope);
			}
			Scope[] sArray = new Scope[scps.size()];
			scps.toArray(sArray);
			scopes = sArray;
		}
		return scopes;
	}

	/**
	 * One scope of the relationship: a level reference bound lazily, plus measure scopes read
	 * eagerly in the constructor.
	 */
	class Scope extends MFWMetadata {
		private IMetadata levelRef;
		ArrayList<MeasureScope> measureScopes = null;
		final String toString;

		Scope(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
			super(mfwConnection, mfwHandles);
			// Child handles and the toString text both come from the first handle only.
			MFWMultiRequestHandle[] measureScopeHandles = queryHandles(mfwHandles[0], MFWModelRes.getInstance().RID_measureScope);
			toString = mfwHandles[0].toString();
			measureScopes = new ArrayList<MeasureScope>(measureScopeHandles.length);
			for (MFWMultiRequestHandle handle : measureScopeHandles) {
				MeasureScope measureScope = new MeasureScope(getConnection(), new MFWMultiRequestHandle[] {handle});
				IMeasure measure = measureScope.getMeasure();
				// Measure scopes whose measure cannot be bound or names a dimension are dropped
				// here. getMeasureScopes therefore holds only entries with a non-null measure,
				// which getLowestLevel relies on when it calls equals.
				if (measure!=null) {
					measureScopes.add(measureScope);
				}
			}
		}

		IMetadata getLevelRef() {
			if (levelRef==null) {
				String levelId = queryValue(MFWModelRes.getInstance().RID_levelRef);
				levelRef = getConnection().bindMetadataReference(levelId);
			}
			return levelRef;
		}
		List<MeasureScope> getMeasureScopes() {
			return measureScopes;
		}

		public String toString() {
			return toString;
		}
	}

	private class MeasureScope extends MFWMetadata {
		MeasureScope(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
			super(mfwConnection, mfwHandles);
		}

		private IMeasure measure;
		/**
		 * A binding failure or a dimension reference is logged as a warning and yields null
		 * without caching. Other runtime errors propagate, and a bound object that is null is an
		 * internal error.
		 */
		IMeasure getMeasure() {
			if (measure==null) {
				final XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "3rdParty", LogLevel.WARN);
				String measureId = queryValue(MFWModelRes.getInstance().RID_refobj);
				IMetadata metadata = null;
				try {
					metadata = getConnection().bindMetadataReference(measureId);
				}
				catch(MetadataBindingException ex) {
					logger.log("The model MeasureScope should refer to a valid measure");
					return null;
				}
				catch (XQERuntimeException e) {
					throw e;
				}
				if (metadata instanceof IDimension) {
					logger.log("The model MeasureScope should refer to a measure, not a dimension");
					return null;
				}
				measure = (IMeasure) metadata;
				if (measure==null) {
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "MeasureScope must have a 'refObj'");
				}
			}
			return measure;
		}

		private Boolean excluded = null;
		/**
		 * A missing attribute is an internal error; otherwise parseBoolean gives true only for
		 * "true" in any letter case, so any other text means included.
		 */
		boolean isMeasureExcluded() {
			if (excluded==null) {
				String isExcluded = queryValue(MFWModelRes.getInstance().RID_excluded);
				if (isExcluded==null) {
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "MeasureScope must have an 'excluded' attribute.");					
				}
				Boolean ex = Boolean.parseBoolean(isExcluded);
				excluded = ex;
			}
			return excluded;
		}

		public String toString() {
			return getHandle().toString();
		}

	}

	/**
	 * Unwraps one shortcut level: an MFWShortcut through getTargetWithShortcut, any other shortcut
	 * through getTarget. The result must be a dimension or an internal error is thrown. The
	 * measures dimension maps to null, and any other dimension maps to itself.
	 */
	private IDimension getNonMeasureDimension(IMetadata metadata) {
		IDimension dimension = null;
		if (metadata instanceof MFWShortcut) {
			MFWShortcut shortCut = (MFWShortcut) metadata;
			metadata = shortCut.getTargetWithShortcut();
		} else if (metadata.getObjectType() == MetadataType.SHORTCUT) {
			IShortcut shortCut = (IShortcut) metadata;
			metadata = shortCut.getTarget();
		} 
		if (metadata.getObjectType() == MetadataType.DIMENSION) {
			dimension = (IDimension) metadata;
			if (dimension.isMeasuresDimension())
				return null;
			else
				return dimension;
		} else {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Ref object should be a dimension");
		}
	}

	public IDimension getMeasureDimension() {
		// When the right end, resolved through any shortcut, is the non-measure dimension, the left
		// end is taken as the measures dimension.
		if (getNonMeasureDimension(getRightRefObject()) != null) {
			return (IDimension) getLeftRefObject();
		} else {
			// Here the right end is the measures dimension, so it is returned, unwrapped when it
			// is an MFWShortcut.
			IMetadata rightRefObject = getRightRefObject();
			if (rightRefObject instanceof MFWShortcut) 
				rightRefObject = ((MFWShortcut)rightRefObject).getTargetWithShortcut();
			return (IDimension) rightRefObject;
		}
	}
	
	static final long serialVersionUID = 7647274105530911872L;
}
