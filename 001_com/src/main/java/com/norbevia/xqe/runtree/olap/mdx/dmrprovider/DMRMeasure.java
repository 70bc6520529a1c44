package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.IMeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreLoadDMRCubeUtil;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IAggregateMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.OrderedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to represent a DMR Measure.
 * It's basicaly a wrapper on top of an FM IMeasure.
 */
public class DMRMeasure extends Measure implements IAggregateMeasure, IMeasureWrapper
{
  protected final IMeasure fmMeasure;

  /**
   * Main constructor
   * @param name the name of the measure
   * @param level the level that it belongs to
   * @param measure the fm measure that it wraps
   */
  public DMRMeasure(String name, Level level, IMeasure measure)
  {
    // The caption is taken from the model measure's V5 formatted caption, replacing any set by the
    // superclass.
    super(name, level);
    fmMeasure = measure;
    this.caption = measure.getCaptionValue().getV5formattedString();
    setConnection(level.getDimension().getCube().getConnection());
    DMRDimension dim = (DMRDimension)level.getDimension();
    // Measures share the dimension's current maximum member id; this relies on the level's
    // dimension being a DMRDimension, otherwise the cast fails.
    setMemberId(dim.getmaxMemberId());
  }

  /**
   * Always returns null
   */
  public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
  {
    // There are no members in Measures
    return null;
  }

  /**
   * Gets the Unique name for this measure
   * @return String the measure unique name
   */
  public String getV5UniqueName()
  {
    // Cached on first use; later changes to the model measure's unique name are not picked up.
    if (v5UniqueName == null)
      v5UniqueName = fmMeasure.getV5UniqueName();
    return v5UniqueName;
  }

  /**
   * Is "Relational" used in this context?
   */
  public boolean isRelational()
  {
    return true;
  }

  /**
   * Gets the V5 aggregate string for the regular aggregate associated with this model item.
   * @return String aggregate string
   */
  public String getV5AggregateForModelAggregate()
  {
    return fmMeasure.getRegularAggregate().toV5Type();
  }

  /**
   * Gets the aggregation type when this measure is regularly aggregated
   * @return the aggregation type
   */
  public AggregateTypeEnum getRegularAggregate()
  {
    return fmMeasure.getRegularAggregate();
  }

  /**
   * Gets the aggregation rule objects
   * @return the aggregation rules
   */
  public IAggregateRule[] getAggregateRules()
  {
    return fmMeasure.getAggregateRules();
  }

  /**
   * Attempts to return the expression for the queryItem assoicated with this measure.
   * @return The expression in V5/internal ID based syntax (e.g. [ddfgfg]->[sdfsdf] )
   */
  public String getQueryItemExpression(PlanningEnvironment planEnv)
  {
    // Data items turned into measures have no model query item, so no expression is produced for
    // them.
    if (fmMeasure instanceof V5DataItemToMeasureWrapper)
      return null;
      
    MetadataConnection connection = getConnection();
    Locale locale = planEnv.getRequestEnvironment().getExpressionLocale();
        
    String expressionString = null;
    // Null when fmMeasure is neither an MFW measure nor a MeasureWrapper; the loop below then
    // dereferences it, so callers rely on the wrapped kinds here.
    IMeasure measureInContext = getWrappedModelMeasure();
    
    boolean loop = true;
    // Follows measures whose expression is a bare bracketed reference to another measure. Each
    // pass either stops (loop false) or moves measureInContext to the referenced measure, so a
    // chain A -> B -> C resolves to C's expression. A cycle of measures referring to each other
    // would not terminate.
    while (loop)
    {
      expressionString = measureInContext.getExpression();
      if (expressionString == null)
        break;
      loop = false;
      expressionString = MetadataUtil.extractExpressionFromModelString(expressionString, planEnv);
      // The unexpanded string is kept in expressionString so that a bracketed reference is bound
      // by its model text, while only the macro-expanded copy is parsed.
      String actualExpression = expressionString;
      if (MacroExpander.isMacro(actualExpression))
      {
        MacroExpander me =  new MacroExpander();
        actualExpression = me.expand(null, planEnv, actualExpression);
      }

      // Parse the expression into an AST
      IXQEQueryNode expression = V5ExpressionProcessor.parse(actualExpression, planEnv, locale);
      // 201030: bracketed string reference
      if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
      {
        IMetadata md;          
        // A bracketed string is also be a QueryItem string
        try
        {
          // Binding failures are expected when the reference names something other than a measure,
          // such as a query item or a data source; expressionString is then returned as the final
          // expression.
          md = connection.bindMetadataReference(expressionString);
          if (MetadataType.isMeasure(md))
          {
            loop = true;
            measureInContext = (IMeasure)md;
          }
        }
        // Catch the case where the olap internal string provided is not found in the metadata
        // e.g. it could be a catalog datasource (in DMRProvider terms connection).
        catch(XQERuntimeException ex)
        {
          // we fully expect this to happen.
        }
      }
    }
    //If we have not udpated the expression then the definition of the measure is
    //the name of the measure and not an actual query item
    if (expressionString == null)
      expressionString = measureInContext.getV5UniqueName();

    return expressionString;    
  }

