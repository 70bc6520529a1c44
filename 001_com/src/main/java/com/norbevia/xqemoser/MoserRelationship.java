package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adapter metadata implementation Metadata Relationship
 */
public class MoserRelationship extends MoserBaseMetadata implements IRelationship, IContextable {

    /**
     * Needed by release and by setUnwoundRelationship on the derived relationship; if it is not
     * set first, those calls fail with a NullPointerException.
     */
    protected MoserModule parentModule;

    /**
     * Held weakly, so this relationship does not keep the referenced metadata alive; the getter
     * returns null once the referent has been collected.
     */
    protected WeakReference<IMetadata>  leftRefObj;
    protected String                    uniqueId;
    protected String                    leftID;

    protected Enum<Cardinality>         leftCard;
    protected WeakReference<IMetadata>  rightRefObj;
    protected String                    rightID;

    protected Enum<Cardinality>         rightCard;

    protected String                    expression;
    protected JoinFilterType            joinFilterType = JoinFilterType.FILTER_TYPE_NONE;

    // The weight of the join.
    protected RQPJoinPathFinder.Weight  weight = RQPJoinPathFinder.Weight.Default;

    private  MoserRelationship          unwoundRelationship;
    protected List<MoserLink>           links;
    /**
     * Nothing shown ever sets these, so the getters return null unless a subclass or package code
     * assigns them.
     */
    protected String                    leftOrgId;
    protected String                    rightOrgId;

    /**
     * A link between a left and a right reference object ID with a comparison operator.
     */
    public static class MoserLink {

        protected String leftRefId;
        protected String rightRefId;
        protected String comparisonOperator;

        /**
         * Constructor
         *
         * @param leftId - left reference object ID
         * @param rightId - right reference object ID
         * @param operator - comparison operator
         */
        public MoserLink (final String leftId, final String rightId, final String operator) {
            this.leftRefId = leftId;
            this.rightRefId = rightId;
            this.comparisonOperator = operator;
        }

        /**
         * @return the left reference object ID
         */
        public String getLeftRefId() {
            return leftRefId;
        }

        /**
         * @return the right reference object ID
         */
        public String getRightRefId() {
            return rightRefId;
        }

        /**
         * @return the comparison operator
         */
        public String getComparisonOperator() {
            return comparisonOperator;
        }

        /**
         * Set the left reference object ID
         * @param newRefId the new reference ID
         */
        public void setLeftRefId(String newRefId) {
            this.leftRefId = newRefId;
        }

        /**
         * Set the right reference object ID
         * @param newRefId the new reference ID
         */
        public void setRightRefId(String newRefId) {
            this.rightRefId = newRefId;
        }

    }

    /**
     * Constructor
     *
     * @param uniqueID The unique ID for this object.
     * @param uniqueName The unique name for this object.
     */
    public MoserRelationship(long uniqueID, String uniqueName) {
        super(uniqueID, uniqueName, -1);
        objectType = MetadataType.RELATIONSHIP;
    }

    /**
     * Set the module parent for the relationship, see {@link MoserModule}.
     *
     *@param parentObject The parent module.
     */
    public void setParentModule(final MoserModule parentObject) {
        parentModule = parentObject;
    }

    /** {@inheritDoc} */
    @Override
    public String getUniqueName() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getAvailableProperties() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Object getProperty(String propertyName) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IDataType getDataType() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public MetadataConnection getConnection() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IMetadata getParentObject() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List<IMetadata> getChildMetadataObjects()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getV5UniqueName()
    {
        // The v5 unique name, the ID and the unique ID all return the string from setUniqueID, and
        // are null until it is called. getUniqueName still returns null.
        return uniqueId;
    }

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return uniqueId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildMetadataObjects() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getUniqueID() {
        return uniqueId;
    }

    /**
     * Set the unique ID.
     * @param uniqueID the unique ID
     */
    public void setUniqueID(String uniqueID) {
        this.uniqueId = uniqueID;
    }

    /** {@inheritDoc} */
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDMR() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMFW() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(Object obj) {
        return doCompareTo(obj);
    }

    /** {@inheritDoc} */
    @Override
    public IMetadata getParentObjectSkipFolders() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAccessible() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void setParentMetadataObject(IMetadata parent) {
        // No action.
    }

    /** {@inheritDoc} */
    @Override
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IMetadata getLeftRefObject()
    {
        // Throws a NullPointerException if setLeftRefObject was never called; otherwise it returns
        // null after the referent has been collected.
        IMetadata object = leftRefObj.get();
        if (object == null) {
            object = null;
        }
        return object;
    }

    /**
     * Sets the left Reference object.
     * @param referent the referenced object.
     */
    public void setLeftRefObject (IMetadata referent) {
        // Each call replaces the reference; the object passed in must be kept alive elsewhere to
        // stay reachable through it.
        this.leftRefObj = new WeakReference<IMetadata>(referent);
    }

