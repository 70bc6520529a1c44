package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ROLAPCalculatedMember.
 * 
 */
public class ROLAPCalculatedMember extends CalculatedMember implements IROLAPMember {
  
    
    /**
     * Hierarchical model member for multi locale meta caption information.  
     */
    private ROLAPMetaCalculatedMember metaCalculatedMember=null;
    /**
     * Hierarchical model member multi locale meta caption information.
     * @return meta usage object
     */
    private ROLAPMetaCalculatedMember getMetaCalculatedMember(){
    	return metaCalculatedMember;
    }
    /**
     * This field stores the ordinal number of the member.
     */
    private long ordinal = -1L; // initially set to invalid ordinal

    /**
     * Creates a new ROLAPCalculatedMember
     * @param name a name for the new CalculatedMember
     * @param level the Level to whom the new CalculatedMember belongs
     * @param calculationObj the phrase part of the calculation
     * @param identifiers the mdx name segments
     * @param calcMem the meta calculated member holding the localized captions and names
     * @throws MetadataException on the rare occurrence that the member already has a parent
     */
    public ROLAPCalculatedMember(final String name, ILevel level, Object calculationObj, String[] identifiers, ROLAPMetaCalculatedMember calcMem) throws MetadataException {
    	
        super(name, level, calculationObj, identifiers);
        this.metaCalculatedMember = calcMem;
    }
    
    @Override
    protected void parseCalculationString(String calculationObj){
        // The calculation is kept as a raw string and is not parsed here.
        setCalculationString(calculationObj);
    }

    /**
     * Return the format id of the named calculated measure of the given level.
     * @param calcMemberName
     * @param level
     * @return the format id, or null if the level is not a ROLAP level
     */
	public static FormatId getFormatId(String calcMemberName, ILevel level ) {
        // Returns null for levels that are not ROLAP levels.
        if (level instanceof IROLAPLevel) {
            return ((IROLAPLevel)level).getCalculatedMeasureFormatId(calcMemberName);
        }
		return null;
	}
    
    /**
     * Get the LocalizedString captions of this calculated member
     */
    public ILocalizedString getLocalizedCaption(){
    	ILocalizedString captions = null;
        if (getMetaCalculatedMember() != null)
        {
        	captions = getMetaCalculatedMember().getCaptions(); 
        }
        if (captions==null){
        	captions = AbstractSingleLocaleString.getSingleLocaleString( getDefaultLocale(), getCaption());
        }
        return captions;
    }
    
    /**
     * Returns the caption string available in the run locale.If a caption sting is not available for 
     * the run locale,the caption string for the default locale is returned instead.
     * @return the captionstring of the object
     */
    public String getCaption(){
    	// Fallback order: meta caption in the run locale, then in the meta default locale, then
    	// the caption field, then the name. Never null when the name is non-null.
    	String theCaption = null;
    	 if (getMetaCalculatedMember() != null)
         {
     		Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
         	String locale = LocaleConverter.localeToStr(runLocale);
         	theCaption = getMetaCalculatedMember().getCaption(locale);
             if (theCaption==null)
             {
            	 theCaption = getMetaCalculatedMember().getCaption(getMetaCalculatedMember().getDefaultLocale()); 
             }
         }
         //if there is no meta caption for the run locale and default locale, return the caption   
         if (theCaption != null){
             return theCaption;
         }
         if (this.caption != null){
             return this.caption;
         }
         return getName();
    }
    
    /**
     * get the localized descriptions.
     * @return always null
     */
    public ILocalizedString getLocalizedDescription()
    {
    	return null;
    }
    
    /**
     * Returns the names of this calculated member as localized strings.
     * @return the names of this calculated member as localized strings
     */
    public ILocalizedString getLocalizedName(){
    	ILocalizedString names=null;
        if (getMetaCalculatedMember() != null)
        {
        	names = getMetaCalculatedMember().getNames(); 
        }
        if (names==null){
        	names = AbstractSingleLocaleString.getSingleLocaleString( getDefaultLocale(), getName());
        }
        return names; 
    }
    
    /**
     * Given an exact calculated member, generate its V5 unique name and 
     * return it.
     * 
     * @return V5 unique name of the calculated member
     */
    public String getV5UniqueName() 
    {
        return getV5UniqueName(null);
    }

    /**
     * Given an exact calculated member, generate its ROLAP V5 unique name and 
     * return it.
     * 
     * @return V5 unique name of the calculated 
     */
    public String getV5UniqueName(String cubeName) 
    {
    	//create and return unique name for a calculated member of cube scope
    	return UniqueNameGenerator.createMemberV5UniqueName(cubeName, getLevel(), getUniqueName());
    }
    
