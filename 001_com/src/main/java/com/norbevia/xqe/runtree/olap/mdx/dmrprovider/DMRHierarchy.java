package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ListIterator;

/**
 * Hierarchy backed by an FM IHierarchy, or by null for the measures hierarchy, which gets one
 * synthetic level.
 */
public class DMRHierarchy extends Hierarchy {
	public static final String MEASURES_LEVEL = "MeasuresLevel";
	protected final IHierarchy fmHierarchy;
	public static final String MEMBER_ABBR = "m";		// Abbreviation for member element
	public static final String NAME_ABBR = "n";		// Abbreviation for name attribute
	
	// Cache the level count because a measure dimension contains a level object but is
	// flagged as having 0 levels.
	private Integer mLevelCount = null;
	
	public DMRHierarchy(String name, Dimension d, IHierarchy hierarchy) {
		super(name, d);
		this.setConnection(d.getConnection());
		if (hierarchy != null) {
			fmHierarchy = hierarchy;
			initialiseHierarchy();
		} else {
			fmHierarchy = null;
			initialiseMeasureHierarchy();
		}
	}
	
	/**
	 * Measures hierarchies register nothing with the cube and leave mLevelCount null, so the
	 * superclass count is used.
	 */
	protected void initialiseMeasureHierarchy() {
		new DMRLevel(MEASURES_LEVEL, this);
	}

	/**
	 * Each FM level is mapped to its DMR level in the cube so later lookups can go from FM objects
	 * to runtime ones.
	 */
	protected void initialiseHierarchy() {
	   DMRCube cube = (DMRCube)getDimension().getCube();
	   cube.addDMRMetadataObject(fmHierarchy, this);
	   // Initialise the levels for this hierarchy from the IHierarchy
	   int levelCount = fmHierarchy.getLevelCount();
	   for (int i=0; i<levelCount; i++) {
	      ILevel level = fmHierarchy.getLevel(i);
	      ILevel dmrLevel = new DMRLevel(level.getName(), this, level);
	      // maps the FM level to the DMR level
	      cube.addDMRMetadataObject(level, dmrLevel);
	   }
	   setUnbalanced(fmHierarchy.isUnbalanced());
	   setRagged(fmHierarchy.isRagged());
	   setParentChild(fmHierarchy.isParentChild());
	   // Taken after the loop so it counts the level objects actually created.
	   mLevelCount = XQEIntegerPool.getInteger(getLevels().size());
	}
	
	@Override
	public int getLevelCount() {
		// Return the actual number of level objects and not the number of levels cached in the superclass.
		if (mLevelCount != null) {
			return mLevelCount;
		} else {
			return super.getLevelCount();
		}
	}
		
	/**
	 * Registers this hierarchy and its DMR levels with another cube.
	 */
	protected void addToCubeMetadataObject(DMRCube cube){
		cube.addDMRMetadataObject(fmHierarchy, this);
		for(ILevel level : getLevels()){
			if(level instanceof DMRLevel)
				((DMRLevel)level).addToCubeMetadataObject(cube);
		}
	}

