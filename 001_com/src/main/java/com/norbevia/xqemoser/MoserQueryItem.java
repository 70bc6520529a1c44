/*
 * Represents one query item of a Moser query subject, holding its metadata as plain fields that
 * are set during loading and read back through the metadata interfaces. Usage, regular aggregate,
 * format and facet are passed through the parent module's metadata connection so the connection
 * can substitute its own value, and the expression is first looked up as a per-unique-ID override.
 * These lookups depend on setQuerySubject having linked a subject with a module.
 * getIdForExpression and getIdForExpressionAlt build dotted ids only for items of the connection's
 * top-level module. The lazily built level and the resolved datatype are assigned under the
 * object's lock.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqemoser.time.MoserTimePeriod;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A QueryItem for the Moser Connection.
 */
public class MoserQueryItem extends MoserBaseMetadata implements IQueryItemOfQuerySubject {

	protected MoserQuerySubject parentQS;
	protected String uniqueId;
	protected String v5UniqueName;
	protected String usage;
	protected String expression;
	protected String format;
	/**
	 * Volatile so a datatype stored inside setResolvedDataType's lock is visible to unsynchronized
	 * getDataType readers; setDataType writes it without the lock and can replace it.
	 */
	protected volatile IDataType datatype = null;
	/**
	 * Null means never set: isNullable then reports false, while getIsNullable returns the null
	 * itself.
	 */
	protected Boolean nullable;
	protected String regularAggrType;
	protected MoserFacet facet;
	protected String label;
    private boolean isUsedAsJoinKey = false;
	/**
	 * Built on first call to getOrCreateLevel and reused by every later call.
	 */
	private MoserLevel level;
	private String mOriginalExpression;
	/**
	 * When null, getUniqueName falls back to the item name.
	 */
	private String uniqueName;
	/**
	 * Only appended to by addTimePeriod; getTimePeriods hands out copies, never this list.
	 */
	private List<MoserTimePeriod> timePeriods = new ArrayList<>();
	protected String splitRef;
	private Object mBinaryExpression;
	protected JSONObject facetDefinition;
	protected boolean bFromEmbeddedModule = false;

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel( String aLabel ) {
		label = aLabel;
	}

	public MoserQueryItem( long id, String n, int location ) {
		super( id, n, location );
		objectType = MetadataType.QUERY_ITEM;
	}

	@Override
	public String getUsage() {
		// override the usage if necessary:
		if( parentQS != null && parentQS.parentModule != null ) {
		    // The connection's getPropertyOverride receives the stored value, this item and the
		    // property key, and its result is returned in place of the stored usage; without a
		    // linked subject and module the stored value is returned as is.
		    return parentQS.parentModule.getMetadataConnection().getPropertyOverride( usage, this, "usage" );
		}
		return usage;
	}


	public void setUsage( String u ) {
		usage = u;
	}

	@Override
	public String getExpression() {
	    // Called before any lookup, and unlike the other overridable getters there is no null
	    // check here, so a query subject must already be set.
	    parentQS.throwIfError();
		MetadataConnection mc = parentQS.getConnection();
		// Only a Moser connection is asked for an override; a non-null override for this item's
		// unique ID replaces the stored expression, and null means none exists.
		if( mc instanceof MoserMetadataConnection ) {
			MoserMetadataConnection mmc = (MoserMetadataConnection)mc;
			String expr = mmc.getExpressionOverride( getUniqueID() );
			if( expr != null ) {
				return expr;
			}
		}
		return expression;
	}

	public void setExpression( String expr ) {
		expression = expr;
	}

	@Override
	public ILevel getLevel() {
		return null;
	}

	@Override
	public IHierarchy getHierarchy() {
		return null;
	}

    @Override
    public boolean isFact()
    {
        // Uses the possibly overridden usage, so a connection override can make an item a fact or
        // stop it being one.
        return MetadataConstants.FACT.equals(getUsage());
    }

	@Override
	public IQuerySubject getQuerySubject() {
		return parentQS;
	}

	public void setQuerySubject( MoserQuerySubject qs ) {
		parentQS = qs;
	}

	@Override
	public String getRegularAggregate() {
		if( parentQS != null && parentQS.parentModule != null ) {
			return parentQS.parentModule.getMetadataConnection().getPropertyOverride( regularAggrType,
					this, "regularAggregate" );
		}
		return regularAggrType;
	}

