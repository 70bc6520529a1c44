package com.ibm.cognos.aurora.qls.model.physical;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.core.model.DataSource;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.LocalDataSource;
import com.ibm.icu.util.ULocale;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

/**
 * Base implementation for an {@link IPhysicalModel}. This class supports properties
 * (DataSource, locale and CreationTime), the associated QLS and the root metadata.
 *
 */
public abstract class AbstractPhysicalModel implements IPhysicalModel
{
    private IQueryLogicalStorage mQLS;
    private IDataSource mDataSource;
    private ULocale mLocale;
    private Date mCreationTime;
    
    /**
     * Insertion order is preserved and is the order written by both encoders.
     */
    private final List<IPhysicalMetadata> mRoots = new ArrayList<IPhysicalMetadata>();
    
    
    
    /**
     * Empty model
     */
    public AbstractPhysicalModel()
    {
    }
    
    
    
    /**
     * Creates a model using the given datasource, locale and creation time.
     * 
     * @param dataSource
     * @param locale
     * @param creationTime
     */
    protected AbstractPhysicalModel(IDataSource dataSource, ULocale locale, Date creationTime)
    {
        mDataSource = dataSource;
        mLocale = locale;
        mCreationTime = creationTime;
    }
    
    
    
    /**
     * @return The QLS associated with the physical model.
     */
    public final IQueryLogicalStorage getQLS()
    {
        return mQLS;
    }
    
    
    
    /**
     * Sets the QLS associated with the physical model.
     * 
     * @param qls QLS associated with the physical model.
     */
    public final void setQLS(IQueryLogicalStorage qls)
    {
        mQLS = qls;
    }
    
    
    
    /**
     * @return The raw data source associated with the model
     */
    @Override
    public final IDataSource getDataSource()
    {
        return mDataSource;
    }
    
    
    
    /**
     * Set the raw data source associated with the model.
     * 
     * @param dataSource
     */
    public final void setDataSource(IDataSource dataSource)
    {
        mDataSource = dataSource;
    }
    
    
    
    /**
     * @return The default locale to use when creating values or returning values from 
     * a query.
     */
    @Override
    public final ULocale getLocale()
    {
        if (null == mLocale)
        {
            // A null locale falls back to the JVM-wide ICU default on every call, but null is what
            // gets encoded.
            return ULocale.getDefault();
        }
        
        return mLocale;
    }
    
    
    
    /**
     * Sets the default locale to use when creating values or returning values from a query.
     * @param locale
     */
    public final void setLocale(ULocale locale)
    {
        mLocale = locale;
    }
    
    
    
    /**
     * @return The date of the creation or update of the model.
     */
    public final Date getCreationTime()
    {
        return mCreationTime;
    }
    
    
    
    /**
     * Sets the date of the creation or update of the model.
     * @param creationTime
     */
    public final void setCreationTime(Date creationTime)
    {
        mCreationTime = creationTime;
    }
    
    
    
    /**
     * @return A list of all root metadata contained in the model
     */
    public final List<IPhysicalMetadata> getRoots()
    {
        return Collections.unmodifiableList(mRoots);
    }
    
    
    
    /**
     * Browse all roots and return only the roots matching the given type.
     * 
     * @param type Type to match
     * @param clazz Java class to cast returned list.
     * 
     * @return A new list containing roots matching the given type
     */
    public final <T extends IPhysicalMetadata> List<T> getRoots(EPhysicalMetadataType 
        type, Class<T> clazz)
    {
        List<T> roots = new ArrayList<T>(mRoots.size());
        
        for (IPhysicalMetadata root : mRoots)
        {
            if (root.getType() == type)
            {
                roots.add(clazz.cast(root));
            }
        }
        
        return roots;
    }
    
    
    
    /**
     * Try to find a root having a matching internal name.
     * 
     * @param internalName internal name to match
     * @return The matching root or null.
     */
    public final IPhysicalMetadata findRoot(String internalName)
    {
        for (IPhysicalMetadata root : mRoots)
        {
            if (root.getInternalName().equals(internalName))
            {
                return root;
            }
        }
        
        return null;
    }
    
    
    
    /**
     * Same as {@link #findRoot(String)} but cast the found root to the given
     * clazz. This method is using {@link Class#cast(Object)}.
     */
    public final <T extends IPhysicalMetadata> T findRoot(String internalName, Class<T> clazz)
    {
        return clazz.cast(findRoot(internalName));
    }
    
    
    
    /**
     * Adds a new root to the model.
     * 
     * @param root Root to add.
     */
    protected final void addRoot(IPhysicalMetadata root)
    {
        // fail if a root having the same name is found
        if (null != findRoot(root.getInternalName()))
        {
            // Root names are unique across the model; a duplicate is rejected and the list is left
            // unchanged.
            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
                "Root already exists: " + root.getInternalName());
        }
        
