/*
 * Carries what an OLAP provider needs to run one MDX query: the query, its data source, the run
 * and design locales, and per-axis details computed once in the constructor. For each edge it
 * records, for every projected hierarchy, the projected levels and that hierarchy's custom member
 * properties grouped by level index, so callers can look them up by axis, tuple position and
 * level. It also derives a key date from the validity ranges the referenced hierarchies carry.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQuery;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 
 * MDX query arguments class
 *
 */
public class MDXQueryArguments implements QueryArguments {
    private final Locale runLocale;
    private Locale designLocale = null;
    private final MDXQuery mdxQuery;
    private final IDataSource dataSource;
    private final List<MDXAxisInfo> axesInfo;
    
    public MDXQueryArguments(IDataSource theDataSource, MDXQuery theMDQuerySpec, Locale theRunLocale, Locale locale)
    {
        mdxQuery = theMDQuerySpec;
        dataSource = theDataSource;
        axesInfo = new ArrayList<MDXAxisInfo>();
        designLocale = locale;
        runLocale = theRunLocale;
        
        // Edges are visited in getEdges order and one axis entry is added per edge, so the i-th
        // entry of axesInfo describes the i-th edge, which is what getMDXAxisInfo(i) returns.
        for (MDXEdge edge : mdxQuery.getEdges())
        {
            MDXAxisInfo axisInfo = new MDXAxisInfo();
            List<IQueryItem> customMemberProperties = edge.getDimensionProperties().getCustomMemberProperties();
            MDXLevelInfo edgeLevelInfo = edge.getLevelInfo();
            
            for (IHierarchy hierarchy : edgeLevelInfo.getHierarchyInfo().getProjectedHierarchies())
            {
                // find property queryitems that belong to this hierarchy
                List<IQueryItem> properties = new ArrayList<IQueryItem>();
                // A custom property is kept only if its hierarchy equals the one being processed,
                // so properties of a hierarchy not projected on this edge end up on no axis.
                for (IQueryItem customMemberProperty : customMemberProperties)
                {
                    if (customMemberProperty.getHierarchy().equals(hierarchy))
                    {
                        properties.add(customMemberProperty);
                    }
                }
                
                MDXHierarchyInfo hierarchyInfo = new MDXHierarchyInfo(hierarchy, edgeLevelInfo.getProjectedLevels(hierarchy), properties);
                axisInfo.addMDXHierarchyInfo(hierarchyInfo);
            }
            addMDXAxisInfo(axisInfo);
        }
    }

    @Override
    public IDataSource getDataSource()
    {
        return dataSource;
    }

    @Override
    public Locale getDesignLocale()
    {
        // Without a design locale the run locale stands in, so this returns null only when the run
        // locale is null too.
        if (null != designLocale) {
            return designLocale;
        }
        return getRunLocale();
    }
    
    @Override
    public Locale getRunLocale()
    {
        return runLocale;
    }
    
    public MDXQuery getMDXQuery()
    {
        return mdxQuery;
    }
    
    public ICube getCube()
    {
        return mdxQuery.getReferencedCube();
    }
    
    public String getMDXText()
    {
        return mdxQuery.getMDX();
    }
    
    /**
     * Custom member queries supply their own key date; other queries derive it from the widest
     * validity range over the hierarchies referenced on edges and the dimension line, or return
     * null when validateChildCategories fails.
     */
    public String getKeyDate()
    {
    	// this takes the validity period of the hierarchies
    	// into account
    	DateValue tempDate = DataValueFactory.createDateValue();
    	// fromDate and toDate start null and are filled only from hierarchies that carry a value;
    	// tempDate is reused as scratch for each property read.
    	DateValue fromDate = DataValueFactory.createDateValue();
    	DateValue toDate = DataValueFactory.createDateValue();
        if (mdxQuery.isCustomMemberQuery())
        {
            MemberQuery mq = (MemberQuery)mdxQuery;
            return mq.getKeyDate();
        } else
        {
	        /*
	         * check for multiple levels from different hierarchies
	         * projected on the same edge if childcat is on
	         */
	        if (mdxQuery.validateChildCategories() == false) {
	        	return null;
			}
	        Set<IHierarchy> hierarchySet = mdxQuery.getReferencedHierarchiesOnEdgesAndDimLine(); 
	        /*
	         * Trying to create the widest date range 
	         * using all the hierarchies
	         */
	        Iterator<IHierarchy> it = hierarchySet.iterator();
	        // Keeps the earliest Valid_From and latest Valid_To: with one hierarchy valid from day
	        // 5 to day 20 and another from day 3 to day 15, the range becomes day 3 to day 20.
	        for ( ;it.hasNext(); )
	        {
	        	IHierarchy hierarchy = it.next();
	            /* Calculate dates based on ValidTo and ValidFrom */
	            tempDate.set(hierarchy.getProperty("Valid_From"));
	            // A hierarchy without Valid_From leaves fromDate as it was, so each bound comes
	            // only from hierarchies that define it.
	            if (tempDate.isNull() == false) {
	            	if ( fromDate.isNull() == true || tempDate.compareTo(fromDate) < 0) {
		    			fromDate.copyFrom(tempDate);
					}
	            }
	            tempDate.set(hierarchy.getProperty("Valid_To"));
	            if (tempDate.isNull() == false) {
	    			if ( toDate.isNull() == true || tempDate.compareTo(toDate) > 0) {
	    				toDate.copyFrom(tempDate);
	    			}
	    		}
	        }
	        // If no hierarchy had validity properties both dates are still null here; MetadataUtil
	        // decides the result from them and the use.valid.from capability.
	        IDataSourceCapabilities capabilities = getDataSource().getCapabilities();
	        return MetadataUtil.getKeydateWithConfig(fromDate, toDate, 
	                                                 capabilities.isSupported("use.valid.from"));
        }
    }
    
