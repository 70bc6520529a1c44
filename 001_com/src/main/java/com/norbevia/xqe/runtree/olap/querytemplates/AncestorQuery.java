/*
 * Builds the Velocity context for the template that fetches the ancestors of a set of members, and
 * collects that template's inputs. The hierarchy name and member set come either from capture,
 * which reads them from an AST element, or from the setters; dimension properties and the alias
 * table come only from setters. CustomQuery.compileTemplate calls constructContext and renders the
 * result into MDX. The data source type and the TM1_102CompatibilityMode flag decide how member
 * names are rewritten or escaped and which values reach the template. Any missing required input
 * makes constructContext throw, which leaves the compiled MDX null.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

/**
 * Custom query that fetches the ancestors of a set of members.
 * */

public class AncestorQuery extends CustomQuery
{
    /**
     * Keys under which values are put into the Velocity context; a value reaches the template only
     * when the template uses the same name.
     */
    private static final String MEMBER_LIST = "MEMBER_LIST";
    private static final String HIERARCHY_NAME = "HIERARCHY_NAME";
    private static final String MEASURE_HIERARCHY_NAME = "MEASURE_HIERARCHY_NAME";
    private static final String CUBE_NAME = "CUBE_NAME";
    private static final String DIMENSION_PROPERTIES = "DIMENSION_PROPERTIES";
    public static final String TYPE_NAME = "AncestorQuery";
    /**
     * Base resource name; CustomQuery adds a provider suffix or just ".template" to form the file
     * it loads.
     */
    private final static String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/AncestorQuery";

    private String hierarchyName;
    private Set<String> memberNameSet;
    /**
     * Tag, attribute and punctuation pieces used to assemble the alias-table XML fragment in
     * constructContext.
     */
    private static final String ALIAS_TABLE_MAP = "aliasTableMap";
    private static final String ALIAS_TABLE = "aliasTable";
    private static final String LANG = " lang=";
    private static final String NAME = " name=";
    private static final String GT_OPERATOR = ">";
    private static final String LT_OPERATOR = "<";
    private static final String QUOTE = "\"";
    private static final String SLASH = "/";
    private MDXDimensionProperties dimensionProperties = null;
    private List<IAliasEntry> aliasTable = null;
   
    protected AncestorQuery(ICube aCube)
    {
    	super(aCube);
    	// Escaping is on from construction, so the "PC", "TM" and "TMR" branch of constructContext
    	// escapes every member name unless a caller turns it off.
    	setEscapeParameters(true);
    }

