package com.ibm.cognos.aurora.qls.model.physical;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Base implementation for an {@link IPhysicalMetadata}. This class supports getting and setting
 * the parent and physical model and also manages children.
 *
 */
public abstract class AbstractPhysicalMetadata implements IPhysicalMetadata
{
    /**
     * Fixed at construction; children decoded later are created against this same model, so the
     * model must be an AbstractPhysicalModel subclass.
     */
    private final IPhysicalModel mModel;
    private final IPhysicalMetadata mParent;
    
    /**
     * Insertion order is kept and is the order used by every encoder, so encode and decode
     * round-trip the same child order.
     */
    private final List<IPhysicalMetadata> mChildren = new ArrayList<IPhysicalMetadata>(5);
    
    private String mInternalName;
    /**
     * Cached on first call to getInternalUniqueName and never cleared, so a later setInternalName
     * or decode does not change it.
     */
    private String mInternalUniqueName;
    
    
    
    /**
     * Sets the model and parent.
     * 
     * @param model
     * @param parent
     */
    public AbstractPhysicalMetadata(IPhysicalModel model, IPhysicalMetadata parent)
    {
        mModel = model;
        mParent = parent;
    }
    
    
    
    /**
     * @return IPhysicalModel;
     * The physical model containing this metadata
     */
    @Override
    public final IPhysicalModel getModel()
    {
        return mModel;
    }
    
    
    
    /**
     * @return IPhysicalMetadata;
     * The parent of this metadata or null if root.
     */
    public final IPhysicalMetadata getParent()
    {
        return mParent;
    }
    
    
    
    /**
     * @return String;
     * The internal name of the current metadata..
     */
    @Override
    public final String getInternalName()
    {
        return mInternalName;
    }
    
    
    
    /**
     * Sets the internal name of the current metadata.
     * @param internalName
     */
    public final void setInternalName(String internalName)
    {
        mInternalName = internalName;
    }
    
    
    
    /**
     * @return The fully qualified internal name of the current metadata. The internal names
     * of all parents will be prepended using the internal name separator.
     */
    @Override
    public final String getInternalUniqueName()
    {
        // Computed lazily and memoised; the parent's unique name is computed (and cached) first,
        // so the whole ancestor chain is resolved once.
        if (null == mInternalUniqueName)
        {
            if (null == mInternalName)
            {
                // An unnamed node has no unique name, which also makes toString, hashCode and
                // equals throw until the name is set.
                throw new IllegalStateException("mInternalName was not set");
            }
            
            if (null != mParent)
            {
                // The result is the parent's full unique name with this node's name appended, so
                // each level adds one name part.
                mInternalUniqueName = UniqueNameGenerator.appendUniqueName(
                    mParent.getInternalUniqueName(), mInternalName);
            }
            else
            {
                mInternalUniqueName = UniqueNameGenerator.createSingleNamePart(mInternalName);
            }
        }
        
        return mInternalUniqueName;
    }
    
    
    
    /**
     * @return A list of all child metadata assigned to this metadata.
     */
    @Override
    public final List<IPhysicalMetadata> getChildren()
    {
        // Read-only view over the live list: callers see later additions but cannot modify it.
        return Collections.unmodifiableList(mChildren);
    }
    
    
    
    /**
     * Browse all children and return only the children matching the given type.
     * 
     * @param type Type to match.
     * 
     * @return A new list containing children matching the given type
     */
    public final List<IPhysicalMetadata> getChildren(EPhysicalMetadataType type)
    {
        List<IPhysicalMetadata> children = new ArrayList<IPhysicalMetadata>(mChildren.size());
        
        for (IPhysicalMetadata child : mChildren)
        {
            if (child.getType() == type)
            {
                children.add(child);
            }
        }
        
        return children;
    }
    
    
    