    /** {@inheritDoc} */
    @Override
    public IMetadata getRightRefObject()
    {
        // Same rule as the left side: the setter must be called first, and the result may be null
        // after collection.
        IMetadata object = rightRefObj.get();
        if (object == null) {
            object = null;
        }
        return object;
    }

    /**
     * Sets the right Reference object.
     * @param referent the referenced object.
     */
    public void setRightRefObject (IMetadata referent) {
        this.rightRefObj = new WeakReference<IMetadata>(referent);
    }

    /** {@inheritDoc} */
    @Override
    public String getLeftRefObjectId() {
        return leftID;
    }

    /**
     * Set the left Reference object ID
     * @param id the reference object ID
     */
    public void setLeftRefObjectId(String id) {
        this.leftID = id;
    }

    /** {@inheritDoc} */
    @Override
    public String getRightRefObjectId() {
        return rightID;
    }

    /**
     * Set the right Reference object ID
     * @param id the reference object ID
     */
    public void setRightRefObjectId(String id) {
        this.rightID = id;
    }

    /** {@inheritDoc} */
    @Override
    public String getExpression() {
        return expression;
    }

    /**
     * Set the expression
     * @param expressionValue the expression
     */
    public void setExpression(String expressionValue) {
        this.expression = expressionValue;
    }

    /** {@inheritDoc} */
    @Override
    public Enum<Cardinality> getLeftCardinality() {
        return leftCard;
    }

    /**
     * Set the left cardinality
     * @param cardinality the new cardinality
     */
    public void setLeftCardinality(Enum<Cardinality> cardinality) {
        this.leftCard = cardinality;
    }

    /** {@inheritDoc} */
    @Override
    public Enum<Cardinality> getRightCardinality() {
        return rightCard;
    }

    /**
     * Set the right cardinality
     * @param cardinality the new cardinality
     */
    public void setRightCardinality(Enum<Cardinality> cardinality) {
        this.rightCard = cardinality;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMany (Enum<Cardinality> cardinality) {
        // Only ZERO_MANY and ONE_MANY count as many; a null cardinality counts as neither many nor
        // one.
        return  (cardinality == Cardinality.ZERO_MANY) || (cardinality == Cardinality.ONE_MANY);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOne (Enum<Cardinality> cardinality) {
        return  (cardinality == Cardinality.ZERO_ONE) || (cardinality == Cardinality.ONE_ONE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDummy() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public JoinFilterType getJoinFilterType() {
        return joinFilterType;
    }

    /**
     * Set the join filter type
     * @param filterType the type
     */
    public void setJoinFilterType(JoinFilterType filterType) {
        this.joinFilterType = filterType;
    }

    /** {@inheritDoc} */
    @Override
    public String getFJOAdvancedProperty()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        // Detaches this relationship from its parent module; setParentModule must have been called
        // before this.
        parentModule.removeRelationship(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSessionScope()
    {
        return false;
    }

    /**
     * Get the join weight.
     *
     * @return The join weight.
     */
    public RQPJoinPathFinder.Weight getJoinWeight() {
        return weight;
    }

    /**
     * Set the join weight.
     *
     * @param joinWeight The new value.
     */
    public void setJoinWeight (final RQPJoinPathFinder.Weight joinWeight) {
        this.weight = joinWeight;
    }

    /**
     * Answers if a derived relationship has been unwound from this one.
     *
     * @return <code>true</code> if the relationship was unwound; <code>false</code> otherwise.
     */
    public synchronized boolean getIsUnwound() {
        return unwoundRelationship != null;
    }

    /**
     * Sets the derived relationship that was unwound from this one. Only the first call has an effect.
     *
     * @param relationship The derived relationship.
     */
    public synchronized void setUnwoundRelationship (MoserRelationship relationship) {
        // Only the first non-null relationship is recorded and registered; later calls are
        // ignored, so a module never receives a second derived relationship from this one.
        if (unwoundRelationship == null) {
            unwoundRelationship = relationship;
            // also register the derived relationship with its module
            relationship.parentModule.addRelationship (relationship);
        }
    }
 /**
  * Get the links for the relationship.
  *
  * @return <ul>
  *            <li> A copy of the links of the relationship or
  *            <li> <code>null</code> if there are no links
  *         </ul>
  */
    public List<MoserLink> getLinks() {
        if (links == null) {
            return null;
        }
        // The copy keeps callers from changing the stored list. The MoserLink objects are shared,
        // though, so their setters affect this relationship.
        return new ArrayList<MoserLink>(links);
    }

    /**
     * Set the links for the relationship.
     * @param theLinks the links
     */
    public void setLinks (List<MoserLink> theLinks) {
        // Stores the list passed in without copying it, so later changes the caller makes to that
        // list show up here.
        this.links = theLinks;
    }

    /**
     * @return The original left reference ID.
     */
    public String getOriginalLeftId() {
        return leftOrgId;
    }

    /**
     * @return The original right reference ID.
     */
    public String getOriginalRightId() {
        return rightOrgId;
    }
}
