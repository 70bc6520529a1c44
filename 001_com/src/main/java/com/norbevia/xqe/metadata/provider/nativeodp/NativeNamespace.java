/*
 * Synthetic namespace node that serves as the root of the native OLAP metadata tree. It builds its
 * own CatalogRecord from a single name, used as name, caption and unique name, and flags it
 * AUTO_GENERATED. NativeMetadataConnection fills its child list through addChildObject before
 * publishing it, and callers read children through a read-only view; the parent stays null unless
 * setParentObject is called.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * An {@link INamespace} object for metadata from the native ODP.
 */
@BeanClassIntrospection(enabled = false)
public class NativeNamespace extends NativeMetadata implements INamespace {

    /*
     * The parent starts out null because the root namespace is synthetic
     * and has no parent.
     */

    private final MetadataRecord record;
    /**
     * Not final because setParentObject can change it after construction.
     */
    private IMetadata parent;
    private final List<IMetadata> children;

    NativeNamespace(NativeMetadataConnection theMDConnection, String theName) {
        super(theMDConnection);
        this.record = new CatalogRecord();
        this.parent = null;
        // A synchronized list so that adds and reads from different threads don't corrupt it; the
        // connection adds catalogs here while building the root.
        this.children = Collections.synchronizedList(new ArrayList<IMetadata>());

        this.record.setName(theName);
        this.record.setCaption(theName);
        this.record.setUniqueName(theName);
        // Marks the record as generated here rather than read from the provider.
        this.record.setDynamicFieldAsBoolean("AUTO_GENERATED", true); //$NON-NLS-1$
    }

    @Override
    protected MetadataRecord getRecord() {
        return this.record;
    }

    /**
     * @see IMetadata#getDataType()
     */
    public IDataType getDataType() {
        // A namespace has no values of its own, so it reports a fixed string data type.
        return DataTypeFactory.getStringType();
    }

    /**
     * @see IMetadata#getObjectType()
     */
    public MetadataType getObjectType() {
        return MetadataType.NAMESPACE;
    }

    /**
     * @see IMetadata#getParentObject()
     */
    public IMetadata getParentObject() {
        // Allow null because the root namespace has no parent
        return this.parent;
    }

    void setParentObject(IMetadata theParent) {
        this.parent = theParent;
    }

    /**
     * @see INamespace#hasChildMetadataObjects()
     */
    public boolean hasChildMetadataObjects() {
        // True as soon as one child has been added; false for a fresh namespace.
        return this.children.size() > 0;
    }

    /**
     * @see INamespace#getChildMetadataObjects()
     */
    public List<IMetadata> getChildMetadataObjects() {
        // Returns a read-only view, not a copy, so children added later show up in it; iterating
        // it still needs the synchronized list's lock to be safe during concurrent adds.
        return Collections.unmodifiableList(this.children);
    }

    void addChildObject(IMetadata theChild) {
        // Package-private: only code in this package, such as the connection while building the
        // root, can add children.
        this.children.add(theChild);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getShortcut()
     */
    public IShortcut getShortcut() {
        // Namespaces from this provider are never reached through shortcuts, so both setting and
        // getting a shortcut throw while isAccessedViaShortcut reports false.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#isAccessedViaShortcut()
     */
    public boolean isAccessedViaShortcut() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#setShortcut(com.norbevia.xqe.metadata.IShortcut)
     */
    public void setShortcut(IShortcut scObj)
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#isCube()
     */
    public boolean isCube()
    {
        return false;
    }
}
