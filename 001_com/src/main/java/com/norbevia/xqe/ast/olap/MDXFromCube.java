package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

/**
 * Node representing the FROM clause cube of an MDX query
 */
public final class MDXFromCube extends AbstractMDXNode
{
    /**
     * Property specifying the name of the cube for this node
     */
    public static final String  CUBE_NAME = "cubeName";
    
    /**
     * Property specifying the external cube name-only used for subqueries
     */
    public static final String  EXTERNAL_CUBE_NAME = "externalCubeName";
    
    /**
     * Property storing the ICube object from the metadata 
     */
    public static final String PROP_CUSTOM_ICUBE = "referencedCube";
    
    
    /**
     * Property storing the String of the path to the metadata model
     */
    public static final String PROP_STRING_MODEL_PATH = "modelPath";
    
    /**
     * Property storing the flag as to whether or not the variable values have been retrieved 
     * from Norbevia yet 
     */
    public static final String PROP_VARIABLES_READ = "variablesRead";
    
    /**
     * Property storing the IDataSource object-name+ alias 
     */
    public static final String PROP_DATASOURCE = "dataSource";
    
    /**
     * Constructor for MDXFromCube
     */
    public MDXFromCube()
    {
        setHaveVariablesBeenRead(false);  
    }   
  
    /**
     * Get the type of this node
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_FROM_CUBE;
    }
    
    /**
     * Return whether or not the passed type matches this node type or not
     */
    public boolean isOfCategory(int category)
    {
        if(category == OLAPNodeTypeEnum.MDX_FROM_CUBE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }
    
    /**
     * Format this node onto the passed StringBuilder
     * @param b StringBuilder to format the node onto
     */
    public void writeFormattedText(StringBuilder b)
    {
    	ICube cube = getCube();
        String cubeName = getCubeName(cube);
                
        boolean appendBrackets = false;
        // A name that already starts with "[" is taken to be bracketed and is written as is; any
        // other name is wrapped in square brackets.
        if(!cubeName.startsWith("["))
        {
            // this cube name  is a simple name and needs surrounded by square brackets
            appendBrackets = true;
        }
        
		// The clause starts on a new line and ends with a space, so text appended after it stays
		// separated.
		b.append('\n');
		b.append("FROM");
		b.append(' ');
        if(appendBrackets)
        {
        	b.append('[');
        }
		b.append(cubeName);
        if(appendBrackets)
        {
        	b.append(']');
        }
		b.append(' ');
    }
    
    private String getCubeName(ICube cube)
    {    	
        // The external cube name set on the node comes first, then the one stored on the cube,
        // then the cube's unique name, and "ERROR" when none of these exists, so callers never get
        // null.
        String cubeName = (String) getPropertyValue(EXTERNAL_CUBE_NAME);
        if(cubeName == null && cube != null)
        {
	        cubeName = (String) cube.getProperty(EXTERNAL_CUBE_NAME);
	        if(cubeName == null)
	        {
	        	cubeName = cube.getUniqueName();
	        }
        }
        if(cubeName == null)
        {
        	cubeName= "ERROR";
        }
        
        return cubeName;
    }
     
    /**
     * This method is used to generate xml for the purpose of debugging only 
     * @param trace XQETrace object to dump this node onto
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
    	ICube cube = getCube();
    	String cubeName="ERROR";
    	if(cube != null)
        {
    		cubeName = cube.getName();
        }
    	else
    	{
    		// With no bound cube the dump writes nothing at all, not even an "ERROR" element.
    		return;
    	}

    	// use the original model cube name if there is one
    	if(cube.getModelDataSource().getCube() != null)
    	{
    		cubeName = cube.getModelDataSource().getCube().getUniqueName();
    	}  
		trace.beginElement("ci", -1);
		trace.attribute("type", "qs:cube");
		trace.data(cubeName);
		trace.endElement();
    }
    
    /**
     * Determines a content based equality
     * @param xqeNode - the node with which the current node needs to be compared
     * @param checkAdvanced - advanced check.
     * @return true if this node is the same node
     */
    public boolean isSameExpression(IXQEQueryNode xqeNode, boolean checkAdvanced)
    {        
        boolean status = false;
        if (getType() == xqeNode.getType()) 
        { 
            MDXFromCube node = (MDXFromCube)xqeNode;
            // The cubes are compared by reference, so two nodes are the same expression only when
            // they are bound to the same ICube object.
            if (getCube() == node.getCube()) 
            { 
                status = true;
            }
        }
        return status;
    } 
    
    /**
     * @see IXQEQueryNode#isValidPlannedQuery()
     */
    public int isValidPlannedQuery()
    {
        // a FromCube node without children whose parent is a 
        // 'Cube' node reports -1
        int status = getId(); 
        // Only a node with no children under a parent of type 1002 reports -1; any other node
        // reports its own id.
        if (getNumberChildren() == 0) 
        { 
            IXQEQueryNode parent = getParent();
            if (parent != null && parent.getType() == OLAPNodeTypeEnum.MDX_QUERY) 
            { 
                status = -1;
            }
        }
        return status;
    }
    
    /**
     * Get the categories required for children of this node
     * @param childIndex index identifying the child to get categories for
     */
    public int[] getRequiredCategoriesForChildAtIndex(int childIndex)
    {
        return new int[0];
    }
    
    /**
     * Find the minimum number of children this node requires to exist  
     * @return minimum number of children this node requires to exist
     */
    public int getMinimumNumberChildren()
    {
        return 0;
    }
    
    /**
     * Gets the ICube object from the custom model object of the node 
     */
    public ICube getCube()
    {
        ICube cube = (ICube) getPropertyValue(PROP_CUSTOM_ICUBE);
        return cube;
    }
    
    /**
     * Retrieves the model path , that is the Norbevia model object from which the cube object was 
     * selected from
     * @return String the Norbevia model path 
     */
    public String getModel()
    {
    	return (String)getPropertyValue(PROP_STRING_MODEL_PATH);
    }
    
    /**
     * Get the CM data source from the xqe query node 
     */
    public IDataSource getCMDataSource()
    { 
    	IDataSource dataSource = (IDataSource) getPropertyValue(PROP_DATASOURCE);
    	// When no data source has been stored by bind(ICube), one is looked up or added through
    	// the execution environment; the result is not stored on the node.
    	if(dataSource == null)
    	{
            ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) getPlanningEnvironment().getExecutionEnvironment();
            return executionEnvironment.getOrAddDataSource(getCube());
    	}
    	
        return dataSource;
    }
    
