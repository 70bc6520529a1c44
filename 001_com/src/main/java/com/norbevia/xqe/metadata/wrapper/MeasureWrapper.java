/*
 * Wraps a provider IMeasure and copies its descriptive properties into the inherited Measure
 * fields once, at construction. Children are copied on the first getChildren call. Lookups such as
 * properties, aggregate rules, unique ID and scope relationships are delegated to the wrapped
 * measure and return neutral defaults when nothing is wrapped. State that belongs to one query
 * (binary expression, resolved aggregate, allocation rule, per-dimension scope overrides, level
 * apply-to values, refined flag) lives only in the wrapper. The resolved aggregate and allocation
 * rule take precedence over the wrapped measure's values when set.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.rsapi.RSAPIUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The MeasureWrapper wraps an IMeasure. Obtains values from IMeasure and also need to do
 * things like refine the memebrs based on the actually query.
 */
public class MeasureWrapper extends Measure implements IMeasureWrapper {
	/**
	 * Null only when the no-argument constructor is used, which is why every delegating getter
	 * checks it before use.
	 */
	private IMeasure measure;
	private IXQEQueryNode binaryExpression;
	private String v5AggregateAttribute;
	
	/**
	 * The no-argument constructor sets this to false; otherwise it changes only through
	 * setReUseable.
	 */
	private boolean reUseable = true;
	
	/**
	 * Write half of a fair read-write lock; the read half is not kept, so only additions to
	 * scopeRelationships are serialised by it.
	 */
	private Lock scopeRelationshipWriteLock;
	private List<IScopeRelationship> scopeRelationships; 	// created once; additions are guarded by scopeRelationshipWriteLock
	
	/**
	 * When non-null, getRegularAggregate returns this instead of the value copied from the wrapped
	 * measure.
	 */
	private AggregateTypeEnum resolvedRegularAggregate = null;

	private boolean refined = false;
	
	/**
	 * Explicit rule from setAllocationRule; null means getAllocationRule falls back to the wrapped
	 * measure or DEFAULT.
	 */
	private AllocationRule allocationRule = null;
	
	/**
	 * Level position overrides keyed by dimension; getOverrideScope returns null for a dimension
	 * with no entry.
	 */
	private Map<IDimension, Integer> scopeOverride = new HashMap<IDimension, Integer>();
	
	/**
	 * Keyed by a level's V5 unique name; a later addLevelApplyTo for the same name replaces the
	 * earlier value.
	 */
	private Map<String, String> levelApplyTo = new HashMap<String, String>();
	
	/** Creates a measure that wraps no IMeasure.
	 */
	public MeasureWrapper() {
		// Nothing is wrapped, so properties and children count as initialised up front; otherwise
		// initialiseProperties or initialiseChildren would dereference a null measure.
		initialisedProperties= true;
		initialisedChildren = true;
		reUseable = false;
		ReadWriteLock lock = new ReentrantReadWriteLock(true);
		scopeRelationshipWriteLock = lock.writeLock();
		// Starting with an empty list makes initializeScopeRelationship treat the relationships as
		// already loaded, so it never reads the null measure.
		scopeRelationships = new ArrayList<IScopeRelationship>();
	}
	
	/** Used to return a measure wrapped version of a measure.
	 * @param mMeasure The measure being wrapped
	 */
	public MeasureWrapper(IMeasure mMeasure) {
		this.measure = mMeasure;
		// Copies properties immediately, so mMeasure must be non-null. scopeRelationships stays
		// null here, so the first scope lookup wraps the measure's relationships.
		initialiseProperties();
		ReadWriteLock lock = new ReentrantReadWriteLock(true);
		scopeRelationshipWriteLock = lock.writeLock();
	}

