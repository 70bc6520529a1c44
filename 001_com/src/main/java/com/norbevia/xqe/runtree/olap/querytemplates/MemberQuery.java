/*
 * Supplies the context shared by the member-fetching templates. Values come from setters, and a
 * null dimension-properties or variables string becomes an empty string, so the template always
 * receives defined values. The NON_EMPTY key holds either "NON EMPTY" or an empty string, so the
 * keyword can be turned off with setNonEmpty. The cube name is wrapped in square brackets when it
 * does not already start with one.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;

import org.apache.velocity.VelocityContext;

public abstract class MemberQuery extends CustomQuery
{
    private static final String DIMENSION_PROPERTIES = "DIMENSION_PROPERTIES";
    private static final String SAP_VARIABLES = "SAP_VARIABLES";
    private static final String NON_EMPTY_STRING = "NON EMPTY";
    private static final String NON_EMPTY = "NON_EMPTY";
    private static final String MDX_OPEN_BRACKET = "[";
    private static final String MDX_CLOSE_BRACKET = "]";
    
    private String variables;
    private String keyDate;
    private String dimensionProperties;
    /**
     * Defaults to true, so templates receive "NON EMPTY" unless a caller turns it off.
     */
    protected boolean nonEmpty = true;
    private String measureHierName;

    protected MemberQuery(ICube aCube)
    {
    	super(aCube);
    }
    
    protected VelocityContext constructContext()
    {
        VelocityContext context = new VelocityContext();

        if (dimensionProperties == null)
            context.put(DIMENSION_PROPERTIES, "");
        else
            context.put(DIMENSION_PROPERTIES, dimensionProperties);

        if (variables == null)
            context.put(SAP_VARIABLES, "");
        else
            context.put(SAP_VARIABLES, variables);
        
        if( nonEmpty )
            context.put(NON_EMPTY, NON_EMPTY_STRING);
        else
        	context.put(NON_EMPTY, "");
        
        // A cube named Sales becomes [Sales], while [Sales] is left as it is.
        String cubeName = this.getReferencedCube().getName();
        if(!cubeName.startsWith("[")){
        	StringBuilder sb = new StringBuilder("[");
        	sb.append(cubeName);
        	sb.append("]");
        	cubeName = sb.toString();
        }
        context.put("CUBE_NAME", cubeName);
        // This value is put as set, so it is null when setMeasuresHierarchy was never called.
        context.put("MEASURE_HIERARCHY_NAME", measureHierName);
        return context;
    }

    public void setDimensionProperties(String theDimensionProperties)
    {
        dimensionProperties = theDimensionProperties;
    }
    
    public void setNonEmpty(boolean theNonEmpty)
    {
    	nonEmpty = theNonEmpty; 
    }
    
    public void setVariables(String theVariables)
    {
        variables = theVariables;
    }
    
    public void setMeasuresHierarchy(String measures){
    	measureHierName = measures;
    }
    
    public void setKeyDate(String theKeyDate) {
		this.keyDate = theKeyDate;
	}

	public String getKeyDate() {
		return keyDate;
	}
	
	public boolean isCustomMemberQuery() {
		return true;
	}
    
}