    /**
     * Get the model data source of the cube 
     */
    public IModelDataSource getCubeDataSource()
    { 
    	// Throws if no cube has been bound, because getCube() then returns null.
    	return getCube().getModelDataSource(); 
    }

    /**
     * Get the Alias , either as a cube or datasource 
     */
    public IMetadata getAlias()
    { 
    	return getCubeDataSource().getAlias(); 
    }    
    

    /**
     * Get the CM data source type 
     */
    public String getDataSourceType()
    { 
    	return getCubeDataSource().getInterface();
    }
    
    /**
     * Return true if the provider(data source) supports returning divbyzero cells in the result set. Otherwise false.
     */
    public boolean isProviderReturnDivByZeroCell()
    {
        IDataSource dataSource = getCMDataSource();
        return dataSource.getCapabilities().isSupported("result.return.divbyzero");
    }

    /**
     * Return true if the provider(data source) supports returning overflow cells in the result set. Otherwise, false.
     */
    public boolean isProviderReturnOverflowCell()
    {
        IDataSource dataSource = getCMDataSource();
        return dataSource.getCapabilities().isSupported("result.return.overflow");
    }

    /**
     * Adds the cube name to the checksum properties of the base class
     */
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap(); 
        ICube cube = getCube();
        
        String cubeName = getCubeName(cube);
        
        // The resolved cube name goes into the checksum, so two queries that differ only in their
        // cube give different checksums.
        propertiesMap.put(CUBE_NAME, cubeName);
        return propertiesMap;        
    }    
    // Flag recording whether the Norbevia variable values have been read
    
    public void setHaveVariablesBeenRead(boolean haveVariablesBeenRead)
    {
        setPropertyValue(PROP_VARIABLES_READ, haveVariablesBeenRead);
    }
    
    public boolean getHaveVariablesBeenRead()
    {
        // This is non-null only because the constructor stores false at creation.
        return ((Boolean) getPropertyValue(PROP_VARIABLES_READ)).booleanValue();
    } 
    
    public void bind(ICube cube)
    {
        // The cube is stored before the environment check, so it stays bound even when the
        // exception below is thrown.
        setPropertyValue(PROP_CUSTOM_ICUBE, cube);   
        IPlanningEnvironment planEnv = getPlanningEnvironment();
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) planEnv.getExecutionEnvironment();
        if(executionEnvironment == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        else
        {
            // set the cube name and get the data source object
            getPlanningEnvironment().setCubeName(cube.getName());   
            IDataSource ds = executionEnvironment.getOrAddDataSource(getCube());

            // expand a macro in the data source name
            String cmDatasourceName = ds.getCMDataSourceName();
            // A data source name that is a macro is expanded once and written back onto the shared
            // data source object, so later lookups see the expanded name.
            if(MacroExpander.isMacro(cmDatasourceName))
            {
            	MacroExpander me = new MacroExpander();
            	cmDatasourceName = me.expand(null, planEnv, cmDatasourceName);
            	ds.setCMDataSourceName(cmDatasourceName);
            	
            }
        	
            // The stored data source lets getCMDataSource skip the lookup in the execution
            // environment.
            setPropertyValue(PROP_DATASOURCE, ds);
        }        
    }
    
    public void bind(String modelPath)
    {    	
    	// Only the model path is recorded; no cube or data source is bound by this overload.
    	setPropertyValue(PROP_STRING_MODEL_PATH, modelPath);    	
    }    
}