  /**
   * Gets the description for this measure
   * @return String the description
   */
  public String getDescription()
  {
    return fmMeasure.getDescription();
  }


  /**
   * Gets properties for this measure
   * @return Object the property
   */
  public Object getProperty(String name)
  {
    // Properties set on this object take precedence; the model measure is consulted only when the
    // local value is null.
    Object ret = super.getProperty(name);
    if (ret == null)
    {
      ret = fmMeasure.getProperty(name);
    }
    return ret;
  }

  /**
   * Gets the scope relationship object
   * @return the scope relationship
   */
  public IScopeRelationship getScopeRelationship(IMetadata dimension)
  {
    return fmMeasure.getScopeRelationship(dimension);
  }


  // Inherit the documentation from the superclass.
  public IDataType getDataType()
  {
    return fmMeasure.getDataType();
  }

  /**
   * Returns the precision value.
   * <br><b>Not implemented for DMR provider</b>.
   * @return the precision value.
   */
  public int getPrecision()
  {
    // Precision, scale and units are not available from the model measure here, so calls fail with
    // an error rather than returning a guess.
    throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "DMRMeasure.getPrecision()");
  }

  /**
   * Returns the scale value.
   * <br><b>Not implemented for DMR provider</b>.
   * @return the scale value.
   */
  public int getScale()
  {
    throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "DMRMeasure.getScale()");
  }

  /**
   * Returns the units.
   * <br><b>Not implemented for DMR provider</b>.
   * @return the units.
   */
  public String getUnits()
  {
    throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "DMRMeasure.getUnits()");
  }


  /**
   * Get the applicable allocation rule, AllocationRule.DEFAULT if not wrapping a model measure
   * @return AllocationRule
   */
  public AllocationRule getAllocationRule()
  {
    // Only model measures carry an allocation rule; data item wrappers and other kinds get the
    // default.
    if((fmMeasure.isMFWMeasure())||(fmMeasure instanceof MeasureWrapper))
    {
      return fmMeasure.getAllocationRule();
    }

    return AllocationRule.DEFAULT;

  }
  /**
   * Gets the model measure wrapped by this DMRMeasure
   * @return the wrapped model measure, or null if it does not wrap one
   */
  public IMeasure getWrappedModelMeasure()
  {
    // An MFW measure is itself the model measure, while a MeasureWrapper holds it one level down.
    if (fmMeasure.isMFWMeasure())
      return fmMeasure;
    if (fmMeasure instanceof MeasureWrapper)
      return ((MeasureWrapper)fmMeasure).getWrapped();
    return null;
  }
  
  /**
   * Gets the fm measure that is wrapped
   * @return the fm measure
   */
  public IMeasure getFMMeasue()
  {
    return fmMeasure;
  }
    
  public boolean isManual()
  {
    // Only the exact string "true" counts; any other value, including "TRUE", is false.
    String isManual = (String)getProperty("isManual");
    if (isManual == null)
      return false;
    return (isManual.equals("true"));
  }

  /**
   * Gets the V5 calculation's aggregate attribute (sum, average, etc.) as a string.
   * @return the aggregate attribute from the V5 calculation
   */ 
  public String getV5AggregateAttribute()
  {
    if (fmMeasure instanceof MeasureWrapper)
      return ((MeasureWrapper)fmMeasure).getV5AggregateAttribute();
    else if(fmMeasure instanceof V5DataItemToMeasureWrapper)
    {
      return ((V5DataItemToMeasureWrapper)fmMeasure).getV5AggregateAttribute();
    }
    else
      return null;
  }
  
  /**
   * Builds a DMR specific IXQEQueryNode (binary tree) representation of this measure
   * @return expression node or null if there is none
   */
  public IXQEQueryNode getBinaryExpression()
  {
    if (fmMeasure instanceof MeasureWrapper)
      return ((MeasureWrapper)fmMeasure).getBinaryExpression();
    else if(fmMeasure instanceof V5DataItemToMeasureWrapper)
    {
      return ((V5DataItemToMeasureWrapper)fmMeasure).getBinaryExpression();
    }
    else
      return null;
  }
  
  /**
   * Use V5NativeName only for DataItem to measure wrappers
   * @return boolean true, if V5 native names can be used.
   */
  public boolean useNativeV5Name()
  {
    if((fmMeasure instanceof V5DataItemToMeasureWrapper))
    {
      return true;
    }
    return false;
  }
  
  /**
   * gets the LUN to be used in case of V5Native names
   * @return LUN 
   */
  public String getNativeLUN()
  {    
     if(fmMeasure instanceof V5DataItemToMeasureWrapper)
     {
        return ((V5DataItemToMeasureWrapper)fmMeasure).getNativeLUN();  
     }
     return null;
  }
  
  /**
   * gets the DUN to be used in case of V5Native names
   * @return DUN 
   */
  public String getNativeDUN()
  {    
     if(fmMeasure instanceof V5DataItemToMeasureWrapper)
     {
        return ((V5DataItemToMeasureWrapper)fmMeasure).getNativeDUN();  
     }
     return null;
  }
  
  /**
   * gets the HUN to be used in case of V5Native names
   * @return HUN 
   */
  public String getNativeHUN()
  {    
     if(fmMeasure instanceof V5DataItemToMeasureWrapper)
     {
        return ((V5DataItemToMeasureWrapper)fmMeasure).getNativeHUN();  
     }
     return null;
  }
  
  /**
   * gets the MUN to be used in case of V5Native names
   * @return MUN 
   */
  public String getNativeMUN()
  {    
     if(fmMeasure instanceof V5DataItemToMeasureWrapper)
     {
        return ((V5DataItemToMeasureWrapper)fmMeasure).getNativeMUN();  
     }
     return null;
  }
  
  /**
   * gets the PUN to be used in case of V5Native names
   * @return PUN 
   */
  public String getNativePUN()
  {    
     if(fmMeasure instanceof V5DataItemToMeasureWrapper)
     {
        return ((V5DataItemToMeasureWrapper)fmMeasure).getNativePUN();  
     }
     return null;
  }
  
  /**
   * Is this wrapped Model measure generated through automatic aggregation of the MeasureDimension
   * @return true if it is automatically generated
   */
  public boolean isReUseable()
  {
    // Data item wrappers are never reusable; measures that are neither wrapper kind are treated as
    // reusable.
    if (fmMeasure instanceof V5DataItemToMeasureWrapper)
      return false;
      
    if (fmMeasure instanceof MeasureWrapper)
      return ((MeasureWrapper)fmMeasure).isReUseable();
      
    return true;
  }
 
  /**
   * Use given model wrapper to find if this measure is from the same dimension as the givenModel measure.
   * @param givenModelMeasure givenModel measure
   * @return true if comparision succeeds
   */
  public boolean isFromSameDimension(IMeasure givenModelMeasure)
  {
    // Comparison is delegated to the wrapper, and a DMRMeasure argument is unwrapped to its model
    // measure first. Any other kind of argument gives false.
    if (!(fmMeasure instanceof IMeasureWrapper))
      return false;
    
    IMeasureWrapper mWrapper = (IMeasureWrapper)fmMeasure;
    
    if (givenModelMeasure instanceof MeasureWrapper)
      return mWrapper.isFromSameDimension(givenModelMeasure);
    else if (givenModelMeasure instanceof DMRMeasure)
      return mWrapper.isFromSameDimension(((DMRMeasure)givenModelMeasure).fmMeasure);
    else
      return false;
  }
  
  /**
   * Returns the Model dimension this DMRMeasure is associated with
   * @return Model dimension if this is wrapping a model measure
   */
  public IDimension getModelDimension()
  {
    if(fmMeasure instanceof IMeasureWrapper)
      return ((IMeasureWrapper)fmMeasure).getModelDimension();
    
    return null;
  }
  
  public SetOfTables getInvolvedTables()
  {
    // A precomputed table set for a custom value takes priority over anything derived from the
    // cube's pre-plan.
    SetOfTables sot = PreLoadDMRCubeUtil.getInvolvedTablesForMeasureForCustomValue(getName());
    if(sot != null)
      return sot;
     
    DMRCube dimCube = (DMRCube)getDimension().getCube();
    CubeWrapper cube = dimCube.getModelCube();
    RQPPrePlan rqpPrePlan = cube.getRQPPrePlanQuery();
    // Without a pre-plan query there is nothing to trace, so an empty set is returned rather than
    // null.
    if (rqpPrePlan == null)
      return new SetOfTables();

    IMeasure model = (IMeasure) dimCube.getWrapped(this);
    // The cube's default measure only involves tables when it is one of the measures the cube
    // actually requested; otherwise it contributes none.
    if (model == cube.getDefaultMeasure())
    {
      List requiredElements = dimCube.getMeasureInfo();
      if (!requiredElements.contains(this))
        return new SetOfTables();
    }

    IMetadata qItem;
    if (model instanceof QueryItemWrapper)
    {
      qItem = ((QueryItemWrapper)model).getQueryItem();
    }
    else if (model instanceof V5DataItemToMeasureWrapper)
    {
      qItem = model;
    }
    else
    {
      // It's a MFWMeasure
      qItem = DMRUtilities.getMFWMeasure(this);
    }
   
    List queryItems = new ArrayList();
    queryItems.add(qItem);
   
    sot = PrePlanUtilities.getInvolvedTables(rqpPrePlan, queryItems, false);
   
    return sot;

  }

  /**
   * Compares this measure with another DMR measure by unique name
   * @return true if both are the same measure
   */
  public boolean equals(Object obj)
  {
    if (this == obj) return true;

    if (!(obj instanceof DMRMeasure)) return false;

    // Only the argument's dimension is checked for being the measures dimension, so equality also
    // needs both unique names to match.
    if (((DMRMeasure)obj).getDimension().isMeasuresDimension())
    {
      return getUniqueName().equals(((DMRMeasure)obj).getUniqueName());
    }

    return false;
  }

  /**
   * Return a hash value for this measure
   * @return int the hash value
   */
  public int hashCode()
  {
    // -1 marks a hash not yet computed; the value is cached, so the unique name must not change
    // after the first call. It agrees with equals, which also compares unique names.
    if (hashCode == -1 )
    {
      hashCode = getUniqueName().hashCode();
    }
    return hashCode;
  }

  public IQuerySubject getQuerySubject()
  {
    return null;
  }

  // Inherit the documentation from the superclass.
  public String getExpression()
  {
    return null;
  }

  public boolean isMFWMeasure()
  {
    return false;
  }

  // Inherit the documentation from the superclass.
  public String getFormat()
  {
    return null;
  }

  // Inherit the documentation from the superclass.
  public Integer getSolveOrder()
  {
    return null;
  }
  
  public boolean isDMR()
  {
    return true;
  }
}
