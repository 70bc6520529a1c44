/*
 * Represents a join between two metadata objects as an IRelationship. It holds its own identifier,
 * the IDs and cardinalities of both ends, and a dummy flag, while most general metadata queries
 * answer null or false. The two end objects are reachable only through weak references. The join
 * expression is not stored here; it is read from an optional source relationship.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * Wrapper metadata implementation of a relationship
 */
public class MoserRelationshipWrapper extends MoserBaseMetadata implements IRelationship {
    protected String uniqueId;
    /**
     * Weak references keep this wrapper from holding the end objects in memory on its own.
     */
    protected WeakReference<IMetadata> leftRefObj;
    protected String leftID;
    protected Enum<com.norbevia.xqe.metadata.IRelationship.Cardinality> leftCard;
    protected WeakReference<IMetadata> rightRefObj;
    protected String rightID;
    protected Enum<com.norbevia.xqe.metadata.IRelationship.Cardinality> rightCard;
    protected IRelationship srcRelationship = null;         // used to extract the expression
    /**
     * Starts false and is reported unchanged by isDummy.
     */
    protected boolean isDummy = false;


    public MoserRelationshipWrapper(long uniqueID, String uniqueName) {
        super(uniqueID, uniqueName, -1);
        // Sets the inherited type tag so callers treat this object as a relationship.
        objectType = MetadataType.RELATIONSHIP;
    }

    @Override
    public String getUniqueName() {
        // The unique name, V5 unique name, ID and unique ID all answer this same uniqueId value,
        // so changing it changes all four.
        return uniqueId;
    }

    @Override
    public Set<String> getAvailableProperties() {
        return null;
    }

    @Override
    public Object getProperty(String propertyName) {
        return null;
    }

    @Override
    public IDataType getDataType() {
        return null;
    }

    @Override
    public MetadataConnection getConnection() {
        return null;
    }

    @Override
    public IMetadata getParentObject() {
        return null;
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

        return uniqueId;
    }

    @Override
    public String getID() {
        return uniqueId;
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
    public int compareTo(Object obj) {
        return doCompareTo(obj);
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
    public void setParentMetadataObject(IMetadata parent) {
        // No action.
    }

    @Override
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    @Override
    public IMetadata getLeftRefObject() {
        // Answers null once the referenced object has been garbage-collected, so callers must be
        // ready for a missing end; the same holds for the right end.
        return leftRefObj.get();
    }

    @Override
    public IMetadata getRightRefObject() {
        return rightRefObj.get();
    }

    @Override
    public String getLeftRefObjectId() {
        return leftID;
    }

    @Override
    public String getRightRefObjectId() {
        return rightID;
    }

    @Override
    public String getExpression() {
        // The expression is taken from the source relationship each time it is asked for, so it
        // follows any change there; with no source set, the join has no expression.
        if (srcRelationship != null) {
            return srcRelationship.getExpression();
        }
        return null;
    }

    @Override
    public Enum<Cardinality> getLeftCardinality() {
        return leftCard;
    }

    @Override
    public Enum<Cardinality> getRightCardinality() {
        return rightCard;
    }

    @Override
    public boolean isMany(Enum<Cardinality> cardinality) {
        // For example, ONE_MANY gives true and ZERO_ONE gives false here; null or any other value
        // matches neither test, so isMany and isOne can both answer false.
        return (cardinality == Cardinality.ZERO_MANY) || (cardinality == Cardinality.ONE_MANY);
    }

    @Override
    public boolean isOne(Enum<Cardinality> cardinality) {
        return (cardinality == Cardinality.ZERO_ONE) || (cardinality == Cardinality.ONE_ONE);
    }

    @Override
    public boolean isDummy() {
        return isDummy;
    }

    @Override
    public JoinFilterType getJoinFilterType() {
        // A fixed value: this wrapper has no field for a join filter type, so it always answers
        // none.
        return JoinFilterType.FILTER_TYPE_NONE;
    }

    @Override
    public String getFJOAdvancedProperty() {
        return null;
    }
}
