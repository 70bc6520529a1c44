/*
 * Exposes one cube variable, stored in a VariableRecord, as IVariable metadata, and answers most
 * questions by reading the record directly. The dimension and hierarchy are resolved lazily. Their
 * unique names are first read from the record and cached, then looked up in the owning cube. That
 * same cube reference is also returned as the parent object. The variable has no child metadata,
 * and its data type, key-and-caption flag and object type are fixed constants rather than record
 * values.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Collections;
import java.util.List;

@BeanClassIntrospection(enabled=false)
public class NativeVariable extends NativeMetadata implements IVariable
{
   /**
    * One shared descriptor per class, returned by getBeanPropertySupport for every instance.
    */
   private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
      new BeanPropertySupport( NativeVariable.class ) ;
   
 /* The record */
   private final VariableRecord record ;
    
  /* Reference to dimension record and UN of dimension */
   private volatile NativeDimension dimension = null ;
   /**
    * Null means not yet read from the record; if the record itself returns null the field stays
    * null, so the record is asked again on the next call.
    */
   private volatile String dimensionUniqueName = null ;
    
 /* Reference to hierarchy record and UN of hierarchy */
   private volatile NativeHierarchy hierarchy = null ;
   /**
    * Follows the same caching rule as dimensionUniqueName.
    */
   private volatile String hierarchyUniqueName = null ;
   
   /**
    * Owning cube, used both to resolve dimension and hierarchy names and as the parent object.
    */
   private final NativeCube cube;
 
   /**
    * Package-private; the record and cube are kept as given and nothing is resolved, so no cube
    * lookup happens until getDimension or getHierarchy is called.
    */
   NativeVariable(NativeMetadataConnection theMDConnection,
                  VariableRecord theRecord,
                  NativeCube theCube)
   {
      super(theMDConnection);
      record = theRecord;
      this.cube = theCube;
   }
   
    protected MetadataRecord getRecord() 
    {  
        return record ; 
    }
   
   //-------------------- IMetadata support
    
   public BeanPropertySupport getBeanPropertySupport() 
   { 
       return BEAN_PROPERTY_SUPPORT ; 
   }
   
   //-------------------- IVariable support
       
   @BeanMethodIntrospection(enabled=true)
   public String getDisambiguatedUniqueName(ICube[] cubes, 
                                            ICube variableCube)
   {
       // Both arguments are ignored and the plain unique name is returned, whatever cubes are
       // passed.
       return getUniqueName();
   }
   
   /**
    * Always the string type, independent of anything in the record.
    */
   @BeanMethodIntrospection(enabled=true)
   public IDataType getDataType() { return DataTypeFactory.getStringType(); }
   
   @BeanMethodIntrospection(enabled=true)
   public IValue getDefaultHigh() { return record.getDefaultHigh() ; }

   @BeanMethodIntrospection(enabled=true)
   public IValue getDefaultLow() { return record.getDefaultLow() ; }

   public IDimension getDimension()
   {
       // Lazy resolution; volatile makes a resolved reference visible to other threads, and
       // concurrent first calls may each perform the lookup, with the last write kept.
       if (null == dimension)
       {
           // Called for its side effect of filling dimensionUniqueName from the record; the result
           // is then read through the field.
           getDimensionUniqueName();
           // A missing or empty name yields null without caching anything, so a record name of ""
           // makes every call return null after re-checking.
           if (null == dimensionUniqueName || dimensionUniqueName.length() == 0) 
           {
               return null ;
           }
           // The cube must hand back a NativeDimension or the cast throws ClassCastException; a
           // null from the cube leaves the field null, so the next call looks it up again.
           dimension = (NativeDimension)cube.getDimension(dimensionUniqueName) ;
       }
       return dimension ;
   }
   
   public String getDimensionUniqueName()
   {
       if (null == dimensionUniqueName)
       {
           dimensionUniqueName = record.getDimensionUniqueName() ;
       }
       return dimensionUniqueName ;
   }

   @BeanMethodIntrospection(enabled=true)
   public VariableEntryTypeEnum getEntryType() 
   { 
       return record.getEntryType() ; 
   }
   
   public IHierarchy getHierarchy()
   {
       // Resolves the same way as getDimension: the name comes from the record, a null or empty
       // name gives an uncached null, and otherwise the cube lookup result is cast to
       // NativeHierarchy.
       if (null == hierarchy)
       {
           getHierarchyUniqueName();
           if (null == hierarchyUniqueName || hierarchyUniqueName.length() == 0) 
           {
               return null; 
           }
           
           hierarchy = (NativeHierarchy)
                       cube.getHierarchy(hierarchyUniqueName) ;
       }
       return hierarchy ; 
   }
   
   public String getHierarchyUniqueName()
   {
       if (null == hierarchyUniqueName)
       {
           hierarchyUniqueName = record.getHierarchyUniqueName();
       }
       return hierarchyUniqueName ;
   }
   
   @BeanMethodIntrospection(enabled=true)
   public String getHighCaption()
   {
       return record.getHighCaption() ;
   }
   
   @BeanMethodIntrospection(enabled=true)
   public String getLowCaption() 
   { 
       return record.getLowCaption() ; 
   }
   
   @BeanMethodIntrospection(enabled=true)
   public VariableSelectionTypeEnum getSelectionType() 
   { 
       return record.getSelectionType() ; 
   }
   
   @BeanMethodIntrospection(enabled=true)
   public VariablePromptTypeEnum getPromptType() 
   { 
       return record.getPromptType() ;
   } 

   @BeanMethodIntrospection(enabled=true)
   public VariableTypeEnum getType() 
   { 
       return record.getType() ;
   }

   @BeanMethodIntrospection(enabled=true)
   public boolean isFixedValue() 
   { 
       return record.isFixedValue() ;
   }
   
   /**
    * Constant false; the record holds no setting for this.
    */
   public boolean showKeyAndCaption() { return false; }

   @BeanMethodIntrospection(enabled=true)
   public boolean isKeyDate()
   {
       return record.isKeyDate();
   }

   @BeanMethodIntrospection(enabled=true)
   public MetadataType getObjectType() { return MetadataType.VARIABLE ; }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.IMetadata#getParentObject()
    */
   public IMetadata getParentObject()
   {
      // The parent is the cube supplied at construction and is never derived from the record.
      return cube;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.IMetadata#getChildMetadataObjects()
    */
   public List<IMetadata> getChildMetadataObjects()
   {
      // Shared immutable empty list, so callers cannot add to it.
      return Collections.emptyList();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.IMetadata#hasChildMetadataObjects()
    */
   public boolean hasChildMetadataObjects()
   {
      return false;
   }

   public boolean getFullyQualifiedVariableUniqueNameExists()
   {
      throw new UnsupportedOperationException();
   }
   
}