   /*
    * (non-Javadoc)
    * @see com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery#constructContext()
    */
    protected VelocityContext constructContext()
    {
    	VelocityContext context = new VelocityContext();
    	
    	// Each required input is checked before anything is rendered; the IllegalStateException is
    	// caught by CustomQuery.compileTemplate, which then leaves the MDX unset rather than
    	// rendering a template with gaps.
    	if( hierarchyName == null || hierarchyName.equals("") )
    		throw new IllegalStateException("hierarchyName == null || hierarchyName.equals('')");
    	
    	if( memberNameSet == null )
    		throw new IllegalStateException("memberNameSet == null");
    	
    	if( getReferencedCube() == null )
    		throw new IllegalStateException("getReferencedCube() == null");
    	
    	if( dimensionProperties == null )
    		throw new IllegalStateException("dimensionProperties == null");
    	
    	context.put(MEASURE_HIERARCHY_NAME, getReferencedCube().getMeasuresHierarchy().getUniqueName());
		boolean isTM1102Compatible = false;

		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if (config != null) {
			isTM1102Compatible = config.getBooleanProperty("TM1_102CompatibilityMode", false);
         }

    	// In native TM mode the hierarchy name is left out of the context, because
    	// setMemberNameList has already turned each member into its own ".ANCESTORS" expression.
    	if (isTM1102Compatible || !DataSourceTypeEnum.isTM(getDataSourceType()))
    		context.put(HIERARCHY_NAME, hierarchyName);
    	
    	context.put(CUBE_NAME, getReferencedCube().getUniqueName());
 	   	
    	int numMembers = memberNameSet.size();
    	List<String> convertedList = new ArrayList<String>(numMembers);
    	Iterator<String> it;
    	String mun;
    	
    	// For these data sources, member names are XML-escaped
    	if (getDataSourceType().equals("PC") || 
    		getDataSourceType().equals("TM") ||
    		getDataSourceType().equals("TMR"))
    	{
    		it = memberNameSet.iterator();    		
        	while(it.hasNext())
        	{        		
        		String newMun;
        		mun = it.next();
        		newMun = mun;
        		// Each name is XML-escaped first, then its square brackets are escaped by
        		// MissingMemberValidateQuery.escapeSquareBrackets.
        		if( isEscapeParameters() ) {
        			newMun = XMLEscCharacter.escapeString(mun);
        			newMun = MissingMemberValidateQuery.escapeSquareBrackets(newMun);
        		}

        		if( DataSourceTypeEnum.isTM1( getDataSourceType()) || DataSourceTypeEnum.isTMR(getDataSourceType())){
        			// This translation only applies to [Dim].[Hier].[@MEMBER] style
        			// member names
        			newMun = newMun.replaceAll("\\.\\[@MEMBER\\]", "");
        		}
        		        		
        		convertedList.add(newMun);
        	}
        	
        	context.put(MEMBER_LIST, convertedList);
    		// "TM" and types accepted by isTMR get the plain toString form of the properties; the
    		// remaining case, such as "PC", gets the formatted XML query string.
    		if (getDataSourceType().equals("TM") ||
    			DataSourceTypeEnum.isTMR( getDataSourceType()))
        	    context.put(DIMENSION_PROPERTIES, dimensionProperties.toString());
        	else
        	    context.put(DIMENSION_PROPERTIES, dimensionProperties.dumpFormattedXMLQueryString());        	    	    		    		              
    	}
    	else
    	{
    		// Other data sources receive the names unchanged and unescaped; the list's order
    		// follows the HashSet, not the order in which the names were given.
    		convertedList.addAll(memberNameSet);
        	context.put(MEMBER_LIST, convertedList);
        	context.put(DIMENSION_PROPERTIES, dimensionProperties.toString());
    	}

	    StringBuilder buffer = null;

	    // With one entry whose key is "en" and whose value is "Sales", this builds
	    // <aliasTableMap><aliasTable lang="en" name="Sales"/></aliasTableMap>. An empty list gives
	    // just the open and close tags.
	    if( aliasTable != null )
	    {
		    buffer = new StringBuilder();
		    buffer.append( LT_OPERATOR );
		    buffer.append( ALIAS_TABLE_MAP );
		    buffer.append( GT_OPERATOR);

		    for (IAliasEntry entry : aliasTable)
		    {
		    	buffer.append( LT_OPERATOR );
			    buffer.append( ALIAS_TABLE );
			    buffer.append( LANG );
			    buffer.append( QUOTE );
			    buffer.append( entry.getKey() );
			    buffer.append( QUOTE );
			    buffer.append( NAME );
			    buffer.append( QUOTE );
			    // Only the entry value is passed through XMLEscCharacter; the key is appended as
			    // it is.
			    buffer.append( XMLEscCharacter.escapeString(entry.getValue()) );
			    buffer.append( QUOTE );
			    buffer.append( SLASH );
			    buffer.append( GT_OPERATOR );
		    }

		    buffer.append( LT_OPERATOR );
		    buffer.append( SLASH );
		    buffer.append( ALIAS_TABLE_MAP );
		    buffer.append( GT_OPERATOR);
		    // The StringBuilder itself is stored, and Velocity renders it through toString.
		    context.put( ALIAS_TABLE_MAP, buffer);
	    }
	    else
	    	context.put( ALIAS_TABLE_MAP, "");

	    return context;
    }
  
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery#getTemplateName()
    */
    protected String getTemplateName()
    {
    	return TEMPLATE_PATH;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
     */
    public void capture(PlanningEnvironment xenv, Element inputNode)
    {
        // Replaces any earlier member set. Blank names are dropped, and duplicates collapse in the
        // HashSet. Unlike setMemberNameList, no ".ANCESTORS" rewrite is applied here.
        hierarchyName = inputNode.attributeValue("hierarchyName");

        memberNameSet = new HashSet<String>();

        List<Element> children = inputNode.elements("MemberName");
        for (int i = 0; i < children.size(); ++i)
        {
            String memberName = children.get(i).getText();
            if (memberName != null && !memberName.equals(""))
                memberNameSet.add(memberName); 
        }
    }

    public void setHierarchyName(String aHierarchyName)
    {
        this.hierarchyName = aHierarchyName;
    }

    public void setMemberNameList(Set<String> set)
    {
    	// A new set is built, so earlier members are discarded. Null and empty names are skipped
    	// in both branches. getDataSourceType is already fixed by the constructor, so this setter
    	// can run at any time after construction.
    	memberNameSet = new HashSet<String>();
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		boolean isTM1102Compatible = false;
		if (config != null) {
			isTM1102Compatible = config.getBooleanProperty("TM1_102CompatibilityMode", false);
   		}

		// in the native TM1 case, we rewrite the member name into the .ANCESTORS form
    	if (isTM1102Compatible || !DataSourceTypeEnum.isTM(getDataSourceType())){
    		for (String memberName: set) {
    			if (memberName != null && !memberName.equals(""))
        			memberNameSet.add(memberName);
    		}
    	}
    	else{
    		for (String memberName: set) {
    			// example:
    			//    memberName = [Grouping].[Groups]
    			//    becomes [Grouping].[Groups].ANCESTORS
    			if (memberName != null && !memberName.equals("")) {
    				StringBuilder sb = new StringBuilder(memberName);
    				sb.append(".ANCESTORS");
    				memberNameSet.add(sb.toString());
    			}
    		}
    	}    
    }

    public void setDimensionProperties(MDXDimensionProperties aDimensionProperties)
    {
        dimensionProperties = aDimensionProperties;
    }

    public void setAliasTable(List<IAliasEntry> aliasTableMap) 
    {
    	this.aliasTable = aliasTableMap;
    }
}
