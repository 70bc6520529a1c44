/*
 * Wraps one hierarchy node of the ROLAP model and reads its attributes and child objects lazily,
 * caching each result in a field. captureContents drives this: it gathers names, descriptions and
 * the localized "All" captions and level names, then calls the getters so their fields are filled
 * before clearDOMNode. Later calls return the cached fields. Levels come from child level objects
 * or from level references resolved against the parent. Dimensions are looked up in the shared md
 * schema by a composite object key.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaHierarchy extends ROLAPMetaObject
{

  private static final String ALL_MEMBER_NAME_ATTR = "allMemberName";
  private static final String TYPE = "type";
  private static final String STRING_NO = "no";
  public static final String ALL_MEMBER_TEXT = "All";
  private static final String MEMBER_CAPTION_TYPE_DEFAULT = "parent";
  private static final String STRING_YES = "yes";
  
  /**
   * Filled only by collectAllLevelName; null until captureContents has run or when no
   * all-level-name children exist.
   */
  public ILocalizedString getAllLevelNames()
  {
    return allLevelNameCache;
  }
  
  /**
   * Without captured localized captions, falls back to a single-locale string that pairs the
   * default locale with allMemberName.
   */
  public ILocalizedString getAllMemberCaptions()
  {
    if ( allMemberCaptionCache == null )
    {
      return AbstractSingleLocaleString.getSingleLocaleString(getDefaultLocale(), allMemberName);
    }
    else {
      return allMemberCaptionCache;
    }
  }
  
  /**
   * A hierarchy whose type is "Measures" never reports a default member; otherwise the first
   * default-member reference child supplies it, or null if there is none.
   */
  public String getDefaultMemberName()
  {
    String htype = getType();
    if (!htype.equals("Measures")) {
      ROLAPMetaDefaultMemberRef dmr = (ROLAPMetaDefaultMemberRef)getFirstChildByType(ROLAPMetaDefaultMemberRef.class);
      if (dmr != null) {
        return dmr.getDefaultMemberName();
      }
    }
    return null;
  }
  
  /**
   * Cached only when non-null, so an absent "deployment" attribute is read again on each call,
   * unlike the flag-guarded getters.
   */
  public String getDeployment()
  {
    if (deployment == null) {
      deployment = captureAttribute("deployment");
    }
    return deployment;
  }
  
  /**
   * With no explicit dimension name, the hierarchy's own name is used as the dimension name.
   */
  public ROLAPMetaDimension getDimension(ROLAPMetaCube metaCube)
  {
    String dimName = getDimensionName();
    if (dimName == null) {
      dimName = getName();
    }
    ROLAPMetaMdSchema mdSchema = getMdSchema();
    
    ROLAPMetaObject parent = null;
    // A "public" category (any case) resolves the dimension under the schema's common cube model;
    // any other category uses the parent of the given cube.
    if ("public".equals(getDimensionCategory().toLowerCase())) {
      parent = mdSchema.getCommonCubeModel();
    } else {
      parent = metaCube.getParent();
    }
    // The key repeats the parent's name in both owner positions and ends with the dimension class
    // and dimension name.
    ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(
        parent.getName(), parent.getClass(),
        parent.getName(), ROLAPMetaDimension.class,
        dimName);
    
    
    ROLAPMetaDimension dim = (ROLAPMetaDimension)mdSchema.get(
        objectKey
    );
    return dim;
  }
  
  public String getDimensionCategory()
  {
    return dimensionCategory;
  }
  
  public String getDimensionName()
  {
    return dimensionName;
  }
  
  /**
   * The captured flag separates "not read yet" from "read and absent", so a missing attribute is
   * looked up only once.
   */
  public String getHasAllLevel()
  {
    if (!capturedHasAllLevel)
    {
      hasAllLevel = captureAttribute("hasAllLevel");
      capturedHasAllLevel = true;
    }
    return hasAllLevel;
  }
  
  /**
   * Shares the type field with getType, so whichever runs first fills it for both.
   */
  public String getHierarchyType()
  {
    if (type == null) {
      type = captureAttribute("type");
    }
    return type;
  }
  
  /**
   * Linear search by exact, case-sensitive name over getLevels; null when no level matches.
   */
  public ROLAPMetaLevel getLevel(String name)
  {
    ROLAPMetaLevel[] levs = getLevels();
    for (int i = 0; i < levs.length; i++)
    {
      ROLAPMetaLevel lev = levs[i];
      if (lev.getName().equals(name)) {
        return lev;
      }
    }
    return null;
  }
  
  /**
   * Child order is kept: a level reference is resolved through the parent, and an inline level is
   * added as is. Other children are skipped. A new array is built from the cached list on each
   * call.
   */
  public ROLAPMetaLevel[] getLevels()
  {
    if (levels == null)
    {
      levels = new ArrayList();
      
      int ct = getChildCount();
      for (int i = 0; i < ct; i++)
      {
        ROLAPMetaObject obj = getChild(i);
        if ((obj instanceof ROLAPMetaLevelRef))
        {
          ROLAPMetaLevel lev = ((ROLAPMetaLevelRef)obj).getLevel(getParent());
          
          // A reference that does not resolve stops level building with ROL_CannotFindLevel,
          // naming the reference, this hierarchy and its parent.
          if (lev == null) {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindLevel, 
                new Object[] {obj.getName(), getName(), getParent().getName()});
          }
          levels.add(lev);
        }
        else if ((obj instanceof ROLAPMetaLevel)) {
          levels.add((ROLAPMetaLevel)obj);
        }
      }
    }
    return levels.toArray(new ROLAPMetaLevel[0]);
  }
  
  private String getShowMembers()
  {
    if (!capturedShowMembers)
    {
      showMembers = captureAttribute("showMembers");
      capturedShowMembers = true;
    }
    return showMembers;
  }
  
  public String getType()
  {
    if (type == null) {
      type = captureAttribute("type");
    }
    return type;
  }
  
  /**
   * Only the value "Yes", in any case, counts; null or any other value gives false.
   */
  public boolean hasAllLevel()
  {
    String bHasAllLevel = getHasAllLevel();
    
    boolean result = false;
    if ((bHasAllLevel != null) && (bHasAllLevel.equalsIgnoreCase("Yes"))) {
      result = true;
    }
    return result;
  }
  
  public String getHasRelativeTimeMembers()
  {
    if (!capturedHasRelativeTimeMembers)
    {
      hasRelativeTimeMembers = captureAttribute("hasRelativeTimeMembers");
      capturedHasRelativeTimeMembers = true;
    }
    return hasRelativeTimeMembers;
  }
  
  public boolean hasRelativeTimeMembers()
  {
    String hasRelativeTimeMembersAttribute = getHasRelativeTimeMembers();
    // Unlike hasAllLevel, this flag is matched against "True", not "Yes".
    if ((hasRelativeTimeMembersAttribute != null) && (hasRelativeTimeMembersAttribute.equalsIgnoreCase("True"))) {
      return true;
    }
    return false;
  }
  
  public String getShowRelativeTimePriorPeriodMembers()
  {
    // The captured flag is set after the if, so it is true after any call, even when the attribute
    // was already read.
    if (!capturedShowRelativeTimePriorPeriodMembers) {
      showRelativeTimePriorPeriodMembers = captureAttribute("showRelativeTimePriorPeriodMembers");
    }
    capturedShowRelativeTimePriorPeriodMembers = true;
    return showRelativeTimePriorPeriodMembers;
  }
  
  /**
   * Once the attribute has been read and is absent, the answer defaults to true. A present value
   * is true only for "yes" in any case. If the attribute has not been read yet, it is read now and
   * the same test applies.
   */
  public boolean shouldShowRelativeTimePriorPeriodMembers()
  {
    if ((capturedShowRelativeTimePriorPeriodMembers) && (showRelativeTimePriorPeriodMembers == null)) {
      return true;
    }
    if ((showRelativeTimePriorPeriodMembers != null) && (!showRelativeTimePriorPeriodMembers.equalsIgnoreCase("yes"))) {
      return false;
    }
    if ((showRelativeTimePriorPeriodMembers != null) && (showRelativeTimePriorPeriodMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    String shouldShowRelativeTimePriorPeriodMembers = getShowRelativeTimePriorPeriodMembers();
    if ((shouldShowRelativeTimePriorPeriodMembers != null) && (shouldShowRelativeTimePriorPeriodMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    return false;
  }
  
  public String getShowRelativeTimeNextPeriodMembers()
  {
    if (!capturedShowRelativeTimeNextPeriodMembers) {
      showRelativeTimeNextPeriodMembers = captureAttribute("showRelativeTimeNextPeriodMembers");
    }
    capturedShowRelativeTimeNextPeriodMembers = true;
    return showRelativeTimeNextPeriodMembers;
  }
  
  /**
   * The default differs from the prior-period flag: an absent attribute gives false. For example,
   * a value of "YES" gives true, "no" gives false and null gives false.
   */
  public boolean shouldShowRelativeTimeNextPeriodMembers()
  {
    if ((capturedShowRelativeTimeNextPeriodMembers) && (showRelativeTimeNextPeriodMembers == null)) {
      return false;
    }
    if ((capturedShowRelativeTimeNextPeriodMembers) && (!showRelativeTimeNextPeriodMembers.equalsIgnoreCase("yes"))) {
      return false;
    }
    if ((capturedShowRelativeTimeNextPeriodMembers) && (showRelativeTimeNextPeriodMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    String shouldShowRelativeTimeNextPeriodMembers = getShowRelativeTimeNextPeriodMembers();
    if ((shouldShowRelativeTimeNextPeriodMembers != null) && (shouldShowRelativeTimeNextPeriodMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    return false;
  }
  
  public String getShowRelativeTimeSubtreeMembers()
  {
    if (!capturedShowRelativeTimeSubtreeMembers) {
      showRelativeTimeSubtreeMembers = captureAttribute("showRelativeTimeSubtreeMembers");
    }
    capturedShowRelativeTimeSubtreeMembers = true;
    return showRelativeTimeSubtreeMembers;
  }
  
  /**
   * Same rule as the prior-period flag: absent means true, and a present value means true only for
   * "yes".
   */
  public boolean shouldShowRelativeTimeSubtreeMembers()
  {
    if ((capturedShowRelativeTimeSubtreeMembers) && (showRelativeTimeSubtreeMembers == null)) {
      return true;
    }
    if ((showRelativeTimeSubtreeMembers != null) && (!showRelativeTimeSubtreeMembers.equalsIgnoreCase("yes"))) {
      return false;
    }
    if ((showRelativeTimeSubtreeMembers != null) && (showRelativeTimeSubtreeMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    String shouldShowRelativeTimeSubtreeMembers = getShowRelativeTimeSubtreeMembers();
    if ((shouldShowRelativeTimeSubtreeMembers != null) && (shouldShowRelativeTimeSubtreeMembers.equalsIgnoreCase("yes"))) {
      return true;
    }
    return false;
  }
  
  /**
   * Compares the type case-insensitively, so "Balanced" and "BALANCED" both count.
   */
  public boolean isBalancedType()
  {
    if (getType().equalsIgnoreCase("balanced")) {
      return true;
    }
    return false;
  }
  
  /**
   * Holds when showMembers is "no" and the deployment is "recursive".
   * isRemoveExtraneousPaddingMembers covers "no" with a non-recursive deployment, so at most one
   * of the two is true.
   */
  public boolean isDataMemberHidden()
  {
    if ((getShowMembers() != null) && (getShowMembers().equalsIgnoreCase("no")) && (isRecursive())) {
      return true;
    }
    return false;
  }
  
  public boolean isRemoveExtraneousPaddingMembers()
  {
    if ((getShowMembers() != null) && (getShowMembers().equalsIgnoreCase("no")) && (!isRecursive())) {
      return true;
    }
    return false;
  }
  
  public boolean isRaggedType()
  {
    return false;
  }
  
  /**
   * The hierarchy counts as recursive, and so as unbalanced, only when its deployment attribute
   * equals "recursive" in any case.
   */
  public boolean isRecursive()
  {
    if (getDeployment().equalsIgnoreCase("recursive")) {
      return true;
    }
    return false;
  }
  
  public boolean isUnbalancedType()
  {
    return isRecursive();
  }
  
  public void setDimensionCategory(String dimCategory)
  {
    dimensionCategory = dimCategory;
  }
  
  public void setDimensionName(String dimName)
  {
    dimensionName = dimName;
  }
  
  /**
   * The name, description, caption, level-name and completeness collection runs first. The getter
   * calls after it are made only to fill their cached fields before clearDOMNode runs. Dimension
   * name and category are plain fields set through the setters, so those two calls only read them.
   */
  public void captureContents()
  {
    super.captureContents();
    
    collectNames();
    collectDescriptions();
    collectAllMemberCaption();
    collectAllLevelName();
    collectComplete();
    
    getDimensionName();
    getDimensionCategory();
    getDeployment();
    getShowMembers();
    getHierarchyType();
    getCaptionTypeAttribute();
    isRecursive();
    isRaggedType();
    isUnbalancedType();
    isBalancedType();
    hasAllLevel();
    hasRelativeTimeMembers();
    shouldShowRelativeTimePriorPeriodMembers();
    shouldShowRelativeTimeNextPeriodMembers();
    shouldShowRelativeTimeSubtreeMembers();
    clearDOMNode();
  }
  
  public ROLAPMetaSecurityRules getSecurityRules()
  {
    return (ROLAPMetaSecurityRules)getChild("ROLAPMetaSecurityRules");
  }
  
  /**
   * An absent fillerDataMemberCaptionType attribute is stored as "parent", so this never returns
   * null once captured.
   */
  public String getCaptionTypeAttribute()
  {
    if (!capturedCaptionType)
    {
      captionType = captureAttribute("fillerDataMemberCaptionType");
      if (captionType == null) {
        captionType = "parent";
      }
      capturedCaptionType = true;
    }
    return captionType;
  }
  
  /**
   * Starts from PARENT_CAPTION, so any value other than "blank" leaves it at PARENT_CAPTION.
   */
  public IROLAPHierarchy.FillerCaptionType getCaptionType()
  {
    IROLAPHierarchy.FillerCaptionType ctype = IROLAPHierarchy.FillerCaptionType.PARENT_CAPTION;
    if (getCaptionTypeAttribute().equalsIgnoreCase("parent")) {
      ctype = IROLAPHierarchy.FillerCaptionType.PARENT_CAPTION;
    } else if (getCaptionTypeAttribute().equalsIgnoreCase("blank")) {
      ctype = IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION;
    } else if (getCaptionTypeAttribute().equalsIgnoreCase("custom")) {
      ctype = IROLAPHierarchy.FillerCaptionType.PARENT_CAPTION;
    }
    return ctype;
  }
  
  /**
   * Builds the localized caption with the default locale's entry first. For example, with captions
   * for en, fr and de and a default of fr, the cache is created from fr, fr is removed, and en and
   * de are then put in. If no entry matches the default locale, the first remaining entry creates
   * the cache.
   */
  protected void collectAllMemberCaption()
  {
    if (allMemberCaptionCache != null) {
      return;
    }
    List<ROLAPMetaObject> names = new ArrayList();
    getFirstChildByType(ROLAPMetaAllMemberCaption.class, names);

    for(ROLAPMetaObject object: names)
    {
      ROLAPMetaAllMemberCaption allMemberCaption = (ROLAPMetaAllMemberCaption) object;
      if ( getDefaultLocale().equalsIgnoreCase(allMemberCaption.getLocale()) )
      {
        allMemberCaptionCache = generateLocalizedString(names.size(), allMemberCaption.getLocale(), allMemberCaption.getAllMemberCaption());
        // Removing the entry is safe here because the loop breaks at once; this keeps the second
        // loop from adding the default locale twice.
        names.remove(allMemberCaption);
        break;
      }
    }
    // Now we need to add the other locales (or the default names if the default locale is not expected in the list)
    for(ROLAPMetaObject object: names)
    {
      ROLAPMetaAllMemberCaption allMemberCaption = (ROLAPMetaAllMemberCaption) object;
      if ( allMemberCaptionCache == null )
      {
        allMemberCaptionCache = generateLocalizedString(names.size(), allMemberCaption.getLocale(), allMemberCaption.getAllMemberCaption());
      }
      else
      {
        allMemberCaptionCache.put(allMemberCaption.getLocale(), allMemberCaption.getAllMemberCaption());
      }
    }

    // The all-member name comes from its attribute. If the attribute is absent, "All" is used only
    // when hasAllLevel is true, and otherwise it stays null.
    allMemberName = captureAttribute(ALL_MEMBER_NAME_ATTR); 
    if (allMemberName == null) {
      if (hasAllLevel()) {
        allMemberName = ALL_MEMBER_TEXT;
      }
    }
  }
  
  /**
   * Follows the same default-locale-first ordering as collectAllMemberCaption, but has no
   * single-name fallback.
   */
  protected void collectAllLevelName()
  {
    if (allLevelNameCache != null) {
      return;
    }
    List<ROLAPMetaObject> names = new ArrayList();
    getFirstChildByType(ROLAPMetaAllLevelName.class, names);

    for(ROLAPMetaObject object: names)
    {
      ROLAPMetaAllLevelName allLevelName = (ROLAPMetaAllLevelName) object;
      if ( getDefaultLocale().equalsIgnoreCase(allLevelName.getLocale()) )
      {
        allLevelNameCache = generateLocalizedString(names.size(), allLevelName.getLocale(), allLevelName.getAllLevelName());
        names.remove(allLevelName);
        break;
      }
    }
    // Now we need to add the other locales (or the default names if the default locale is not expected in the list)
    for(ROLAPMetaObject object: names)
    {
      ROLAPMetaAllLevelName allLevelName = (ROLAPMetaAllLevelName) object;
      if ( allLevelNameCache == null )
      {
        allLevelNameCache = generateLocalizedString(names.size(), allLevelName.getLocale(), allLevelName.getAllLevelName());
      }
      else
      {
        allLevelNameCache.put(allLevelName.getLocale(), allLevelName.getAllLevelName());
      }
    }

  }
  
  /**
   * Computes the same fallback as collectAllMemberCaption when asked before it ran. A null result
   * is not cached, so the attribute is re-read on each later call.
   */
  public String getAllMemberName()
  {
    if(allMemberName==null) {
      allMemberName = captureAttribute(ALL_MEMBER_NAME_ATTR);
      if ( (allMemberName == null) && (hasAllLevel()) ) 
      {
          allMemberName = ALL_MEMBER_TEXT;
      }        
    }
    return allMemberName;
  }
  
  /**
   * Returns null when no all-level names were collected. Otherwise the requested locale is first
   * resolved by LocaleUtility against the cached entries and the default locale.
   */
  public String getAllLevelName(String locale)
  {
    if ( allLevelNameCache == null )
    {
      return null;
    }
    locale = LocaleUtility.getSupportedLocale(locale, allLevelNameCache, getDefaultLocale());
    return allLevelNameCache.toString(locale);
  }
  
  /**
   * Set from outside through setDimensionName and setDimensionCategory, not read from attributes.
   */
  private String dimensionCategory = null;
  private String dimensionName = null;
  private String deployment = null;
  private String showMembers = null;
  private boolean capturedShowMembers = false;
  private String type = null;
  
  private String hasRelativeTimeMembers = null;
  private boolean capturedHasRelativeTimeMembers = false;
  
  private String showRelativeTimePriorPeriodMembers = null;
  private boolean capturedShowRelativeTimePriorPeriodMembers = false;
  
  private String showRelativeTimeNextPeriodMembers = null;
  private boolean capturedShowRelativeTimeNextPeriodMembers = false;
  
  private String showRelativeTimeSubtreeMembers = null;
  private boolean capturedShowRelativeTimeSubtreeMembers = false;
  
  private String hasAllLevel = null;
  private boolean capturedHasAllLevel = false;
  /**
   * Built once by getLevels and then reused; callers get array copies of it.
   */
  private List<ROLAPMetaLevel> levels = null;

  private String captionType = null;
  private boolean capturedCaptionType = false;

  /**
   * Holds the default locale's caption first, then the other locales.
   */
  private ILocalizedString allMemberCaptionCache = null;
  private String allMemberName = null;
  private ILocalizedString allLevelNameCache = null;
}