    /**
     * Same as {@link #getChildren(EPhysicalMetadataType)} but also cast each child using
     * the given class. It is responsibility of the caller to ensure that the type
     * matches the given class.
     */
    public final <T extends IPhysicalMetadata> List<T> getChildren(EPhysicalMetadataType type,
        Class<T> clazz)
    {
        List<T> children = new ArrayList<T>(mChildren.size());
        
        for (IPhysicalMetadata child : mChildren) {
            
            if (child.getType() == type) {
                
                // Class.cast throws ClassCastException if a child of the matching type is not an
                // instance of clazz.
                children.add(clazz.cast(child));
            }
        }
        
        return children;
    }
    
    
    
    /**
     * Try to find a child having a matching internal name.
     * 
     * @param internalName internal name to look for.
     * 
     * @return The matching child or null
     */
    public final IPhysicalMetadata findChild(String internalName)
    {
        for (IPhysicalMetadata child : mChildren)
        {
            // Each child must have a non-null internal name or this throws NullPointerException; a
            // null argument simply matches nothing.
            if (child.getInternalName().equals(internalName))
            {
                return child;
            }
        }
        
        return null;
    }
    
    
    
    /**
     * Same as {@link #findChild(String)} but casts the result to the given class. The
     * internal check is using {@link Class#cast(Object)} so the result class must match
     * the found metadata otherwise an exception will be thrown.
     */
    public final <T extends IPhysicalMetadata> T findChild(String internalName, Class<T> clazz)
    {
        // A missing child stays null, since Class.cast accepts null; only a wrong class throws.
        return clazz.cast(findChild(internalName));
    }
    
    
    
    /**
     * Add a new child to the current children list.
     * @param child
     */
    protected final void addChild(IPhysicalMetadata child)
    {
        // fail if a child having the same name is found
        if (null != findChild(child.getInternalName()))
        {
            // Names are unique per parent: a second child with the same internal name is rejected
            // and the list is left unchanged.
            throw new QLSRuntimeException(QLSMessageKeys.MOD_DuplicatePhysicalMetadataChildParam,
                child.getInternalName());
        }
        
        mChildren.add(child);
    }
    
    
    
    /**
     * Add XML representation of the current objet under the given element.
     * 
     * @param elem XML element where to "attach" the metadata
     * @param ctx encoder context
     */
    @Override
    public void encodeElement(Element elem, EncoderContext ctx)
    {
        // encode all general properties
        elem.addElement("internalName").setText(mInternalName);
        
        // encode properties
        encodePropertiesElement(elem.addElement("props"), ctx);
        
        // encode all children
        for (IPhysicalMetadata child : mChildren)
        {
            // The child's type name is stored so decodeElement can recreate the right subclass
            // through EPhysicalMetadataType.valueOf.
            Element childElem = elem.addElement("child");
            childElem.addAttribute("type", child.getType().name());
            child.encodeElement(childElem, ctx);
        }
    }
    
    
    
    /**
     * Add XML representation of the dynamic properties of the current object
     * under the given element.
     * 
     * @param elem XML property element where to store the properties
     * @param ctx encoder context
     */
    protected abstract void encodePropertiesElement(Element elem, EncoderContext ctx);
    
    
    
    /* (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.util.IElementEncodable#decodeElement(org.dom4j.Element,
     * com.ibm.cognos.aurora.api.util.EncoderContext)
     */
    @Override
    public void decodeElement(Element elem, EncoderContext ctx)
    {
        // Restores the raw name only; a unique name already cached is not recomputed.
        mInternalName = elem.elementText("internalName");
        
        decodePropertiesElement(elem.element("props"), ctx);
        
        // decode all children
        mChildren.clear();
        // Children are added directly without the duplicate-name check of addChild.
        for (Element childElem: (List<Element>) elem.elements("child"))
        {
            EPhysicalMetadataType type = EPhysicalMetadataType.valueOf(
                childElem.attributeValue("type"));
            // Requires the model to be an AbstractPhysicalModel; otherwise this throws
            // ClassCastException.
            IPhysicalMetadata child = ((AbstractPhysicalModel) mModel).createMetadata(type, this);
            
            child.decodeElement(childElem, ctx);
            mChildren.add(child);
        }
    }
    
    
    