	/**
	 * Returns the measures, the first-level members of a column-mapped hierarchy, or a map holding
	 * only a synthetic root member.
	 */
	public IOrderedMap<IMember> fetchFirstLevelMembers()
	throws MetadataException, ProviderException {
	    DMRDimension dim = (DMRDimension)getDimension();
	    DMRCube cube = (DMRCube)dim.getCube();
	    
	    boolean membersCachedInMemberStorage = cube.memberStorageEnabled();
	    
		if (dim.isMeasureDimension()) {
			return dim.fetchMeasures();

		} else {
		   DMRLevel level = (DMRLevel) getLevel(0);
		   // For a hierarchy mapped to a relational column, getting members is enough to get the
		   // root "All" member (synthetic, not logged in DB) and first level members.
		   if (level.isMappedToRelationalColumn()) {
				// Called for its side effect of loading the level before the map is read.
				level.getMembers();
				return level.getMembersOrderedMap();
		   }
		   // For a hierarchy not mapped to a relational column, make "All" member synthetically
		   IMember rootMember = getFMHierarchyRootMember();
		   Value memberCaption=null;
		   Value businessKey = null;
		   
		   if (rootMember != null) {
			   memberCaption = rootMember.getCaptionValue();
			   try {
				   businessKey = rootMember.getBusinessKeyValue();
			   } catch (UnsupportedOperationException e) {
				   XQEDebugLog.err.println("Root member has no business key: " + rootMember.getUniqueName());
			   }
		   } else {
			   // Without an FM root member, caption and key are both "all".
			   memberCaption = DataValueFactory.createStringValue();
			   memberCaption.set("all");
			   businessKey = DataValueFactory.createStringValue();
			   businessKey.set(memberCaption);
		   }
		   if (businessKey == null || businessKey.isNull()) {
			   // Reached only with a non-null rootMember: the no-root branch always sets a
			   // non-null key.
			   String rootName = rootMember.getUniqueName();
			   rootName = UniqueNameGenerator.extractRightPartFromNorbeviaMUN(rootName);
			   if (rootName == null) {
				   rootName = rootMember.getUniqueName();
			   }
			   String[] parts = null;
			   try {
				   parts = UniqueNameParser.parse(rootName);
			   } catch (UniqueNameParserException e) {
				   mErrorLogger.log(e);
			   }
			   if (parts != null && parts.length > 0) {
				   businessKey = DataValueFactory.createStringValue();
				   // The last segment of the parsed unique name becomes the key, e.g. parts
				   // [Sales, Region, North] give "North".
				   businessKey.set(parts[parts.length - 1]);
			   }
		   }
		   if (memberCaption == null || memberCaption.isNull()) {
				memberCaption = DataValueFactory.createStringValue();
				// Fallback caption, e.g. "All Region" for a hierarchy named Region.
				memberCaption.set("All " + getName());
		   }
		   DMRMember dmrAllMember = new DMRMember(memberCaption, businessKey, level);
		   String allMemberV5Name = null;
		   if (rootMember != null) {
			   if (rootMember.getProperty("_v5MemberName") != null) {
				    allMemberV5Name = (String)rootMember.getProperty("_v5MemberName");
		   		}
		   }
		   
		   IDMRMember allMember;
		   
		   // With member storage on, the root is cached and a proxy is used in place of the plain
		   // member.
		   if (membersCachedInMemberStorage) {
			   allMember = DMRMemberProxy.cacheMemberRootMember(dmrAllMember);
		   } else {
			   allMember = dmrAllMember;
		   }

		   if (allMemberV5Name != null) {
		   		allMember.setV5Name(allMemberV5Name);
		   }

		   IOrderedMap<IMember> result = new OrderedMap<IMember>();
		   result.put(allMember);
		   return result;
		}
	}

	private IMember getFMHierarchyRootMember() {
		return fmHierarchy.getRootMember();
	}
	
	public String getV5UniqueName(){
		if (v5UniqueName == null && fmHierarchy != null) {
			v5UniqueName = fmHierarchy.getV5UniqueName();
		}
		return v5UniqueName;
	}
	public String getUniqueName()	{
		if (uniqueName == null){
			uniqueName = UniqueNameGenerator.createEscapedUniqueName(getDimension().getName(), getName());
		}
		return uniqueName;
	}
		
	public void dumpMembers(XMLWriter xmlWriter) {
		DMRDimension dim = (DMRDimension)getDimension();
		boolean bIsMeasure = dim.isMeasureDimension();
		// Hierarchies without levels and measures hierarchies write nothing.
		int nLevels = getLevelCount();
		if (nLevels < 1) {
			return;
		}
		if (bIsMeasure) {
			return;
		}
		xmlWriter.beginElement("hierarchy", -1);
		xmlWriter.attribute(NAME_ABBR, getV5UniqueName());
		
		DMRLevel root = (DMRLevel) getLevel(0);
		// Uses the non-blocking member read so dumping does not wait for a fetch.
		IOrderedMap<IMember> ms = root.getMembersNoBlock();
		ListIterator<IMember> it = ms.listIterator();
  
		while(it.hasNext()) {
            // dump the parent member itself
            IMember m = it.next();
            xmlWriter.beginElement(MEMBER_ABBR, -1);
            xmlWriter.attribute(NAME_ABBR, m.getName());
	        // dump the children of the above member
            dumpChildrenMembers(m, xmlWriter);

            xmlWriter.endElement();
        }
        xmlWriter.endElement();
	}

