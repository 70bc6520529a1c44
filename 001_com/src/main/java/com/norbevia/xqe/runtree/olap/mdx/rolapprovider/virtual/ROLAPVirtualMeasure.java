/*
 * A measure member of a virtual cube, built on ROLAPVirtualMember, that carries its visibility,
 * regular aggregate type, aggregate rules and format id as given at construction. Captions and
 * names are resolved by looking up this member's definition in the owning hierarchy, which must be
 * a ROLAPVirtualHierarchy, and fall back to the superclass caption when no definition or localized
 * caption exists. The request's run locale picks the caption, while the expression locale shapes
 * the cached V5 unique name. Many interface methods return fixed null, zero or false values.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IAggregateMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Locale;

public class ROLAPVirtualMeasure extends ROLAPVirtualMember implements IROLAPMeasure, IAggregateMeasure {

  boolean                       isVisible            = true ;
  AggregateTypeEnum             aggregationType      ;
  protected ArrayList<IAggregateRule> aggregationRules     = new ArrayList<IAggregateRule>(); 
  FormatId                      formatId;
  
  public ROLAPVirtualMeasure(
      ICacheKey inMemberKey, 
      IMember[] measures, 
      String name, 
      Level level, 
      String caption, 
      boolean measureIsVisible, 
      AggregateTypeEnum measureAggregationType, 
      ArrayList<IAggregateRule> rules, 
      FormatId fId) 
  {
    super( inMemberKey, measures, name, level,caption);
    isVisible = measureIsVisible;
    aggregationType = measureAggregationType;
    formatId = fId;
    // Rules are copied one by one into this measure's own list, so later adds or removes on the
    // caller's list do not reach it; a null or empty list leaves the measure with no rules.
    if (rules!=null && !rules.isEmpty()){
      for (IAggregateRule rule : rules){
        aggregationRules.add(rule);
      }
    }
  }

  // IMeasure Interface Implementation
  public String getAggregateRule() {return null;}
  public AggregateTypeEnum getRegularAggregate(){return aggregationType;}
  public IAggregateRule[] getAggregateRules(){return aggregationRules.toArray(new IAggregateRule[aggregationRules.size()]);}
  public boolean isMeasure() {return true;}
  public boolean isMFWMeasure(){return false;}
  /**
   * A measure is semi-aggregate exactly when at least one aggregate rule was given; each call
   * builds a fresh array through getAggregateRules.
   */
  public boolean isSemiAggregate() { if(getAggregateRules().length >0) return true; else return false;}
  
  public String getFormat() { return null; }
  public Integer getSolveOrder() { return null; }
  public String getExpression() { return null; }
  public AllocationRule getAllocationRule() { return null; }

  @Override
  public String getV5UniqueName() {
    // The name is computed once and cached, so the expression locale in effect at the first call
    // fixes the caption part for all later calls, even under another locale.
    if (v5UniqueName == null) {
      Locale expressionLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getExpressionLocale();
      String locale = LocaleConverter.localeToStr(expressionLocale);
      String part1 = UniqueNameGenerator.createMemberV5ModelPart(getHierarchy());
      String part2 = UniqueNameGenerator.createUniqueName(getCaption(locale));
      v5UniqueName = UniqueNameGenerator.join(part1, part2);     
    }
    return v5UniqueName;
  }
  /**
   * Not cached, and built from the default caption instead of a locale-specific one, so the result
   * does not change with the request locale.
   */
  public String getV5UniqueCaption() {
    String part1 = UniqueNameGenerator.createMemberV5ModelPart(getHierarchy());
    String part2 = UniqueNameGenerator.createUniqueName(getDefaultCaption());
    return  UniqueNameGenerator.join(part1, part2);      
  }

  public String getCaption() {
    Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
    String locale = LocaleConverter.localeToStr(runLocale);

    return this.getCaption(locale);
  }
  
  public String getDefaultCaption(){
    // Uses the default locale reported by the localized caption itself; for the single-locale
    // fallback built in getLocalizedName that is getDefaultLocale().
    return getLocalizedCaption().toString(getLocalizedCaption().getDefaultLocale());
  }
  
  public ILocalizedString getLocalizedCaption() {
    return getLocalizedName();
  }
  
  public ILocalizedString getLocalizedName() {
    ILocalizedString lcName=null;

    // The definition is looked up by the member's plain name; a hierarchy of another type makes
    // the cast throw ClassCastException, and a null result sends control to the fallback below.
    ROLAPVirtualMemberModelRef memberModelRef=((ROLAPVirtualHierarchy)getHierarchy()).getMemberDefinition(getName());
    if (memberModelRef !=null){
      lcName=memberModelRef.getCaption();
    }

    //Create default single locale name here
    if (lcName==null){
      // With no model caption, the superclass caption is wrapped as a string in the default locale
      // only.
      lcName  = AbstractSingleLocaleString.getSingleLocaleString(getDefaultLocale(), super.getCaption());
    }
    return lcName;
  }
  
  public String getCaption(String locale){
    String localizedName = null;
    ILocalizedString localizedCaption = null;
    ROLAPVirtualMemberModelRef memberModelRef=((ROLAPVirtualHierarchy)getHierarchy()).getMemberDefinition(getName());
    if (memberModelRef !=null){
      localizedCaption=memberModelRef.getCaption();
    }

    if (localizedCaption!=null){
      //Check if support locale and fallback
      locale = LocaleUtility.getSupportedLocale(locale,localizedCaption,getDefaultLocale());

      //try to get name for requested locale or fallback locale
      localizedName = localizedCaption.toString(locale);
      // No text was found for the chosen locale; the default locale is probed only to detect a
      // broken cube definition.
      if (localizedName == null) {
        // Default name should be there, otherwise error.
        try {
          localizedCaption.toString(getDefaultLocale());
        } catch (Exception e) {
          // Any exception while reading the default-locale caption is reported as a provider error
          // naming the measure; if the probe instead returns without throwing, the superclass
          // caption is used below.
          throw new ProviderException("Internal error - Invalid cube for measure:" + getName());
        }
      }
    }
    // if localizedName is null get default from super class
    if(localizedName==null){
      localizedName=super.getCaption();
    }
    return localizedName;
  }

  /**
   * Unlike getCaption(String), the requested locale is passed straight to the caption with no
   * supported-locale substitution.
   */
  public String getName(String locale) {
    String localizedName = null;

    ILocalizedString localizedCaption = null;
    ROLAPVirtualMemberModelRef memberModelRef=((ROLAPVirtualHierarchy)getHierarchy()).getMemberDefinition(getName());
    if (memberModelRef !=null){
      localizedCaption=memberModelRef.getCaption();
    }

    // If local string is null return default value from super class
    if(localizedCaption==null){
      localizedName=super.getCaption();
    }else{
      localizedName = localizedCaption.toString(locale);
    }
    return localizedName;
  }
  
  public FormatId getFormatId(){ 
    return formatId;
  }
  public boolean isVisible(){ return isVisible;}
  /**
   * Precision and scale are fixed at 0 and units, scope relationships, query subject and
   * expressions are null for this measure type.
   */
  public int getPrecision() { return 0; }
  public int getScale()     { return 0; }
  public String getUnits(){ return null; } 
  public IScopeRelationship[] getScopeRelationships() { return null; }
  public IScopeRelationship getScopeRelationship(IMetadata otherMetadata){return null;} 
  public IQuerySubject getQuerySubject(){ return null; }
  public String getQueryItemExpression( PlanningEnvironment pEnv){return null;}
  public String getV5AggregateAttribute(){return null;}
  public String getV5AggregateForModelAggregate(){return null;}
}