	public void setRegularAggregate( String agg ) {
		regularAggrType = agg;
	}

	@Override
	public String getSemiAggregate() {
		return null;
	}

	@Override
	public boolean isNullable() {
		// An unset flag is reported as not nullable.
		if( nullable == null ) {
			return false;
		} else {
			return nullable.booleanValue();
		}
	}

	public void setIsNullable( boolean b ) {
		this.nullable = b;
	}

	public Boolean getIsNullable(){
		return nullable;
	}

	@Override
	public int getDatatypeSize() {
		return 0;
	}

	@Override
	public int getDatatypePrecision() {
		return 0;
	}

	@Override
	public int getDatatypeScale() {
		return 0;
	}

	@Override
	public String getDatatypeName() {
		return null;
	}

	public void setFormat( String f ) {
		format = f;
	}

	@Override
	public String getFormat() {
		if( parentQS != null && parentQS.parentModule != null ) {
			return parentQS.parentModule.getMetadataConnection().getPropertyOverride(
					format, this, "format" );
		}
		return format;
	}

	@Override
	public String getCurrency() {
		return null;
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public boolean isBusinessKey() {
		return false;
	}

	@Override
	public String getExpressionOrExternalName() {
		// No separate external name is kept, so this is the same possibly overridden expression as
		// getExpression.
		return getExpression();
	}

	@Override
	public String getUniqueName() {
		// An explicitly set unique name wins; otherwise the plain item name serves as the unique
		// name.
		if (uniqueName != null)
			return uniqueName;
		return name;
	}

	protected void setUniqueName(String extName) {
		uniqueName = extName;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	@Override
	public Object getProperty( String propertyName ) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return datatype;
	}

	public void setDataType( IDataType dt ) {
		this.datatype = dt;
	}

	@Override
	public MetadataConnection getConnection() {
		// Follows subject, then module, then connection with no null checks, so a subject with a
		// parent module must be linked.
		MoserQuerySubject qs = (MoserQuerySubject) getQuerySubject();
		MoserModule theModule = qs.getParentModule();
		return theModule.getMetadataConnection();
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	@Override
	public String getV5UniqueName() {
		return v5UniqueName;
	}

	public void setV5UniqueName( String v5UName ) {
		v5UniqueName = v5UName;
	}

	@Override
	public String getID() {
		return getUniqueID();
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return uniqueId;
	}

	public void setUniqueID( String uid ) {
		uniqueId = uid;
	}

	@Override
	public String getCaption() {
		if( label != null ) {
			return label;
		}
		return name;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	@Override
	public void setParentMetadataObject( IMetadata parent ) {
		// do nothing for now
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public int compareTo( Object o ) {
		return doCompareTo( o );
	}

	@Override
	public IFacet getFacet() {
		if( parentQS != null && parentQS.parentModule != null ) {
			// Same override path as the string properties: the connection's getFacetOverride is
			// given the stored facet and this item.
			return parentQS.parentModule.getMetadataConnection().getFacetOverride( facet, this );
		}
		return facet;
	}

	public void setFacet( MoserFacet f ) {
		facet = f;
	}

	@Override
	public String getIdForExpression() {
		/*
		 * See documentation of this method in:
		 *   com.norbevia.xqe.metadata.IQueryItemOfQuerySubject
		 */
		MoserQuerySubject qs = (MoserQuerySubject) getQuerySubject();
		MoserModule theModule = qs.getParentModule();
		MoserMetadataConnection mc = theModule.getMetadataConnection();
		// Items of any module other than the connection's own get no id; this check is stricter
		// than isTopModule, which also accepts an embedded wrapper's source module.
		if (theModule != mc.getModule()) {
			return null;
		}

		// Example: container C, module identifier M, subject Orders and item Qty give
		// C.M.Orders.Qty.
		return theModule.getContainer() + "." + theModule.getIdentifier() + "." + qs.getName() + "."
				+ getName();
	}

	/**
	 * @return the id of this query item for use in an expression using the "alternate" format; this is the
	 * 			id known by the user; NULL if the item's module is not the top-level module
	 */
	public String getIdForExpressionAlt() {
		MoserQuerySubject qs = (MoserQuerySubject) getQuerySubject();
		MoserModule theModule = qs.getParentModule();
		MoserMetadataConnection mc = theModule.getMetadataConnection();
		if (!isTopModule(theModule, mc)) {
			return null;
		}
		String id = getUniqueID();
		// Replaces every literal occurrence of the module's unique name in the unique ID; e.g.
		// unique ID mod1.Orders.Qty, module unique name mod1, container C and identifier M yield
		// C.M.Orders.Qty, and an ID without that name comes back unchanged.
		id = id.replace(theModule.getUniqueName(), theModule.getContainer() + "." + theModule.getIdentifier());

		return id;
	}

	/**
	 * The top-level module is either:
	 *  - the connection's module
	 *  - the source module of an embedded module wrapper used by the connection
	 *
	 * @param theModule
	 * @param mc
	 * @return true if theModule is the top-level module
	 */
	protected static boolean isTopModule(MoserModule theModule, MoserMetadataConnection mc) {
		MoserModule mcModule = mc.getModule();
		if (theModule == mcModule) {
			return true;
		} else if (mcModule instanceof MoserEmbeddedModuleWrapper) {
			// For an embedded wrapper the item's module is compared, by identity, with the module
			// of the wrapper's source connection.
			return theModule == ((MoserEmbeddedModuleWrapper) mcModule).srcMetadataConnection.getModule();
		}
		return false;
	}

	/**
	 * Sets the datatype under a lock, ignoring null and ignoring any
	 * attempt to reset a datatype that has already been set.
	 * @param dt
	 */
    public synchronized void setResolvedDataType(IDataType dt)
    {
        // A null argument is ignored and the first non-null datatype is kept; setDataType does not
        // take this lock and can still overwrite it.
        if ((dt == null)||(datatype != null)) {
	        return;
        }

        datatype = dt;
    }

    /**
     * Set true if this is used in a join
     * @param b
     */
    public void setIsUsedAsJoinKey(final boolean b){
        this.isUsedAsJoinKey = b;
    }

    /**
     * @return true if used in a join
     */
    public boolean getIsUsedAsJoinKey(){
        return this.isUsedAsJoinKey;
    }

	/**
	 * Lazily creates a dimension with a single hierarchy and a single leaf level
	 * for this query item.
	 *
	 * @return Level associated with this query item.
	 */
	public synchronized MoserLevel getOrCreateLevel() {
		if( level == null ) {
			// dimension name is derived from the parent QS and this item:
			String dimName = parentQS.getName() + "_" + getName();
			MoserModule module = parentQS.getParentModule();
			// The dimension's id is drawn from the connection's id sequence, so each call that
			// builds a level consumes one id here.
			MoserDimension dim = new MoserDimension( module.getMetadataConnection().getNextId(), dimName );
			// add hierarchy
			String hierId = getName();
			MoserHierarchy hier = MoserModuleUtil.createMoserHierarchy(module.getMetadataConnection(), dim, hierId, parentQS, null);
			// add level
			int[] index = { 1 };
			String lvlId = getName();
			level = MoserModuleUtil.createMoserLevel(module.getMetadataConnection(), hier, lvlId, index, this, parentQS, null);
			// Flagged after creation; later calls return this same level and do not rebuild or
			// re-flag it.
			level.bLeaf = true;
		}
		return level;
	}

	public void setOriginalExpression( String expr ) {
		mOriginalExpression = expr;
	}

	public String getOriginalExpression() {
		return mOriginalExpression;
	}

	public void addTimePeriod( MoserTimePeriod p ) {
		timePeriods.add( p );
	}

	public List<MoserTimePeriod> getTimePeriods() {
		// Returns a fresh list on each call, so callers cannot alter the stored periods, though
		// the period objects themselves are shared.
		return new ArrayList<>( timePeriods );
	}

	protected void setSplitRef( String r ) {
		splitRef = r;
	}

	public String getSplitRef() {
		return splitRef;
	}

	public Object getBinaryExpression() {
		return mBinaryExpression;
	}

	public void setBinaryExpression(Object expr ) {
		mBinaryExpression = expr;
	}

	public boolean inEmbeddedModule() {
		return bFromEmbeddedModule;
	}

}