    /**
     * Decode dynamic properties from the given property element.
     * 
     * @param elem XML property element from where to load the properties
     * @param ctx encoder context
     */
    protected abstract void decodePropertiesElement(Element elem, EncoderContext ctx);
    
    
    
    /* (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.util.IBinaryEncodable#encodeBinary(java.io.DataOutput,
     * com.ibm.cognos.aurora.api.util.EncoderContext)
     */
    @Override
    public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
        // encode all general properties
        EncodeUtil.writeString(out, mInternalName);
        
        // Property bytes sit between the name and the child count, so decodePropertiesBinary must
        // consume exactly what encodePropertiesBinary wrote.
        encodePropertiesBinary(out, ctx);
        
        // encode number of childrens
        out.writeInt(mChildren.size());
        
        // encode all children
        for (IPhysicalMetadata child : mChildren)
        {
            // The type is written as its enum ordinal in one byte, so reordering
            // EPhysicalMetadataType breaks data already encoded; ordinals above 127 would read
            // back negative.
            out.writeByte(child.getType().ordinal());
            child.encodeBinary(out, ctx);
        }
    }
    
    
    
    /**
     * Add binary representation of the dynamic properties of the current object
     * to the given DataOutput.
     * 
     * @param out Output stream where to store properties.
     * @param ctx encoder context
     * 
     * @throws IOException 
     */
    protected abstract void encodePropertiesBinary(DataOutput out, EncoderContext ctx) 
        throws IOException;
    
    
    
    /* (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.util.IBinaryEncodable#decodeBinary(java.io.DataInput,
     * com.ibm.cognos.aurora.api.util.EncoderContext)
     */
    @Override
    public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        // The array is indexed by the ordinal byte; an out-of-range byte throws
        // ArrayIndexOutOfBoundsException.
        EPhysicalMetadataType[] allTypes = EPhysicalMetadataType.values();
        
        mInternalName = EncodeUtil.readString(in);
        
        decodePropertiesBinary(in, ctx);
        
        // decode all children
        int numChildren = in.readInt();
        
        // Replaces the current children rather than merging with them.
        mChildren.clear();
        
        for (int i=0; i<numChildren; i++)
        {
            EPhysicalMetadataType type = allTypes[in.readByte()];
            IPhysicalMetadata child = ((AbstractPhysicalModel) mModel).createMetadata(type, this);
            
            child.decodeBinary(in, ctx);
            mChildren.add(child);
        }
    }
    
    
    
    /**
     * Load all dynamic properties of the current object from the given input.
     * 
     * @param in
     * @param ctx encoder context
     * @throws IOException 
     */
    protected abstract void decodePropertiesBinary(DataInput in, EncoderContext ctx) 
        throws IOException;
    
    
    
    /**
     * @return The internal unique name of the metadata.
     */
    @Override
    public String toString()
    {
        return getInternalUniqueName();
    }
    
    
    
    /**
     * The hash code is simply the hash of the internal unique name.
     */
    @Override
    public int hashCode()
    {
        // Consistent with equals, since equal objects share the unique name; two types with the
        // same name only collide in hash.
        return getInternalUniqueName().hashCode();
    }
    
    
    
    /**
     * Two metadata are equals if their type and internal unique name are equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        
        if (!(o instanceof IPhysicalMetadata))
        {
            return false;
        }
        
        IPhysicalMetadata other = (IPhysicalMetadata) o;
        
        // Type is compared as well, so same-named metadata of different types are not equal.
        return getType() == other.getType()
            && getInternalUniqueName().equals(other.getInternalUniqueName());
    }
}
