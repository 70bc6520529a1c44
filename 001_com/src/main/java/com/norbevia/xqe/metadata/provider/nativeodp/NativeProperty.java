/*
 * Leaf metadata node for one property of a level. It wraps a PropertyRecord for its data type and
 * role, takes its dimension and hierarchy from the level it was built with, and reports that level
 * as its parent with no children. Its roles list is built from the record's role type, and whether
 * it is custom follows from that one role.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * An {@link IProperty} object for metadata from the native ODP.
 */
@BeanClassIntrospection(enabled = false)
public class NativeProperty extends NativeMetadata implements IProperty {

    /**
     * One BeanPropertySupport instance for the class, shared by every NativeProperty and returned
     * by getBeanPropertySupport.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT
        = new BeanPropertySupport(NativeProperty.class);

    /**
     * Fixed at construction; it is the parent and the source of the dimension and hierarchy
     * answers.
     */
    private final NativeLevel level;
    private final PropertyRecord record;

    NativeProperty(NativeMetadataConnection theMDConnection,
        PropertyRecord theRecord, NativeLevel theLevel) {
        super(theMDConnection);
        this.record = theRecord;
        this.level = theLevel;
    }

    @Override
    protected MetadataRecord getRecord() {
        return this.record;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getDataType()
     */
    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType() {
        // Read straight from the record on each call, with no conversion.
        return this.record.getDataType();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IProperty#getDimension()
     */
    public IDimension getDimension() {
        // A property has no dimension of its own, so the answer is its level's dimension;
        // getHierarchy likewise asks the level.
        return this.level.getDimension();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IProperty#getHierarchy()
     */
    public IHierarchy getHierarchy() {
        return this.level.getHierarchy();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IProperty#getLevel()
     */
    public ILevel getLevel() {
        return this.level;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IProperty#getRoles()
     */
    @BeanMethodIntrospection(enabled=true)
    public List<String> getRoles() {
        // Sized for its one entry: the record's role type as its V5 keyword, built anew on each
        // call.
        List<String> roles = new ArrayList<String>(1);
        roles.add(this.record.getRoleType().toV5Keyword());
        return roles;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IProperty#isCustomProperty()
     */
    public boolean isCustomProperty() {
        // getRoles always returns a one-element list, so the size test passes and the result turns
        // on whether that keyword is intrinsic; for example an intrinsic keyword gives false and
        // any other gives true. intrinsic starts false, so any other list size would make the
        // property count as custom.
        boolean intrinsic = false;
        if (getRoles().size() == 1) {
            intrinsic = RoleTypeEnum.isIntrinsic(getRoles().get(0));
        }
        // A property is custom unless its single role is an intrinsic one.
        return !intrinsic;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getObjectType()
     */
    public MetadataType getObjectType() {
        return MetadataType.PROPERTY;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getParentObject()
     */
    public IMetadata getParentObject() {
        // Its level is its parent in the metadata tree.
        return this.level;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getChildMetadataObjects()
     */
    public List<IMetadata> getChildMetadataObjects() {
        // Properties are leaves, so the child list is always empty and hasChildMetadataObjects is
        // always false.
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#hasChildMetadataObjects()
     */
    public boolean hasChildMetadataObjects() {
        return false;
    }

}