        mRoots.add(root);
    }
    
    
    
    /**
     * Try to find a metadata by internal unique name. If <b>internalUniqueName</b> 
     * only specifies a root, the matching root is returned.
     * 
     * @param internalUniqueName internal unique name to lookup.
     * 
     * @return The matching metadata or null.
     */
    public final IPhysicalMetadata lookupMetadata(String internalUniqueName)
    {
        // parse the unique name
        String[] parts;
        
        try
        {
            // An unparsable name yields null instead of an exception, so callers cannot tell a bad
            // name from a missing one.
            parts = UniqueNameParser.parse(internalUniqueName);
        }
        catch (UniqueNameParserException ex)
        {
            // simply return null as the parsing can't be done
            return null;
        }
        
        if (parts.length == 0)
        {
            // no data to lookup
            return null;
        }
        
        // find the first part in roots
        IPhysicalMetadata rootFound = null;
        
        for (IPhysicalMetadata root : mRoots)
        {
            if (root.getInternalName().equals(parts[0]))
            {
                rootFound = root;
                break;
            }
        }
        
        if (null == rootFound)
        {
            // if no root matches skip all search later on
            return null;
        }
        
        if (parts.length == 1)
        {
            // only one part specified => simply return the already found root
            return rootFound;
        }
        
        // if more than one element, lookup in children
        return lookupMetadata(rootFound, parts, 1);
    }
    
    
    
    /**
     * Same as {@link #lookupMetadata(String)} but casts the found metadata to the given
     * type using {@link Class#cast(Object)}.
     */
    @Override
    public final <T extends IPhysicalMetadata> T lookupMetadata(String internalUniqueName, 
        Class<T> clazz)
    {
        // A null lookup result stays null; only a wrong class throws ClassCastException.
        return clazz.cast(lookupMetadata(internalUniqueName));
    }
    
    
    
    /**
     * Recursively browse the children to find the matching part.
     * 
     * @param context Context of the search.
     * @param parts Array of all parts to lookup.
     * @param offset Current position in <b>parts</b>.
     * 
     * @return The matching metadata or null.
     */
    private IPhysicalMetadata lookupMetadata(IPhysicalMetadata context, String[] parts, 
        int offset)
    {
        // find the next part in children
        IPhysicalMetadata childFound = null;
        
        for (IPhysicalMetadata child : context.getChildren())
        {
            if (child.getInternalName().equals(parts[offset]))
            {
                childFound = child;
                break;
            }
        }
        
        if (null == childFound)
        {
            // not found => stop immediately
            return null;
        }
        
        // Stops after the last part; offset starts at 1 and only increases, so it never passes the
        // array end.
        if (offset >= parts.length-1)
        {
            // there are no more element to match
            return childFound;
        }
        
        return lookupMetadata(childFound, parts, offset+1);
    }
    
    
    
    /**
     * Add a binary representation of the model in the given output. This
     * does not take care of the QLS.
     * 
     * @param out Output to use to store data.
     * @param ctx encoder context
     * 
     * @throws IOException 
     */
    @Override
    public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
        // Every optional field is written as a presence flag followed by its value; decodeBinary
        // reads the flags in the same order.
        if (null != mDataSource)
        {
            out.writeBoolean(true);
            
            // encode if it's a local data source
            out.writeBoolean(mDataSource instanceof LocalDataSource);
            
            mDataSource.encodeBinary(out, ctx);
        }
        else
        {
            out.writeBoolean(false);
        }
        
        if (null != mLocale)
        {
            out.writeBoolean(true);
            
            // Written as the locale's string form and rebuilt with new ULocale(String) when read
            // back.
            EncodeUtil.writeString(out, mLocale.toString());
        }
        else
        {
            out.writeBoolean(false);
        }
        
        if (null != mCreationTime)
        {
            out.writeBoolean(true);
            // Stored as epoch milliseconds.
            out.writeLong(mCreationTime.getTime());
        }
        else
        {
            out.writeBoolean(false);
        }
        
        // encode number of roots
        out.writeInt(mRoots.size());
        
        // encode all roots
        for (IPhysicalMetadata root : mRoots)
        {
            // Root types use the same one-byte ordinal scheme as children, tying the format to the
            // enum order.
            out.writeByte(root.getType().ordinal());
            root.encodeBinary(out, ctx);
        }
    }
    
    
    
    /**
     * Loads the model from binary format. Loading is done by replacing the current
     * content of the model. This does not decode the QLS.
     * 
     * @param in Input containing binary model description.
     * @param ctx encoder context
     * 
     * @throws IOException 
     */
    @Override
    public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        EPhysicalMetadataType[] allTypes = EPhysicalMetadataType.values();
        
        // load datasourfe
        if (in.readBoolean()) // has datasource ?
        {
            // check if it's a local datasource
            boolean isLocal = in.readBoolean();
            
            // initialize data source
            if (isLocal) {
                
                // The QLS must be set before decoding, since the local data source is built from
                // the current QLS.
                mDataSource = new LocalDataSource(this.getQLS());
            }
            else
            {
                mDataSource = new DataSource();
            }
            
            // read in the binary data
            mDataSource.decodeBinary(in, ctx);
        }
        else
        {
            mDataSource = null;
        }
        
        // read locale if any
        if (in.readBoolean())
        {
            mLocale = new ULocale(EncodeUtil.readString(in));
        }
        else
        {
            mLocale = null;
        }
        
        // read creation time if any
        if (in.readBoolean())
        {
            mCreationTime = new Date(in.readLong());
        }
        else
        {
            mCreationTime = null;
        }
                
        // decode all roots
        int numRoots = in.readInt();
        
        mRoots.clear();
        
        for (int i=0; i<numRoots; i++)
        {
            EPhysicalMetadataType type = allTypes[in.readByte()];
            // Roots are created with a null parent, which makes their unique name a single name
            // part.
            IPhysicalMetadata root = createMetadata(type, null);
            
            root.decodeBinary(in, ctx);
            // Roots are added without addRoot's duplicate-name check.
            mRoots.add(root);
        }
    }
    
    
    
    /**
     * Saves the physical model definition under the given XML hierarchy.
     *
     * @param elem XML element where to store the model definition
     * @param ctx encoder context
     */
    @Override
    public void encodeElement(Element elem, EncoderContext ctx)
    {
        if (null != mDataSource)
        {
            Element dataSourceElem = elem.addElement("dataSource");
            
            // add flag to keep track if datasource is local or not
            dataSourceElem.addAttribute("isLocal", Boolean.toString(mDataSource instanceof LocalDataSource));
            
            mDataSource.encodeElement(dataSourceElem, ctx);
        }
        
        if (null != mLocale)
        {
            elem.addAttribute("locale", mLocale.toString());
        }
        
        if (null != mCreationTime)
        {
            // With this context key the epoch is written instead of the real time, so encoded
            // output does not change between runs.
            if (ctx.containsKey("stableTestOutput")) 
            {
                elem.addAttribute("creationTime", ValueFactory.createTimestamp(new Date(0)).stringValue());
            }
            else
            {
            
                elem.addAttribute("creationTime", ValueFactory.createTimestamp(mCreationTime).
                    stringValue());
            }
        }
        
        // save all roots in the XML
        for (IPhysicalMetadata root : mRoots)
        {
            Element rootElem = elem.addElement("root");
            rootElem.addAttribute("type", root.getType().name());
            
            root.encodeElement(rootElem, ctx);
        }
    }
    
    
    
    /**
     * Loads the model from an xml file by replacing the current content of the model.
     * 
     * @param elem XML element from which to load model definition
     * @param ctx encoder context
     */
    public void decodeElement(Element elem, EncoderContext ctx)
    {
        // load datasource if any
        Element dataSourceElem = elem.element("dataSource");
        
        if (null != dataSourceElem)
        {
            // check if it's a local datasource
            if ("true".equals(dataSourceElem.attributeValue("isLocal"))) {
                
                // As in decodeBinary, the current QLS is captured here, so setQLS must be called
                // before decoding.
                mDataSource = new LocalDataSource(this.getQLS());
            }
            else
            {
                mDataSource = new DataSource();
            }
            
            // read in the XML
            mDataSource.decodeElement(dataSourceElem, ctx);
        }
        else
        {
            mDataSource = null;
        }
        
        // load locale if any
        String localeStr = elem.attributeValue("locale");
        
        if (null != localeStr)
        {
            mLocale = new ULocale(localeStr);
        }
        else
        {
            mLocale = null;
        }
        
        // load creation time if any
        String creationTimeStr = elem.attributeValue("creationTime");
        
        if (null != creationTimeStr)
        {
            TimestampValue ts = ValueFactory.createTimestamp();
            ts.assignFrom(creationTimeStr);
            
            mCreationTime = ts.dateValue();
            
            // A timestamp string that cannot be parsed leaves dateValue null and is reported
            // rather than stored.
            if (null == mCreationTime) {
                
                throw new QLSRuntimeException(QLSMessageKeys.MOD_UnableToParseTimeStamp,
                    creationTimeStr);
            }
        }
        else
        {
            mCreationTime = null;
        }
        
        mRoots.clear();
        
        // load all roots
        for (Element rootElem: (List<Element>) elem.elements("root"))
        {
            // An unknown or missing type attribute makes valueOf throw.
            EPhysicalMetadataType type = EPhysicalMetadataType.valueOf(
                rootElem.attributeValue("type"));
            IPhysicalMetadata root = createMetadata(type, null);
            
            root.decodeElement(rootElem, ctx);
            mRoots.add(root);
        }
    }
    
    
    
    /**
     * Factory method to create a physical metadata of the given type.
     * 
     * @return IPhysicalMetadata;
     * A new metadata implementation.
     */
    public abstract IPhysicalMetadata createMetadata(EPhysicalMetadataType type, 
        IPhysicalMetadata parent);
    
    
    
    /**
     * Simply return the description of the associated data source  
     */
    @Override
    public String toString()
    {
        return String.valueOf(mDataSource);
    }
}