   /**
    * Return a list of ROLAPCalculatedMembers specific to an ROLAPCube.
    * @param includeSessionScoped not used
    * @return List of ROLAPCalculatedMember
    */
	public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped) 
    {        
        // The unchecked cast relies on the cube returning only ROLAPCalculatedMember instances; a
        // wrong element type fails later, at the point of use.
        return CollectionCast.uncheckedCast(((IROLAPCube)(this.getLevel().getDimension().getCube())).getCalculations(this));

    }
	
  
  /**
   * The ROLAPCalculatedMember return 0
   */
    public int getROLAPChildrenCount() {
        return 0;
    };
	
 
  /**
   * return the ROLAPDimension that this CalculatedMember goes to.
     * @return the IROLAPDimension
   */
  public IROLAPDimension getROLAPDimension() {
      return (IROLAPDimension)this.getLevel().getDimension();
  };
	
    /**
     * return the ROLAPHierarchy that this CalculatedMember goes to.
     * @return the IROLAPHierarchy
     */
    public IROLAPHierarchy getROLAPHierarchy() {
        return (IROLAPHierarchy)this.getLevel().getHierarchy();
    };
	
 
  /**
   * return the ROLAPLevel that this CalculatedMember belongs to.
     * @return the IROLAPLevel
   */
  public IROLAPLevel getROLAPLevel() {
      return (IROLAPLevel)this.getLevel();
  };
  @Override
  public String getDefaultLocale()
  {
	  // Locale comes from the owning cube, and the cast assumes the level's dimension is a ROLAP
	  // dimension.
	  return getROLAPDimension().getROLAPCube().getDefaultLocale();
  }
  
  /**
   * return the ordinal int value of the ROLAPCalculatedMember
     * @return the ordinal int value of the ROLAPCalculatedMember
   */
  public int getROLAPOrdinal() {
      // The long ordinal is cut to an int; the unset value -1 stays -1.
      return (int)getOrdinal();
  };

    public long getOrdinal() {
       return ordinal;
    }
	
   
  /**
     * The parent member for this calculated member
   */
  public IROLAPMember getROLAPParent() 
  { 		
	  // The parent comes from relation type 4 on the calculation. Any exception is swallowed and
	  // read as "no parent".
	  ArrayList<IMember> relationList = new ArrayList<IMember>();
	  IMember member = this;			
	  try{
		  //get parent from calculation (tree operation 4)
		  ROLAPMemberOperations.getRelationsOf( member, 4, true, relationList);
	  }catch (Exception ex){relationList.clear();}
	  if (relationList.isEmpty()){
		  return null;
	  }
	  // When several relations are found, only the first counts as the parent.
	  return (IROLAPMember)relationList.get(0);
  };

  /**
     * Returns 0 or 1 depending on whether parent exists or not
     * @return integer 0 or 1
   */
  public int getROLAPParentCount() {
      // Each call recomputes the parent through getROLAPParent.
      IROLAPMember parent = getROLAPParent();
      if (parent != null) {
          return 1;
      }
      return 0;
  };

  /**
     * Returns the type of the calculated member, which is 4
   */
  public int getROLAPType() 
  {
      // Type 4 is the same code used as the relation type in getROLAPParent.
      return 4;
  };

  /**
     * Returns the relations of this calculated member
   */
  public void getRelationsOf(int type, 
						     boolean wantCalculatedMember, 
						     ArrayList<IMember> result) throws Exception {
      ROLAPMemberOperations.getRelationsOf(this, type, wantCalculatedMember, result);
  };
    
    /**
     * Returns the source members; always null for a calculated member.
     */
    public Pair[] getSourceMembers(){
        return null;
    }
  
  /**
   * always returns false of a ROLAPCalculatedMember
   */
  public boolean isPaddingMember() {
      return false;
  };

    public boolean isSecurityPaddingMember()
    {
        return false;
    }
    
    /**
     * Does nothing for a calculated member.
     */
    public void setSecurityPaddingMember(boolean paddingMember)
    {
    }

    /**
     * Not supported for a calculated member.
     * @param cubeName string containing the name of the current cube.
     * @return never returns normally
     * @throws MetadataException
     * @throws ProviderException
     */
    public List<IMember> getAllChildren(String cubeName) 
	throws MetadataException, ProviderException
    {
	throw new UnsupportedOperationException("ROLAPmember.getAllChildren not supported");
    }

    public boolean isRolapCalculatedMemberVisible(ROLAPCube rolapCube, IHierarchy hierarchy) 
    {		
		boolean isVisible = true;		
		// With no security manager the member is always visible.
		SecurityManagerInterface secManager = rolapCube.getSecurityManager();
		
		if(secManager != null)
		{
			// The hierarchy is looked up by name in the given cube, so a hierarchy from another
			// cube resolves to this cube's copy of that name.
			IROLAPHierarchy rolapHier = (IROLAPHierarchy)rolapCube.getHierarchy(hierarchy.getName());
			
	        IMember[] arrayInput = new IMember[1];
	        arrayInput[0] = this;
	        IMember[] arrayOutput = secManager.applySecurity(arrayInput,rolapHier); 
	        // The member counts as hidden only when security filters out the single input member.
	        if(arrayOutput.length <= 0)
			{
				isVisible = false;
			}
		}		
		return isVisible;
    }
}