	private void dumpChildrenMembers(IMember pm, XMLWriter xmlWriter) {
		// Recurses depth first; every member must be an IDMRMember.
		IOrderedMap<IMember> childMap = ((IDMRMember) pm).getChildrenOrderedMap();
		if(childMap == null || childMap.size() < 1) {
			return;
		}
		ListIterator<IMember> it = childMap.listIterator();
		while(it.hasNext()) {
            // dump the parent member itself
            IMember m = it.next();
            xmlWriter.beginElement(MEMBER_ABBR, -1);
            xmlWriter.attribute(NAME_ABBR, m.getName());
	        // dump the children of the above member
            dumpChildrenMembers(m, xmlWriter);

            xmlWriter.endElement();
        }
	}
	
	@Override
	protected void initDefaultMember()
	throws MetadataException {
		// The default member is the first member of the top level, normally the root member.
		defaultMember = ((DMRLevel) getLevel(0)).getMember(0);
		if(fmHierarchy != null && ((DMRCube)getDimension().getCube()).dimensionHasEmbeddedFilter(fmHierarchy.getDimension())) {
				// mark the default member of a filtered hierarchy
				if(defaultMember instanceof DMRMemberProxy) {
					((DMRMemberProxy)defaultMember).setHierarchyMemberType((byte) 1);
				} else {
					((DMRMember)defaultMember).setHierarchyMemberType((byte) 1);
				}
				// The V5 name is read before the member is replaced by a copy, then put back on
				// the copy.
				String allMemberV5Name = ((IDMRMember)defaultMember).getV5Name();
				if(defaultMember instanceof DMRMemberProxy) {
					defaultMember = DMRMemberProxy.cloneRootMember((DMRMemberProxy)defaultMember);
				} else {
					Value cap = ((DMRMember)defaultMember).getCaptionValue();
					Value key = ((DMRMember)defaultMember).getBusinessKeyValue();
					defaultMember = new DMRMember(cap, key, ((Level)getLevel(0)));
				}
				if (allMemberV5Name != null) {
					((IDMRMember)defaultMember).setV5Name(allMemberV5Name);
				}
		}
	}

	/**
	 * For a hierarchy whose dimension contains an embedded filter (defaultMember points to either
	 * alldef or global alldef), returns the non qualified v5 name of the dimension to skip for
	 * multilevel and total aggregations, or null when nothing is to be skipped.
	 */
	public String getSkipDimForDefaultMember(IMember mb) {
		/**
		 * Rationale, if there is a synthetic default member (alldef or global alldef) then each low level member has the same ordered position
		 * inside the geometry (= to the intersection of the regular members), this is normal and it is not a problem
		 *
		 * When we want to 
		 * aggregate an intermediate level  (multilevel) or the grand total), then the ordered position doesn't correspond anymore
		 * to the intersection of the regular members, then we run into sum() not equal to the aggregate
		 * 
		 */
		long idx = getMemberId(mb);
		// Members with no id are never skipped.
		if (idx == -1) {
			return null;
		}
		long defaultIdx = getMemberId(defaultMember);
		if (idx != defaultIdx) {
			return null;
		}
		long rootIdx = getMemberId(((Level)getLevel(0)).getMember(0));
		// Only a default member that differs from the top-level root causes a skip; it returns the
		// dimension's V5 unique name.
		if (rootIdx != -1 && idx != rootIdx) {
			return fmHierarchy.getDimension().getV5UniqueName();
		}
		return null;
	}
	/**
	 * Proxies supply their index and plain members their member id; any other type gives -1.
	 */
	private long getMemberId(IMember mb) {
		long idx = -1;
		if (mb instanceof DMRMemberProxy) {
			idx = ((DMRMemberProxy)mb).getIndex();
		} else if (mb instanceof DMRMember) {
			idx = ((DMRMember)mb).getMemberId();
		}
		return idx;
	}
}