	/** Get the children for this measure.
	 * @see com.norbevia.xqe.metadata.IMetadata#getChildren()
	 */
	public List<IMember> getChildren() {
		// Children are copied on first access only; the no-argument constructor pre-sets the flag,
		// so nothing is loaded for an unwrapped measure.
		if (!initialisedChildren) {
			initialiseChildren();
		}

		return super.getChildren();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.wrapper.ICubeSpaceObjectWrapper#getDimension()
	 */
	public IDimension getDimension() {
		return getLevel().getHierarchy().getDimension();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.wrapper.ICubeSpaceObjectWrapper#getHierarchy()
	 */
	public IHierarchy getHierarchy() {
		return getDimension().getDefaultHierarchy();
	}

	/** Initialises properties of the measure based on the IMeasure being wrapped.
	 */
	protected synchronized void initialiseProperties() {
		// Makes repeated calls no-ops and is what protects the no-argument constructor, which sets
		// this flag before any measure could be read.
		if (initialisedProperties) {
			return;
		}
		
		this.setPrecision(measure.getPrecision());
		
		setRegularAggregate(measure.getRegularAggregate());

		setScale(measure.getScale());

		setSemiAggregate(measure.getSemiAggregate());
		
		setUnits(measure.getUnits());
		
		this.v5UniqueName = measure.getV5UniqueName();
		
		setRollupType(measure.getRollupType());
		
		setSuppressed(measure.isSuppressed());
		
		setType(measure.getType());

		setConnection(measure.getConnection());
		
		dataType = measure.getDataType();
		
		// Only the null state is carried over; a non-null wrapped measure leaves the wrapper's
		// inherited state untouched.
		if (measure.isNull()) {
			setNull();
		}
		
		caption = measure.getCaptionValue().getString();
		
		description = measure.getDescription();	
		
		parentLevelNumber = measure.getParentLevelNumber();
		
		initialisedProperties = true;
		
		// Each wrapper reports exactly one parent.
		numberOfParents = 1;
	}
	
	protected synchronized void initialiseChildren() {
		// Only children that are provider Member instances are added; other IMember
		// implementations are skipped.
		for (IMember child : measure.getChildMembers()) {
			if (child instanceof Member) {
				this.addChild((Member)child);
			}
		}

		initialisedChildren = true;
	}

	/** Return the level who decides the height of this measure.
	 * @see com.norbevia.xqe.metadata.wrapper.ICubeSpaceObjectWrapper#getLevel()
	 */
	public synchronized ILevel getLevel() {
		// Computed on first call and cached in the inherited level field for later calls.
		if (this.level == null) {
			this.level = getHierarchy().getLevel(0);
		}
		return level;
	}

	/** True.
	 * @see com.norbevia.xqe.metadata.IMetadata#isDMR()
	 */
	public boolean isDMR() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.wrapper.ICubeSpaceObjectWrapper#toString()
	 */
	public String toString() {
		return getUniqueName();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.wrapper.ICubeSpaceObjectWrapper#getProperty(java.lang.String)
	 */
	public Object getProperty(String propertyName) {
		// "usage" always reports FACT, even for an unwrapped measure; every other name is
		// delegated, or yields null when nothing is wrapped.
		if ("usage".equals(propertyName)) {
			return RSAPIUsage.FACT.toString();
		}
		
		if (measure != null) {
			return measure.getProperty(propertyName);
		}
		return null;
	}
	
	public IAggregateRule[] getAggregateRules() {
		if (measure != null) {
			return measure.getAggregateRules();
		}
		// An empty array rather than null, so callers can iterate without a check.
		return new IAggregateRule[0];
	}

	/*
	 * Wraps the scope relationships of the wrapped measure once.
	 */
	private synchronized void initializeScopeRelationship(){

		// already initialized or initializing
		if (scopeRelationships != null) { 
			return;
		}

		scopeRelationships = new ArrayList<IScopeRelationship>();
		// The cube is reached through this measure's dimension and is assumed to be a CubeWrapper.
		CubeWrapper cubeWrapper = (CubeWrapper) getDimension().getCube();
		for (IScopeRelationship sRel : measure.getScopeRelationships()) {
			ScopeRelationshipWrapper scopeRelWrapper;
			// Each provider relationship is wrapped by the cube and appended under the write lock.
			scopeRelWrapper = cubeWrapper.createScopeRelationship(sRel);
			try {
				scopeRelationshipWriteLock.lock();
				scopeRelationships.add(scopeRelWrapper); 
			} 
			finally{
				scopeRelationshipWriteLock.unlock();
			}
		} 
	}

	public AllocationRule getAllocationRule() {
	    // An explicit rule wins. Otherwise the instanceof test is false for a null measure, so an
	    // unwrapped measure gets DEFAULT.
	    if (allocationRule != null) {
	        return allocationRule;
	    }
	    
		if (measure instanceof IMeasure) {
			return measure.getAllocationRule();
		} else {
			return AllocationRule.DEFAULT;
		}
	}
	
	public void setAllocationRule(AllocationRule r) {
		this.allocationRule = r;
	}
	
	public IScopeRelationship getScopeRelationship(IMetadata otherMetadata) {

		initializeScopeRelationship();
		
		CubeWrapper cubeWrapper = (CubeWrapper) getDimension().getCube();
		
		// Resolves the other object by unique name to the cube's dimension wrapper, then unwraps
		// it, because the wrapped measure is queried with provider objects. An unknown dimension
		// yields null.
		IDimension dimWrapper = cubeWrapper.getDimension(otherMetadata.getUniqueName());  
		IMetadata wrappedDim = cubeWrapper.getWrapped(dimWrapper);
		if (wrappedDim == null)
			return null;

		if (measure == null) {
			return null;
		}

		IScopeRelationship scopeRelationship;
		
		scopeRelationship = measure.getScopeRelationship(wrappedDim);
		
		if ( scopeRelationship == null) {
			return null;
		}
		// The provider relationship is re-wrapped through the cube so callers only see wrapper
		// objects.
		return (IScopeRelationship) cubeWrapper.getWrapper(scopeRelationship);
	}
	
	/**
	 * Returns the unique id for this metadata object: the wrapped measure's
	 * unique ID, or the name when nothing is wrapped.
	 * 
	 * @return  the unique ID for this metadata object
	 */
	public String getUniqueID() {
		if (measure != null) {
			return measure.getUniqueID();
		}
		return getName();
	}
	
	public String getRegularAggregateV5Type() {
		if (measure != null) {
			// Uses the wrapped measure's own aggregate, ignoring any resolved override; an
			// unwrapped measure gives "unsupported".
			return measure.getRegularAggregate().toV5Type();
		}
		
		return "unsupported";
	}
	
	public IXQEQueryNode getBinaryExpression() {
		return binaryExpression;
	}
	
	public void setBinaryExpression(IXQEQueryNode binary) {
		this.binaryExpression = binary;
	}
	
	public String getV5AggregateAttribute() {
		return v5AggregateAttribute;
	}

	public void setV5AggregateAttribute(
			String aggregate) {
		this.v5AggregateAttribute = aggregate;
	}

	public IMeasure getWrapped() {
		return measure;
	}
	
	public boolean isReUseable() {
		return reUseable;
	}

	public void setReUseable(boolean reuse) {
		this.reUseable = reuse;
	}
	
	public boolean isFromSameDimension(
			com.norbevia.xqe.metadata.IMeasure o) {
		// The argument must be a MeasureWrapper, otherwise an exception is thrown. The two wrapped
		// measures' dimensions are compared by identity.
		if (!(o instanceof MeasureWrapper)) {
			throw new XQERuntimeException();
		}
		
		MeasureWrapper m = (MeasureWrapper) o;
		
		return m.getWrapped().getDimension() == measure.getDimension();
	}

	public IDimension getModelDimension() {
		if (measure != null) {
			return measure.getDimension();
		}
		return null;
	}
	
	public AggregateTypeEnum getResolvedRegularAggregate() {
		return this.resolvedRegularAggregate;
	}
	
	public void setResolvedRegularAggregate(AggregateTypeEnum resolved) {
		this.resolvedRegularAggregate = resolved;
	}
	
	@Override
	public AggregateTypeEnum getRegularAggregate() {
		// A resolved aggregate set during query processing takes precedence over the value copied
		// at construction.
		if (resolvedRegularAggregate != null) {
			return resolvedRegularAggregate;
		}
		
		return super.getRegularAggregate();
	}
	
	public void setRefined() {
		this.refined = true;
	}
	
	public boolean getRefined() {
		return this.refined;
	}

	public Integer getOverrideScope(IDimension d) {
		return scopeOverride.get(d);
	}

	public void setOverrideScope(IDimension d, Integer lvlPos) {
		this.scopeOverride.put(d, lvlPos);
	}
	
	public String getLevelApplyTo(String levelV5UniqueName) {
		return this.levelApplyTo.get(levelV5UniqueName);
	}
	
	public void addLevelApplyTo(String levelV5UniqueName, String at) {
		this.levelApplyTo.put(levelV5UniqueName, at);
	}
}
