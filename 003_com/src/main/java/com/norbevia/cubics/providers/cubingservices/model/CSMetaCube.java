package com.norbevia.cubics.providers.cubingservices.model;

import com.zalnenex.mdx.CubePropertyMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ICUStringUtils;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CSMetaCube extends CSMetaObject {

	private static final Common common = Common.getInstance();

	ArrayList<CSMetaMeasure> measures = null;
	ArrayList<CSMetaHierarchy> hierarchies = null;
	     
	/**
	 * Set when the object is constructed; setCreated can replace it later.
	 */
	private long createDate = System.currentTimeMillis();
	 @Override
	 public void captureContents(boolean recurse) {
		// Clears the DOM node only after the superclass has captured the contents, so the capture
		// can still read it.
		super.captureContents(recurse);
		clearDOMNode();
	}
	
	private CubePropertyMap mProperties = null;
	private final static String EXTERNAL_PROPERTY_NAME_PREFIX = "ext.";
	
	/**
	 * <code>HOURLY_TYPE</code> specifies the Cube Scheduling will be performed hourly
	 */

	public static final int HOURLY_TYPE = 0;
	/**
	 * <code>DAILY_TYPE</code> specifies the Cube Scheduling will be performed daily
	 */

	public static final int DAILY_TYPE = 1;
	/**
	 * <code>WEEKLY_TYPE</code> specifies the Cube Scheduling will be performed weekly
	 */

	public static final int WEEKLY_TYPE = 2;
	/**
	 * <code>MONTHLY_TYPE</code> specifies the Cube Scheduling will be performed monthly
	 */

	public static final int MONTHLY_TYPE = 3;

	private List checkMessageStrings;

	/**
	 * Sets the cube properties and stores the cube name in them.
	 * @param props
	 */
	public void setCSCubeParameters(CubePropertyMap props) { 
		// The properties map must be set before any other property accessor is called; until then
		// mProperties is null. The cube's own name is written into the new map under "Name".
		mProperties = props;
		
		// Replaces any "Name" already present in the supplied map with this object's name.
		final String name = this.getName();
		setCubeName(name);
	}
	/**
	 * Cube Scheduling types.
	 * @param indicator
	 * @return long type of Scheduling types.
	 */
	public static long knowsAboutThisOne(final String indicator)
	{
		if (indicator.equalsIgnoreCase("HOURLY")) { return CSMetaCube.HOURLY_TYPE; }
		if (indicator.equalsIgnoreCase("DAILY")) { return CSMetaCube.DAILY_TYPE; }
		if (indicator.equalsIgnoreCase("WEEKLY")) { return CSMetaCube.WEEKLY_TYPE; }
		if (indicator.equalsIgnoreCase("MONTHLY")) { return CSMetaCube.MONTHLY_TYPE; }
		return Long.MIN_VALUE;
	}

	/**
	 * Find Measure by Name
	 * @param name Name
	 * @return CSMetaMeasure 
	 */
	public CSMetaMeasure getMeasures(String name) {
		CSMetaMeasure m = null;
		CSMetaMeasure measures[] = getMeasures();
		for (int i = 0; i < measures.length; i++) {
			m = measures[i];
			if (m.getName().equals(name))
				return m;
		}
		return null;
	}

	/**
	 * Get Default Measure Name
	 * @return the default measure name, either the business name or the local name
	 * based on the BusinessNamesEnabled mode
	 */
	public String getDefaultMeasureName() {

		CSMetaCubeFacts facts = (CSMetaCubeFacts) getFirstChildByType(CSMetaCubeFacts.class);
		String name = facts.getDefaultMeasureName();
		// Business names apply only when ServerInfo enables them for this cube's name; otherwise
		// the stored default measure name is returned as is.
		if (ServerInfo.useBusinessName(getName())) {
			// A name starting with "[" is already a qualified hierarchy-style name, so no lookup
			// is done.
			if (name.startsWith("["))
				return name; // this is already the name we want (it is a hierarchy)
			boolean isCalcMeasure = false;
			// retrieve actual measure from dimension

			CSMetaObject parent = getMeasureParent();
			// Looks the name up under the model's facts. It may resolve to a measure reference or
			// to a measure directly; any other result leaves meas null.
			CSMetaObject obj = parent.getChild(name);
			CSMetaMeasure meas = null;
			if (obj instanceof CSMetaMeasureRef) {
				meas = ((CSMetaMeasureRef) obj).getMeasure(parent);
			} else if (obj instanceof CSMetaMeasure) {
				meas = (CSMetaMeasure) obj;
			} 
			if (meas != null)
				name = meas.getBusinessName();
			
			  
		}
		return name;
	}

	/**
	 * Load Cube Measures
	 * @return Array of Cube Measures
	 */
	public CSMetaMeasure[] getMeasures() {
		// The measure list is built once and then cached. Children added to the facts object later
		// are not picked up until the measures field is reset to null.
		if (measures == null) {
			measures = new ArrayList<CSMetaMeasure>();
			CSMetaCubeFacts facts = (CSMetaCubeFacts) this
					.getFirstChildByType(CSMetaCubeFacts.class);
			int ct = facts.getChildCount();
			for (int i = 0; i < ct; i++) {
				CSMetaObject obj = facts.getChild(i);
				// A default-measure reference names the default measure and is not a measure
				// itself, so it is skipped here.
				if (obj instanceof CSMetaDefaultMeasureRef)
					continue;
				else if (obj instanceof CSMetaMeasureRef
						&& !(obj instanceof CSMetaCalculatedMeasureRef)) {

					// retrieve actual measure from dimension
					CSMetaObject parent = getMeasureParent();
					// Uses the object returned by getMeasureParent(); if the model has no
					// CSMetaFacts child, that parent is null.
					CSMetaMeasure meas = ((CSMetaMeasureRef) obj)
							.getMeasure(parent);
					measures.add(meas);
				} else if (obj instanceof CSMetaMeasure) {
					measures.add((CSMetaMeasure) obj);
				}
			}
		}
		// Returns a fresh array on each call, so changing the array does not change the cached
		// list.
		return measures.toArray(new CSMetaMeasure[0]);
	}
	/**
	 * Find Hierarchy by Name
	 * @param name Name
	 * @return CSMetaHierarchy 
	 */
	public CSMetaHierarchy getHierarchy(String name) {
		CSMetaHierarchy hiers[] = getHierarchies();
		CSMetaHierarchy hier;
		for (int i = 0; i < hiers.length; i++) {
			hier = hiers[i];
			if (hier.getName().equals(name))
				return hier;
		}
		return null;
	}
	/**
	 * Load Cube Hierarchies
	 * @return Array of Cube Hierarchies
	 */
	public CSMetaHierarchy[] getHierarchies() {
		// Built once, like measures. Later calls, and hasRecursiveHier/hasRaggedOrUnbalancedHier,
		// see the list as it was first built.
		if (hierarchies == null) {
			hierarchies = new ArrayList<CSMetaHierarchy>();
			int ct = this.getChildCount();
			for (int i = 0; i < ct; i++) {
				CSMetaObject obj = this.getChild(i);
				// A hierarchy reference is resolved to its target hierarchy, and the reference's
				// dimension name, schema and category are copied onto that target. The target
				// object is therefore changed as a side effect of loading.
				if (obj instanceof CSMetaHierarchyRef) {
					String name = ((CSMetaHierarchyRef) obj)
							.getDimensionName();
					String schema = ((CSMetaHierarchyRef) obj)
							.getDimensionSchema();
					String category = ((CSMetaHierarchyRef) obj)
							.getDimensionCategory();

					CSMetaHierarchy hier = ((CSMetaHierarchyRef) obj)
							.getHierarchy(name);
					hier.setDimensionName(name);
					hier.setDimensionSchema(schema);
					hier.setDimensionCategory(category);
					hierarchies.add(hier);

				} else if (obj instanceof CSMetaHierarchy) {
				 
					hierarchies.add((CSMetaHierarchy) obj);
				}
			}
		}
		return hierarchies.toArray(new CSMetaHierarchy[0]);
	}

	/***************************************************************************
	 * Get the parent of measure definitions
	 * 
	 * @return the parent
	 **************************************************************************/
	public CSMetaObject getMeasureParent() {
		// Assumes the cube's parent is a CSMetaCubeModel; any other parent type throws
		// ClassCastException.
		CSMetaCubeModel cubeModel = (CSMetaCubeModel) this.getParent();

		// Returns the first CSMetaFacts child of the model, or null if there is none.
		for (int i = 0; i < cubeModel.getChildCount(); i++) {
			final CSMetaObject child = cubeModel.getChild(i);
			if (child instanceof CSMetaFacts) {
				final CSMetaFacts facts = (CSMetaFacts) child;
				return facts;
			}
		}
		return null;
	}

	/**
	 * Method is used to make dump of loaded metadata for debug purpose
	 */

	public void dump() {
		// The SQL expression is computed for every measure even when trace is off; only the name
		// lookup and printing are guarded.
		CSMetaMeasure measures[] = getMeasures();
		for (int m = 0; m < measures.length; m++) {
			CSMetaMeasure measure = measures[m];
			String expr = measure.getAliasedSQLExpression(false, measure
					.getParent(), null);
			if (common.getCubics().traceEnabled()) {//Call guard logging trace  
			String name = measure.getName();
				if (ServerInfo.useBusinessName(getName())) {
				name = measure.getBusinessName();
			}
			common.getLog().print(99003, "Measure " + name + " expr = " + expr);
		}
		}

		// hierarchies dump
		CSMetaHierarchy hierarchies[] = getHierarchies();

		for (int m = 0; m < hierarchies.length; m++) {
			CSMetaHierarchy hierarchy = hierarchies[m];
			if (common.getCubics().traceEnabled()) {//Call guard logging trace  
			common.getLog().print(99003, "Hierarchy " + hierarchy.getName());
			}
			CSMetaLevel[] levels = hierarchy.getLevels();
			for (int k = 0; k < levels.length; k++) {
				CSMetaLevel level = levels[k];
				if (common.getCubics().traceEnabled()) {//Call guard logging trace  
				String name = level.getName();
					if (ServerInfo.useBusinessName(getName())) {
					name = level.getBusinessName();
				}
				common.getLog().print(99003, "      Level " + name + " expr = " + level.getLevelSQL());
			}
		}
		}
	}
  

	/**
	 * getExternalProperty Gets the named Cube Property from the map.  Prepend 
	 * "ext." to insure we only look for the property in the external namespace.
	 */	
	public String getExternalProperty(String propName)
	{
		return mProperties.getProperty(EXTERNAL_PROPERTY_NAME_PREFIX + propName);
	}
 
	/** 
	* setExternalProperty set an external property.  Prepend "ext." to put the property / value
	* into an external namespace.
	*/
	public void setExternalProperty(String propName, String value)
	{
		// Stores the value under the prefixed key; for example, setExternalProperty("Owner", v)
		// puts "ext.Owner".
		mProperties.put(EXTERNAL_PROPERTY_NAME_PREFIX + propName, value);
	}

	public boolean getACLEnabled() { 
		return mProperties.getPropertyAsBoolean("AccessControlListEnabled", false);		 
	}
	 
	/**
	 * Cube parm access control List Enable
	 * @param flag
	 */
	public void setACLEnabled(boolean flag) {
		mProperties.put("AccessControlListEnabled", flag);

	}  
	  
	/**
	 * Returns the access control list name
	 */
	public String getACL() {
		return mProperties.getProperty("AccessControlListName", "");		 
	}
	/**
	 * Sets the access control list name
	 * @param aclName
	 */
	public void setACL(String aclName) {
		mProperties.put("AccessControlListName", aclName);;

	} 
	  
	/**
	* public Iterator getPropertyEntries The complete list of property entries, including
	* any externals (prepended with "ext.");
	*/
	public Iterator getPropertyEntries()
	{		
		return mProperties.entryIterator();
	}
	/**
	 * Returns a clone so that callers cannot change this cube's map. If cloning is not supported,
	 * null is returned.
	 */
	public CubePropertyMap getProperties() {
		try {
			return (CubePropertyMap) mProperties.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}		 
	}
	/**
	* setCreated sets the last created timestamp 
	*/
	public void setCreated(long when)
	{
		this.createDate = when;
	}
	/**
	* setCubeName sets the cube name 
	*/
	public void setCubeName(String value) {
		mProperties.put("Name", value);
	}	
	/**
	* setMDXQuery sets the mdx query text 
	*/
	public void setMDXQuery(String value) { 
		mProperties.put("MDXQuery", value);
	}			
	/**
	* setMDXQueryEnabled sets the mdx query enabled flag
	*/
	public void setMDXQueryEnabled(boolean value) { 
		mProperties.put("MDXQueryEnabled", value);
	}
	/**
	* setMaxConnections sets the max number of connections 
	*/
	public void setMaxConnections(int value) { 
		mProperties.put("MaxConnections", value);
	}	
	/**
	* setMaxConnectionsEnabled sets the max number of connections enabled flag 
	*/
	public void setMaxConnectionsEnabled(boolean value) { 
		mProperties.put("MaxConnectionsEnabled", value);
	}		
	/**
	* setMaxDSConnections sets the max number of DS connections 
	*/
	public void setMaxDSConnections(int value) { 
		mProperties.put("MaxDSConnections", value);
	}
	/**
	* setMaxDSConnectionsEnabled sets the max number of DS connections enabled flag 
	*/
	public void setMaxDSConnectionsEnabled(boolean value) { 
		mProperties.put("MaxDSConnectionsEnabled", value);
	}		
	/**
	* setMaxCacheSize sets the cube max cache size 
	*/
	public void setMaxCacheSize(int value) { 
		mProperties.put("MaxCacheSize", value);
	}		
	/**
	* setMaxCacheSizeEnabled sets the cube max cache size enabled 
	*/
	public void setMaxCacheSizeEnabled(boolean value) { 
		mProperties.put("MaxCacheSizeEnabled", value);
	}
	/**
	* setMaxMembersCacheSize sets the cube max members cache size 
	*/
	public void setMaxMembersCacheSize(int value) { 
		mProperties.put("MaxMembersCacheSize", value);
	}	
	/**
	* setMaxMembersCacheSizeEnabled sets the max members cache size enabled flag 
	*/
	public void setMaxMembersCacheSizeEnabled(boolean value) { 
		mProperties.put("MaxMembersCacheSizeEnabled", value);
	}	
	/**
	* setReuseMemberCacheFiles sets reuse member cache files flag
	*/
	public void setReuseMemberCacheFiles(boolean value) { 
		mProperties.put("ReuseMemberCacheFiles", value);
	}		
	/**
	* setCubeEnabled sets cube enabled flag 
	*/
	public void setCubeEnabled(boolean value) { 
		mProperties.put("CubeEnabled", value);
	}	
	/**
	* setScheduleEnabled sets schedule enabled flag 
	*/
	public void setScheduleEnabled(boolean value) { 
		mProperties.put("ScheduleEnabled", value);
	}	
	
	/**
	 * Writes the key "UseHierarchyName", which is the same key getUseHierarchyName reads.
	 */
	public void setUseHierarachyName(boolean value) {
		mProperties.put("UseHierarchyName", value);
	}	
	
	/**
	* setScheduleType sets the schedule type
	*/
	public void setScheduleType(int value) { 
		mProperties.put("ScheduleType", value);
	}		
	/**
	* setHour sets the schedule hour
	*/
	public void setHour(int value) { 
		mProperties.put("ScheduleHours", value);
	}
	/**
	* setMinute sets the schedule minute
	*/
	public void setMinute(int value) { 
		mProperties.put("ScheduleMinutes", value);
	}
	/**
	* setDayIncrement sets the day increment
	*/
	public void setDayIncrement(int value) { 
		mProperties.put("ScheduleDays", value);
	}		
	/**
	* setDayHour sets the day hour
	*/
	public void setDayHour(int value) { 
		mProperties.put("DayHours", value);
	}		
	/**
	* setDayMinute sets the day minute
	*/
	public void setDayMinute(int value) { 
		mProperties.put("DayMinutes", value);
	}		
	/**
	* setDayAMPM sets the day am pm
	*/
	public void setDayAMPM(int value) { 
		mProperties.put("DayAMPM", value);
	}		

	/**
	* setWeekIncrement sets the week increment
	*/
	public void setWeekIncrement(int value) { 
		mProperties.put("ScheduleWeeks", value);
	}		
 
	/**
	* setWeekDay sets the week day of week
	*/
	public void setWeekDay(int value) { 
		mProperties.put("WeekDays", value);
	}						
	/**
	* setWeekHour sets the week day hour
	*/
	public void setWeekHour(int value) { 
		mProperties.put("WeekHours", value);
	}		
	/**
	* setWeekMinute sets the week day minute
	*/
	public void setWeekMinute(int value) { 
		mProperties.put("WeekMinutes", value);
	}	
	/**
	* setWeekAMPM sets the week day am pm
	*/
	public void setWeekAMPM(int value) { 
		mProperties.put("WeekAMPM", value);
	}	
	/**
	* setMonthIncrement sets the month increment
	*/
	public void setMonthIncrement(int value) { 
		mProperties.put("ScheduleMonths", value);
	}	
	/**
	* setMonthDay sets the month day of month 
	*/
	public void setMonthDay(int value) { 
		mProperties.put("MonthDays", value);
	}		
	/**
	* setMonthHour sets the month hour
	*/
	public void setMonthHour(int value) { 
		mProperties.put("MonthHours", value);
	}		
	/**
	* setMonthMinute sets the month minute
	*/
	public void setMonthMinute(int value) { 
		mProperties.put("MonthMinutes", value);
	}		
	/**
	* setMonthAMPM sets the month am pm
	*/
	public void setMonthAMPM(int value) { 
		mProperties.put("MonthAMPM", value);
	}				
	/**
	* getVersion returns the version property
	*/
	public String getVersion()
	{
		return mProperties.getProperty("Version");
	}
	/**
	* getCreated returns the last created date of the cube
	*/
	public long getCreated()
	{
		return createDate;
	}		
	/**
	* getCubeName returns cube name
	*/	
	public String getCubeName()
	{
		return mProperties.getProperty("Name");	
	}
	/**
	* getMDXQuery returns query text
	*/	
	public String getMDXQuery()
	{
		return mProperties.getProperty("MDXQuery");
	}
	/**
	* getCubeEnabled returns the cube enabled flag
	*/	
	public boolean getCubeEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("CubeEnabled", false);
		}
		catch (Exception ex){ return false;}
	}		
	/**
	* getMDXQueryEnabled returns the mdx query enabled flag
	*/	
	public boolean getMDXQueryEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("MDXQueryEnabled", false);
		}
		catch (Exception ex){ return false;}
	}		
	/**
	* getMaxConnections returns the cube max connections
	*/	
	public int getMaxConnections()
	{
		// Defaults to 10 when the key is not present.
		return mProperties.getPropertyAsInt("MaxConnections", 10);
	}				
	/**
	* getMaxConnectionsEnabled returns the cube max connections enabled flag
	*/	
	public boolean getMaxConnectionsEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("MaxConnectionsEnabled", false);
		}
		catch (Exception ex){ return false;}
	}				
	/**
	* getMaxDSConnections returns the cube DS max connections
	*/	
	public int getMaxDSConnections()
	{
		return mProperties.getPropertyAsInt("MaxDSConnections", 10);
	}					
	/**
	* getMaxDSConnectionsEnabled returns the cube DS max connections enabled flag
	*/	
	public boolean getMaxDSConnectionsEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("MaxDSConnectionsEnabled", false);
		}
		catch (Exception ex){ return false;}
	}		
	/**
	* getMaxCacheSize returns the cube max cache size
	*/	
	public int getMaxCacheSize()
	{
		// Defaults to 10000 when the key is not present.
		return mProperties.getPropertyAsInt("MaxCacheSize", 10000);
	}		
	/**
	* getMaxCacheSizeEnabled returns the cube max cache size enabled flag 
	*/	
	public boolean getMaxCacheSizeEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("MaxCacheSizeEnabled", false);
		}
		catch (Exception ex){ return false;}
	}		
	/**
	* getMaxMembersCacheSize returns the cube max member cache size
	*/	
	public int getMaxMembersCacheSize()
	{
		// Defaults to 100000 when the key is not present.
		return mProperties.getPropertyAsInt("MaxMembersCacheSize", 100000);
	}			
	/**
	* getMaxMembersCacheSizeEnabled returns the cube max member cache size enabled flag 
	*/	
	public boolean getMaxMembersCacheSizeEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("MaxMembersCacheSizeEnabled", false);
		}
		catch (Exception ex){ return false;}
	}		
	/**
	* getReuseMemberCacheFiles returns the cube reuse member cache files flag
	*/	
	public boolean getReuseMemberCacheFiles()
	{
		return mProperties.getPropertyAsBoolean("ReuseMemberCacheFiles", false);
	}		
	/**
	* getScheduleEnabled returns the cube schedule enabled flag 
	*/	
	public boolean getScheduleEnabled()
	{
		try {
			return mProperties.getPropertyAsBoolean("ScheduleEnabled", false);
		}
		catch (Exception ex){ return false;}
	}
	
	/**
	* getUseHierarchyName returns the boolean for hierarchy naming when retrieving original hierarchy name
	*/	
	public boolean getUseHierarchyName() {
		return mProperties.getPropertyAsBoolean("UseHierarchyName", false);
		 
	}
	
	/**
	* getScheduleType returns the cube schedule type
	*/	
	public int getScheduleType()
	{
		// When no type is stored, the schedule is hourly (0). Stored values are expected to be one
		// of the *_TYPE constants.
		return mProperties.getPropertyAsInt("ScheduleType", CSMetaCube.HOURLY_TYPE);
	}		
	
	/**
	* getHour returns the cube hour schedule
	*/	
	public int getHour()
	{
		// Schedule hour defaults to 12 and minute to 0.
		return mProperties.getPropertyAsInt("ScheduleHours", 12);
	}
	
	/**
	* getMinute returns the cube minutes schedule
	*/	
	public int getMinute()
	{
		return mProperties.getPropertyAsInt("ScheduleMinutes", 0);
	} 
	
	/**
	* getDayIncrement returns the cube day increment schedule
	*/	
	public int getDayIncrement()
	{
		return mProperties.getPropertyAsInt("ScheduleDays", 1);
	} 
	
	/**
	* getDayHour returns the cube day hours schedule
	*/	
	public int getDayHour()
	{
		return mProperties.getPropertyAsInt("DayHours", 12);
	}	
	
	/**
	* getDayMinute returns the cube day minutes schedule
	*/	
	public int getDayMinute()
	{
		return mProperties.getPropertyAsInt("DayMinutes", 0);
	}	
	
	/**
	* getDayAMPM returns the day am pm indicator
	*/	
	public int getDayAMPM()
	{
		return mProperties.getPropertyAsInt("DayAMPM", 0);
	}	
	
	/**
	* getWeekIncrement returns the cube week increment schedule
	*/	
	public int getWeekIncrement()
	{
		return mProperties.getPropertyAsInt("ScheduleWeeks", 1);
	} 				
	
	/**
	* getWeekDay returns the cube week day
	*/	
	public int getWeekDay()
	{
		return mProperties.getPropertyAsInt("WeekDays", 1);
	} 					
	
	/**
	* getWeekHour returns the cube week hour
	*/	
	public int getWeekHour()
	{
		return mProperties.getPropertyAsInt("WeekHours", 12);
	}				
	
	/**
	* getWeekMinute returns the cube week minutes
	*/	
	public int getWeekMinute()
	{
		return mProperties.getPropertyAsInt("WeekMinutes", 0);
	}				
	
	/**
	* getWeekAMPM returns the week am pm indicator
	*/	
	public int getWeekAMPM()
	{
		return mProperties.getPropertyAsInt("WeekAMPM", 0);
	}	
	
	/**
	* getMonthIncrement returns the cube month increment of schedule
	*/	
	public int getMonthIncrement()
	{
		return mProperties.getPropertyAsInt("ScheduleMonths", 1); 
	} 

	/**
	* getMonthDay returns the cube month day of month
	*/	
	public int getMonthDay()
	{
		return mProperties.getPropertyAsInt("MonthDays", 1);
	} 					

	/**
	* getMonthHour returns the cube month hour
	*/	
	public int getMonthHour()
	{
		return mProperties.getPropertyAsInt("MonthHours", 12);
	}				
	
	/**
	* getMonthMinute returns the cube month minutes
	*/	
	public int getMonthMinute()
	{
		return mProperties.getPropertyAsInt("MonthMinutes", 0);
	}				
	
	/**
	* getMonthAMPM returns the month am pm indicator
	*/	
	public int getMonthAMPM()
	{
		return mProperties.getPropertyAsInt("MonthAMPM", 0);
	}		
	
	/**
	 * Sets fact table.
	  */	
	public void setMeasureTableName(String value) {
		mProperties.put("FactTableName", value);
	}

	/***************************************************************************
	 * get fact table.
	  */	
	public String getMeasureTableName() { 
		return mProperties.getProperty("FactTableName", "");
	}
	
	/**
	 * Convenience method to determine whether the cube is dynamically cached
	 * @return true indicates dynamic caching
	 */
	public boolean isDynamicallyCached() {
		
		// Only a cube with the members cache size limit enabled and no recursive hierarchy counts
		// as dynamically cached. One recursive hierarchy turns dynamic caching off, whatever the
		// flag says.
		return (getMaxMembersCacheSizeEnabled() && !hasRecursiveHier());		
	}		
	
	/**
	 * Convenience method to determine whether the cube can reuse member cache files
	 * @return true indicates to reuse member cache files
	 */
	public boolean reuseMemberCacheFiles() {
		
		// Reusing member cache files needs both the stored flag and dynamic caching. So a
		// recursive hierarchy or a disabled members cache limit overrides
		// ReuseMemberCacheFiles=true.
		return getReuseMemberCacheFiles() && isDynamicallyCached();		
	}
	
	/**
	 * @return ValidateGlobalScopedCalcMembers flag value, enabled by default. 
	 */
	public boolean getValidateGlobalScopedCalcMembersEnabled() {
		// This flag defaults to true, unlike the other flags here.
		return mProperties.getPropertyAsBoolean("ValidateGlobalScopedCalcMembersEnabled", true);
	}

	/** Determine if the cube has a hierarchy (dim attr) that is recursive.
	 */
	public boolean hasRecursiveHier() {
		// Rebuilds the list when it is null or empty. An empty list triggers another
		// getHierarchies() call, but that returns at once because the list is not null, so a cube
		// with no hierarchies finds no recursive hierarchy.
		if (hierarchies==null||hierarchies.isEmpty())
			getHierarchies();
		Iterator itr = hierarchies.iterator();
		while(itr.hasNext())
		{
			CSMetaHierarchy hier = (CSMetaHierarchy)itr.next();
            if(hier.isRecursive())
            	return true;					 
		}
		return false;
	}
	
	/** Determine if the cube has any Ragged or unbalanced Hierarchy. 
	 */	
	public boolean hasRaggedOrUnbalancedHier() {
		// Same lazy load as hasRecursiveHier; an empty list stays empty, and the method returns
		// false.
		if (hierarchies==null||hierarchies.isEmpty())
			getHierarchies();
		Iterator itr = hierarchies.iterator();
		while(itr.hasNext())
		{
			CSMetaHierarchy hier = (CSMetaHierarchy)itr.next();
            if(hier.isUnbalancedType()||hier.isRaggedType())
            	return true;				 
		}
		return false;
	}

    /**
     * Integrity check of cube metadata; no checks are performed and the cube always passes.
     * @return always true
     */
    public boolean checkIntegrity(List outMessageStrings)
	{
    	return true;
    }

    /**
     * This method makes integrity checks of cube metadata about cube measures
     * @return true if no warnings or errors were generated.
     */
	private boolean checkIntegrityMeasures()
	{
		boolean result = true;
		boolean isLinked = false;
        // A cube must have at least one measure.
        if (getMeasures().length == 0)
        {
        	result = false;
			logCheckIntegrityMessage(1803, null);
        }
        // A missing fact table name is treated as an empty string. Empty means no table to compare
        // measure expressions against.
        String factTableName = this.getMeasureTableName();
        if (factTableName == null)
        	factTableName = "";
        // Always false at this point, so an empty fact table name always logs message 1804.
        if (factTableName.length() == 0 && !isLinked)
        {
        	result = false;
			logCheckIntegrityMessage(1804, null);
        }
        for (int i = 0; i < getMeasures().length; i++)
        {
        	CSMetaMeasure m = getMeasures()[i];
        	if (m == null)
        	{
              	result = false;
				logCheckIntegrityMessage(1805, new Object[]{new Integer(i)});
        	}
        	else
        	{
                String measName = m.getName();
                if (ServerInfo.useBusinessName(this.getName()))
                {
                	measName = m.getBusinessName();
                } 
                // A blank name, including one made only of trailing whitespace, is replaced by the
                // measure's index so that the log message can still identify it.
                if (measName == null 
                		|| measName.length() == 0
                		|| ICUStringUtils.trimTrailing(measName).length() == 0)
                {
                	measName = Integer.toString(i);
                  	result = false;
					logCheckIntegrityMessage(1806, new Object[]{measName});
                }
                ArrayList exprTables = new ArrayList();
        		if (false == checkIntegrityExpression(m, exprTables))
        		{
                  	result = false;
        		}
        		// Every table used by a measure's expression must match the fact table, ignoring
        		// case. Each mismatch logs 1808 once.
        		if (factTableName.length() > 0)
        		{
        			for (int j = 0; j < exprTables.size(); ++j)
        			{
        				String exprTable = (String)exprTables.get(j);
        				if (false == ICUStringUtils.equalsIgnoreCase(exprTable, factTableName))
        				{
        					result = false;
							logCheckIntegrityMessage(1808, new Object[]{measName});
        				}
        			}
        		}
        	}
        }
        
        return result;
	}

	/**
	 * Checks the integrity of the underlying expression of one measure. 
	 * @param m - the measure to be checked
	 * @param outExprTables - list of tables that occur in measure expression. 
	 * @return always true
	 */
	private boolean checkIntegrityExpression(CSMetaMeasure m, List outExprTables)
	{
		// TODO: integrity expression
		return true;
	}

	/**
	 * This method makes integrity checks of cube metadata about cube dimensions.
	 * @return true if no warnings or errors were generated.
	 */
	private boolean checkIntegrityDimensions()
	{
		boolean result = true;
        // A cube must have at least one dimension.
        int numDimensions = 0;
        if (numDimensions == 0)
        {
        	result = false;
			logCheckIntegrityMessage(1809, null);
        }
        for (int i = 0; i < numDimensions; i++)
        {
        	CSMetaDimension d = null;
        	if (d == null)
        	{
	           	result = false;
				logCheckIntegrityMessage(1810, new Object[]{Integer.toString(i)});
        	}
        	else
        	{
                String dimName = d.getName();
                if (ServerInfo.useBusinessName(this.getName()))
                {
                	dimName = d.getBusinessName();
                } 
                if (dimName == null 
                		|| dimName.length() == 0
                		|| ICUStringUtils.trimTrailing(dimName).length() == 0)
                {
                	dimName = Integer.toString(i);
                  	result = false;
					logCheckIntegrityMessage(1811, new Object[]{dimName});
                }
                ArrayList allJoinTables = new ArrayList();
                ArrayList dimJoins = d.getJoins();
                if (dimJoins != null)

                {
                	for (int j = 0; j < dimJoins.size(); ++j)
                	{
                		CSMetaJoin dimJoin = (CSMetaJoin)dimJoins.get(j);
		                if (null == dimJoin)
                		{
                			result = false;
							logCheckIntegrityMessage(1813, new Object[]{Integer.toString(j), dimName});
                		}
                		else
                		{
                			CSMetaAttributeJoin[] joinExpr = dimJoin.getAttributeJoins();
        	                if (null == joinExpr)
                			{
                				result = false;
								logCheckIntegrityMessage(1814, new Object[]{Integer.toString(j), dimName});
                			}
        	                else
        	                {
        	                	ArrayList joinTables = new ArrayList();
        	                	if (false == checkIntegrityExpression(joinExpr, dimName, joinTables)) 
        	                   	{
        	                		result = false;
        	                   	}
        	                	// A join must involve at least two tables.
        	                	if (joinTables.size() < 2)
        	                	{  
  			                	  	result = false;
									logCheckIntegrityMessage(1815, new Object[]{new Integer(j), dimName});
        	                	}
        	                	for (int k = 0; k < joinTables.size(); ++k)
        	                		allJoinTables.add(joinTables.get(k)); 
        	                }
                		}
                	}
                }
                int numHierarchies = 0;
                ArrayList levelTables = new ArrayList();
                for (int hIndex = 0; hIndex < numHierarchies; ++hIndex)
                {
            	    CSMetaHierarchy h = null;
            	    if (false==h.isRecursive() 
                        && false == checkIntegrityLevels(h, h.getName(), levelTables))
                    {
   	                	result = false;
                    }
	                // Without joins, all level tables must be the same single table. Each table
	                // that differs from the first logs 1819.
	                if (allJoinTables.size() == 0)
	                {
	                	String singleTable = null;
	                	for (int j = 0; j < levelTables.size(); ++j)
	                	{
	                		String levelTable = (String)levelTables.get(j);
	                		if (singleTable == null)
	                			singleTable = levelTable;
	                		else
	                		{
	                			if (false == ICUStringUtils.equalsIgnoreCase(levelTable, singleTable))
	                			{
	                				result = false;
									logCheckIntegrityMessage(1819, new Object[]{dimName, levelTable});
	                			}
	                		}
	                	}
	                }
	                // With joins, every level table must be one of the joined tables. Each one
	                // that is not found logs 1819.
	                if (allJoinTables.size() > 0)
	                {
	                	for (int j = 0; j < levelTables.size(); ++j)
	                	{
	                		String levelTable = (String)levelTables.get(j);
	                		boolean found = false;
	                		for (int k = 0; k < allJoinTables.size(); ++k)
	                		{
	                			String joinTable = (String)allJoinTables.get(k);
	                			if (ICUStringUtils.equalsIgnoreCase(levelTable, joinTable))
	                			{
	                				found = true;
	                				break;
	                			}
	                		}
	                		if (!found)
	                		{
	                			result = false;
								logCheckIntegrityMessage(1819, new Object[]{dimName, levelTable});
	                		}
	                	}
	                }
                }
        	}
        }
        
        return result;
	}

	/**
	 * Checks the integrity of the underlying expression of level attributes.
	 * @param levelExpr the attributes to be checked
	 * @param outLevelTables list of tables used in the expression
	 * @return always false
	 */
    private boolean checkIntegrityExpression(CSMetaAttribute[] levelExpr, String dimName, List outLevelTables) {
        // TODO checkIntegrityExpression
        return false;    
	}
    
	/**
	 * Checks the integrity of the underlying expression of one level attribute.
	 * @param levelExpr the attribute to be checked
	 * @param outLevelTables list of tables used in the expression
	 * @return always false
	 */
	private boolean checkIntegrityExpression(CSMetaAttribute levelExpr, String dimName, List outLevelTables) {
		// TODO checkIntegrityExpression
        return false;    
	}
	/**
	 * Checks the integrity of the underlying expression of attribute joins.
	 * @param levelExpr the joins to be checked
	 * @param outLevelTables list of tables used in the expression
	 * @return always false
	 */
    private boolean checkIntegrityExpression(CSMetaAttributeJoin[] levelExpr, String dimName, List outLevelTables) {
		// TODO checkIntegrityExpression
        return false;    
	}

	/**
	 * This is quick way to write an integrity check message to the log. 
	 */
	private void logCheckIntegrityMessage(int msgId, Object[] args)
	{
		LogCommon log = common.getLog();
		// LogCommon.print is called with a fixed number of arguments. Only zero to five arguments
		// are handled, and more than five trips the assertion.
		if ((args == null) || (args.length == 0))
		{
			log.print(msgId);
		}
		else if (args.length == 1) {
			log.print(msgId, args[0]);
		} else if (args.length == 2) {
			log.print(msgId, args[0], args[1]);
		} else if (args.length == 3) {
			log.print(msgId, args[0], args[1], args[2]);
		} else if (args.length == 4) {
			log.print(msgId, args[0], args[1], args[2], args[3]);
		} else if (args.length == 5) {
			log.print(msgId, args[0], args[1], args[2], args[3], args[4]);
		} else {
          assert false; // unexpected case;
		}
	}

	/**
	 * This method makes checks on integrity of the levels in the hierarchy.
	 * @param  h - Cube metadata hierarchy
	 * @param hierName - hierarchy name used in messages
	 * @param outLevelTables a list that collects table names for levels in
	 * provided in the parameter: h 
	 * @return true if no warnings or errors were generated
	 */
	private boolean checkIntegrityLevels(CSMetaHierarchy h, 
			String hierName, List outLevelTables)
	{
		boolean result = true;
		int numLevels = h.getLevels().length;
		// A hierarchy needs at least two levels: the first level plus at least one more.
		if (numLevels <= 1)
		{
			result = false;
			logCheckIntegrityMessage(1821, new Object[]{hierName});
		}
		int prevLevelType = 0;
		boolean dimHasTimeLevels = false;
		for(int i = 0; i < numLevels; i++)
		{
 			CSMetaLevel level = h.getLevels()[i];
			if (level == null)
			{
               	result = false;				
				logCheckIntegrityMessage(1822, new Object[]{Integer.toString(i), hierName});
			}
			else
			{
                String lvlName = level.getName();
                if (ServerInfo.useBusinessName(this.getName()))
                {
                	lvlName = level.getBusinessName();
                } 
                if (lvlName == null 
                		|| lvlName.length() == 0
                		|| ICUStringUtils.trimTrailing(lvlName).length() == 0)
                {
                	lvlName = Integer.toString(i);
                  	result = false;
					logCheckIntegrityMessage(1823, new Object[]{lvlName, hierName});
                }
				// Level 0 is the All level. It has no attributes or keys, so those checks start
				// from index 1.
				if (i > 0) // non All members
				{
					CSMetaAttribute[] levelExpr = level.getLevelAttributes();
	                if (levelExpr == null)
        	        {
   	                	result = false;
						logCheckIntegrityMessage(1825, new Object[]{lvlName, hierName});
        	        }
					else
					{
						if (false == checkIntegrityExpression(levelExpr, lvlName, outLevelTables))
						{
							result = false;
						}
					}
					int nLevelKeys = level.getLevelKeys().size();
					// Each non-All level must have at least one key.
					if (nLevelKeys < 1)
					{
						logCheckIntegrityMessage(1826, new Object[]{lvlName, hierName});
						result = false;
					}
					for (int j = 0; j < nLevelKeys; ++j)
					{
						CSMetaAttribute lvlKey = level.getLevelKeys().get(j);
						if (lvlKey == null)
						{
							result = false;
							logCheckIntegrityMessage(1827, new Object[]{Integer.toString(j), lvlName, hierName});
						}
						else
						{
							if (false == checkIntegrityExpression(lvlKey, lvlName, outLevelTables))
							{
								result = false;
							}
						}
					}
					ArrayList<CSMetaAttribute> lvlAttrs = level.getRelatedAttributes();
					if (lvlAttrs != null) 
					{
						for (int j = 0; j < lvlAttrs.size(); ++j)
						{
							CSMetaAttribute lvlAttr = lvlAttrs.get(j);
							if (lvlAttr == null)
							{
								result = false;
								logCheckIntegrityMessage(1828, new Object[]{Integer.toString(j), lvlName, hierName});
							}
							else
							{
								String lvlAttrName = lvlAttr.getName();
								if (lvlAttrName == null 
				                		|| lvlAttrName.length() == 0
				                		|| ICUStringUtils.trimTrailing(lvlAttrName).length() == 0)
				                {
				                	lvlAttrName = Integer.toString(j);
				                  	result = false;
									logCheckIntegrityMessage(1829, new Object[]{lvlAttrName, lvlName, hierName});
				                }
								if (false == checkIntegrityExpression(lvlAttr, lvlAttrName, outLevelTables))
								{
									result = false;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

}
