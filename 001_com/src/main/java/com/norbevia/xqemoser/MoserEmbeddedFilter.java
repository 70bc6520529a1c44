/*
 * Represents an embedded filter attached to a Moser query subject. It holds the filter expression,
 * a flag for when the filter applies relative to auto aggregation, security objects and an opaque
 * binary form of the filter. Most IMetadata accessors return null, false or 0, so identity, parent
 * and children are not available from this object. getConnection and getExpression both go through
 * parentQS, so setQuerySubject must be called before either.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoserEmbeddedFilter extends MoserBaseMetadata implements IEmbeddedFilter {
    protected MoserQuerySubject parentQS;
    protected String expression = null;
    protected boolean postAutoAggregation = false;
    List<ISecurityObject> securityObjects;
    /**
     * Opaque binary form of the filter, stored and returned unchanged by setFilterExpression and
     * getFilterExpression.
     */
    private Object mBinaryFilterExpression;
    /**
     * Read by inEmbeddedModule; it stays false unless set from outside this class.
     */
    protected boolean bFromEmbeddedModule = false;

    public MoserEmbeddedFilter(long id, String n) {
        super(id, n, -1);
        // Marks the object as an embedded filter for code that switches on objectType.
        this.objectType = MetadataType.EMBEDDED_FILTER;
    }

    public boolean isPostAutoAggregation() {
        return postAutoAggregation;
    }

    public void setPostAutoAggregation(boolean postAutoAggregationValue) {
        this.postAutoAggregation = postAutoAggregationValue;
    }

    public void setExpression(String expressionValue) {
        this.expression = expressionValue;
    }

    @Override
    public String getUniqueName() {
        return null;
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
        // The connection comes from the owning subject's module, so this throws if setQuerySubject
        // was never called.
        MoserModule theModule = this.parentQS.getParentModule();
        MetadataConnection ret = theModule.getMetadataConnection();
        return ret;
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
        return null;
    }

    @Override
    public String getID() {
        return null;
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
        return null;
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
    public void setParentMetadataObject(IMetadata parent) {
        return;
    }

    @Override
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    @Override
    public int compareTo(Object o) {
        // Every pair of filters compares as equal.
        return 0;
    }

    @Override
    public String getApplyAttribute() {
        return null;
    }

    @Override
    public FilterApplicationEnum getApplicationAttribute() {
        // The flag starts false, so a new filter applies before auto aggregation until
        // setPostAutoAggregation(true) is called.
        if (isPostAutoAggregation()) {
            return FilterApplicationEnum.AFTER_AUTO_AGGREGATION;
        }
        return FilterApplicationEnum.BEFORE_AUTO_AGGREGATION;
    }

    @Override
    public String getExpression() {
        // Raises any error recorded on the parent subject before the expression is returned, so a
        // broken subject cannot hand out its filter text.
        this.parentQS.throwIfError();
        return this.expression;
    }

    @Override
    public List<ISecurityObject> getSecurityObject() {
        return securityObjects;
    }

    @Override
    public List<ISecurityFilterBasedOn> getSecurityFilterBasedOn() {
        // Always an empty list, unlike getSecurityObject, which returns null until
        // setSecurityObject is called.
        return Collections.emptyList();
    }

    @Override
    public IMetadata getRefObject() {
        return null;
    }

    @Override
    public String getModelViewReference() {
        return null;
    }

    public void setQuerySubject(MoserQuerySubject qs) {
        this.parentQS = qs;
    }

    public void setSecurityObject(List<ISecurityObject> objects) {
        this.securityObjects = objects;
    }

    public Object getFilterExpression() {
        return mBinaryFilterExpression;
    }

    public void setFilterExpression(Object fe) {
        this.mBinaryFilterExpression = fe;
    }

    public boolean inEmbeddedModule() {
        return bFromEmbeddedModule;
    }
}