    @Override
    public String toString()
    {
        // The design locale shown is the effective one, so it repeats the run locale when none was
        // given.
        StringBuilder buffer = new StringBuilder();
        buffer.append("MDXQueryArguments[");
        buffer.append("dataSource=").append(getDataSource().toString());
        buffer.append(", mdx=").append(getMDXText());
        buffer.append(", cube=").append(getCube().getCaption());
        buffer.append(", runLocale=").append(LocaleConverter.toString(getRunLocale()));
        buffer.append(", designLocale=").append(LocaleConverter.toString(getDesignLocale()));
        buffer.append(']');
        return buffer.toString();
    }
    
    /**
     * Get the number of edges requested for the query
     * 
     * @return Number of edges requested
     */
    public int getNumberOfAxes()
    {
        return mdxQuery.getNumberOfEdges();
    }
    
    /**
     * Returns information for the requested axis
     * 
     * @param axisIndex Axis number
     * @return Information for the given edge
     */
    public MDXAxisInfo getMDXAxisInfo(int axisIndex)
    {
        // An index outside 0..size-1 gives null instead of an exception; size equals the number of
        // edges seen in the constructor.
        if (axisIndex >= 0 && axisIndex < axesInfo.size())
            return axesInfo.get(axisIndex);
        return null;
    }
    
    private void addMDXAxisInfo(MDXAxisInfo axisInfo)
    {
        axesInfo.add(axisInfo);
    }
    
    /**
     * This class contains the axes's details
     */
    public class MDXAxisInfo
    {
        private List<MDXHierarchyInfo> projectedHierarchies;
        
        /**
         * Package-private: axis entries are only built by the enclosing constructor, which fills
         * them through addMDXHierarchyInfo.
         */
        MDXAxisInfo()
        {
            projectedHierarchies = new ArrayList<MDXHierarchyInfo>();
        }
        
        public List<MDXHierarchyInfo> getProjectedHierarchies()
        {
            return projectedHierarchies;
        }
       
        public int getNumberOfHierarchies()
        {
            return projectedHierarchies.size();
        }
        
        /**
         * Returns null only for an axis with no hierarchies; on a non-empty axis a tuplePosition
         * outside the list throws IndexOutOfBoundsException.
         */
        public MDXHierarchyInfo getMDXHierarchyInfo(int tuplePosition)
        {
            if (projectedHierarchies.size() > 0)
            {
                return projectedHierarchies.get(tuplePosition);
            }
            else
            {
                return null;
            }
        }
        
        private void addMDXHierarchyInfo(MDXHierarchyInfo hierarchyInfo)
        {
            projectedHierarchies.add(hierarchyInfo);
        }
    }

    /**
     * Describes one hierarchy projected on an axis: its projected levels, as given, and its custom
     * properties indexed by level index.
     */
    public class MDXHierarchyInfo
    {
        private IHierarchy hierarchy;
        private List<ILevel> projectedLevels;
        private HashMap<Integer, List<IQueryItem>> projectedCustomProperties;
        
        MDXHierarchyInfo(IHierarchy theHierarchy, List<ILevel> theProjectedLevels,
                         List<IQueryItem> theProjectedCustomProperties)
        {
            hierarchy = theHierarchy;
            projectedLevels = theProjectedLevels;
            projectedCustomProperties = new HashMap<Integer, List<IQueryItem>>();
            
            // A property tied to a level is filed under that level's index only; one with no level
            // is filed under every projected level. With levels of index 0, 1 and 2, property p on
            // level 1 and then property q with none, the map becomes 0 to [q], 1 to [p, q], 2 to
            // [q].
            for(IQueryItem property : theProjectedCustomProperties)
            {
                List<Integer> propertyLevelIndices = new ArrayList<Integer>();
                if ((null != property.getLevel()))
                {
                    propertyLevelIndices.add(Integer.valueOf(property.getLevel().getIndex()));
                }
                else 
                {
                    // we will need to populate for all the levels on the axis. we will do this by index
                    for (ILevel level : theProjectedLevels)
                    {
                         propertyLevelIndices.add(Integer.valueOf(level.getIndex()));
                    }
                }
                
                for(Integer levelIndex : propertyLevelIndices )
                {
                    // Lists are created on first use, so a level index with no properties has no
                    // key at all.
                    List<IQueryItem> levelProperties = getProjectedLevelCustomProperties(levelIndex);
                    if(levelProperties == null)
                    {
                        levelProperties = new ArrayList<IQueryItem>();
                        projectedCustomProperties.put(levelIndex, levelProperties);
                    }
                    levelProperties.add(property);
                }
            }
        }
        
        public IHierarchy getHierarchy()
        {
            return hierarchy;
        }
       
        public List<ILevel> getProjectedLevels()
        {
            return projectedLevels;
        }
        
        /**
         * Returns null, not an empty list, for a level index with no properties; the int is boxed
         * to look up the Integer key.
         */
        public List<IQueryItem> getProjectedLevelCustomProperties(int levelIndex)
        {
            return projectedCustomProperties.get(levelIndex);
        }

        /**
         * Scans that level's properties for one whose unique name equals providerName and returns
         * the first match, or null when none match or the level has no properties.
         */
        IQueryItem getProjectedCustomProperty(int levelIndex, String providerName)
        {
            List<IQueryItem> levelCustomProperties = getProjectedLevelCustomProperties(levelIndex);
            if(levelCustomProperties != null)
            {
                for(IQueryItem property : levelCustomProperties)
                {
                    if(property.getUniqueName().equals(providerName))
                    {
                        return property;
                    }
                }
            }
            return null;
        }
    }

}
