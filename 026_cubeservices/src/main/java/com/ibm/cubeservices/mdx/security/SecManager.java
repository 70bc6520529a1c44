package com.ibm.cubeservices.mdx.security;

import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecDimensionResource.SecHierarchyResource;
import com.ibm.cubeservices.mdx.security.SecDimensionResource.SecHierarchyResource.SecAuthorization;
import com.ibm.cubeservices.mdx.security.SecDimensionResource.SecHierarchyResource.SecPolicy;
import com.ibm.datatools.dwe.security.xml.SecurityMetadataXMLUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Security manager that applies role based allow/deny restrictions of a cube.
 */
public class SecManager implements SecurityManagerInterface
{
    // Encoding used when parsing MDX
    private static final String MDX_ENCODING = "UTF-8";

    /**
     * Provider to use for this security manager
     */
    private Provider provider;
    
    /**
     * Cube for this security manager
     */
    private Cube cube;

	/**
	 * The default role restriction.
	 */
	private SecRoleRestriction defaultRoleRestriction = null;
    /**
     * The role restrictions.
     */
    private List<SecRoleRestriction> roleRestrictions = new ArrayList<SecRoleRestriction>();
    
    /**
     * Map of role combinations to role combination restrictions.
     */
    private ConcurrentHashMap<String, SecRoleCombinationRestriction> 
        roleCombinationsToRestrictionMap = 
            new ConcurrentHashMap<String, SecRoleCombinationRestriction>();

    /**
     * Construct security manager.
     * 
     * @param provider Provider to use
     * @param cube Cube object
     * @param cubeResource Cube resource object
     */
    public SecManager(
        Provider            provider, 
        Cube                cube,
        SecResource         cubeResource)
    {
        this.provider = provider;
        this.cube = cube;

        // Loading is flagged on the thread's session while policy MDX is parsed. If initialization
        // throws, the flag is not reset because there is no finally block.
        Common.getInstance();
        Session session = Common.getLocal();
        session.setLoadingSecurity(true);
            
        this.initializeRoleRestrictions(cubeResource);

        // This must run after initializeRoleRestrictions, because it searches the role
        // restrictions that step fills in.
        setDefaultRoleRestriction();

        session.setLoadingSecurity(false);
    }

    /**
     * Apply security to Sets.
     *
     * @param inputSets   Sets to apply security to
     * @param user        Name of user to apply security for
     * @return Sets with security applied
     */
    public Set[] applySecurity(ISet[] inputSets, String user)
    {
    	// Sanity check
    	if (inputSets == null)
    	{
    		return null;
    	}
    	
    	// Get role restriction of user provided
    	SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
    	Set[] outputSets = new Set[inputSets.length];
    	for (int i=0; i < inputSets.length; i++)
        {
    		Set inputSet = (Set)inputSets[i];
    		outputSets[i] = applySecurity(inputSet, rr);
    	}
    	return outputSets;
    }

	/**
	 * Apply security to the input set for the role restriction provided
	 * and return a Set object with updated data.
	 *
	 * @param inputSet
	 * @param rr
	 * @return Set with security applied
	 */
	private Set applySecurity(Set inputSet, SecRoleCombinationRestriction rr)
	{
		// Check if there are any restrictions for the set provided
		// If no restrictions then there is nothing to do
        if (!hasRestrictions(inputSet, rr))
        {
            return inputSet;
        }
        
        List<ITuple> outputTuples = new ArrayList<ITuple>();
          
        long nlen = inputSet.size();
        for (long i = 0; i < nlen; i++)
        {
            // Tuples are kept in their original order, and each one is dropped if any of its
            // members is restricted.
            ITuple tuple = inputSet.getTuple(i);            
            if (this.isRestricted(tuple, rr))
            {
                continue;
            }
            
            outputTuples.add(tuple);
        }
        
        ITuple[] outputTupleArray = outputTuples.toArray(new ITuple[outputTuples.size()]);
        // The filtered set keeps the input set's current-member dimensions so later evaluation
        // still sees them.
        Set outputSet = new Set(outputTupleArray, false);
        outputSet.addCurrentMemberDimensions((IDimension[])inputSet.getCurrentMemberDimensions());
        
        return outputSet;
	}
	
	/**
	 * Apply security to a tuple list.
	 *
	 * @param inputTuples Tuples to apply security to
	 * @param user        Name of user to apply security for
	 * @return Security applied tuple list, the input tuples if no restrictions apply.
	 */
	public Tuple[] applySecurity(Tuple[] inputTuples, String user)
	{
		// Get role restriction of user provided
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
		// Check if there are any restrictions for the set provided
		// If no restrictions then there is nothing to do
		if (!this.hasRestrictions(inputTuples, rr))
        {
            return inputTuples;
        }
		List<Tuple> outputTuples = new ArrayList<Tuple>();
		for (int i=0; i < inputTuples.length; i++)
        {
			Tuple tuple = inputTuples[i];
			if (this.isRestricted(tuple, rr))
			{
			    continue;
			}

			outputTuples.add(tuple);
		}
		return outputTuples.toArray(new Tuple[outputTuples.size()]);
	}

	/**
	 * Apply security to level.
	 * 
	 * Removes levels that have restrictions defined by security policies.
	 * 
	 * @param inputLevels Input levels
	 * @param user        Name of user to apply policy for
	 * @return Level array with secured removed
	 */
	public Level[] applySecurity(Level[] inputLevels, String user)
	{
		// Sanity check
		if (inputLevels == null || inputLevels.length == 0 || user == null)
        {
            return inputLevels;
        }
		
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
					
		// Apply security to each level
		List<Level> securedLevels = new ArrayList<Level>();
		for (int i=0; i < inputLevels.length; i++)
        {
			Level level = inputLevels[i];
			if (rr.isRestricted(level))
            {
				continue;
			}
			
			securedLevels.add(level);
		}
		
		return securedLevels.toArray(new Level[securedLevels.size()]);		
	}

	/**
	 * Apply security to member array.
	 * 
	 * Removes members that have restrictions defined by security policies.
	 * 
	 * @param inputMembers Input members
	 * @param user        Name of user to apply policy for
	 * @return Member array with function result applied
	 */
	public IMember[] applySecurity(IMember[] inputMembers, String user)
	{
		// Sanity check
		if (inputMembers == null || inputMembers.length == 0 || user == null)
        {
            return inputMembers;
        }
		
 	 	SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
					
		// Apply security to each member
		List<IMember> securedMembers = new ArrayList<IMember>();
		for (int i=0; i < inputMembers.length; i++)
        {
			IMember member = inputMembers[i];
			if (rr.isRestricted(member))
            {
				continue;
			}
			
			securedMembers.add(member);
		}
		
		return securedMembers.toArray(new IMember[securedMembers.size()]);		
	}

	/**
	 * Apply security to the hierarchy array.
	 * 
	 * Removes hierarchies that have restrictions defined by security policies.
	 * 
	 * @param inputHierarchies Input hierarchies
	 * @param user        Name of user to apply policy for
	 * @return Hierarchy array with function result applied
	 */
	public Hierarchy[] applySecurity(Hierarchy[] inputHierarchies, String user)
	{
		// Sanity check
		if (inputHierarchies == null || inputHierarchies.length == 0 || user == null)
        {
            return inputHierarchies;
        }
		
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
					
		// Apply security to each hierarchy
		List<Hierarchy> securedHierarchies = new ArrayList<Hierarchy>();
		for (int i=0; i < inputHierarchies.length; i++)
        {
			Hierarchy hierarchy = inputHierarchies[i];
			if (rr.isRestricted(hierarchy))
            {
				continue;
			}
			
			securedHierarchies.add(hierarchy);
		}
		
		return securedHierarchies.toArray(new Hierarchy[securedHierarchies.size()]);		
	}

	/**
	 * Apply security to the dimension array.
	 * 
	 * Removes dimensions that have restrictions defined by security policies.
	 * 
	 * @param inputDimensions Input dimensions
	 * @param user        Name of user to apply policy for
	 * @return Dimension array with function result applied
	 */
	public Dimension[] applySecurity(Dimension[] inputDimensions, String user)
	{
		// Sanity check
		if (inputDimensions == null || inputDimensions.length == 0 || user == null)
        {
            return inputDimensions;
        }
		
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
					
		// Apply security to each dimension
		List<Dimension> securedDimensions = new ArrayList<Dimension>();
		for (int i=0; i < inputDimensions.length; i++)
        {
			Dimension dimension = inputDimensions[i];
			if (rr.isRestricted(dimension))
            {
				continue;
			}
			
			securedDimensions.add(dimension);
		}
		
		return securedDimensions.toArray(new Dimension[securedDimensions.size()]);		
	}
	
	/**
	 * Get the default member for the dimension that takes into account any security
	 * restrictions.
	 * 
	 * @param dimension Dimension to get the default member for
	 * @param user      Name of user to apply security for
	 * @return Default member based on any user security applied
	 */
	public IMember getDefaultMember(
	    IDimension dimension,
	    String user)
	    throws MetadataException
	{
		IHierarchy hierarchy = dimension.getDefaultHierarchy();
		return this.getDefaultMember(hierarchy, user);
	}

	/**
	 * Get the default member for the hierarchy.
	 * 
	 * @param hierarchy Hierarchy to get default member for
	 * @return Default member if any security policy of user applied
	 */
	public IMember getDefaultMember(
        IHierarchy          hierarchy,
        String              user)
    throws MetadataException
    {
    	IMember defaultMember = hierarchy.getDefaultMember();
		if (user == null)
        {
			return defaultMember;			
		}
		
		// Apply any security policy of the user to the default
		// member.
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
		// With a user, the default member comes wholly from the role combination, which may differ
		// from the hierarchy's own default read above.
		defaultMember = rr.getDefaultMember(hierarchy);
		
		return defaultMember;
	}

	/**
	 * Get the highest level for the dimension, No security awareness.
	 */
	public int getHighestLevelNumber(Dimension dimension, String user)
	{
		return dimension.getLevelCount();
	}

	/**
	 * Get the highest level for the hierarchy, no security awareness.
	 */
	public int getHighestLevelNumber(Hierarchy hierarchy, String user)
	{
	    return hierarchy.getLevelCount();
	}

	/**
	 * Returns null.
	 */
	public ArrayList getRoles()
	{
		return null;
	}

	/**
	 * Returns true.
	 */
	public boolean isValidUser(String user)
	{
		// Return true so no checking of user names
		return true;
	}

    /**
     * Empty implementation.
     */
    public void setRoles(ArrayList roles)
    {
    }

	/**
	 * Return true if the hierarchy has any allow/deny restrictions associated
	 * security for the user provided.
	 */
	public boolean hasRestrictions(Hierarchy hierarchy, String user)
    {
	    // Without a user, nothing is reported as restricted.
	    if (user == null)
        {
	        return false;
	    }
	    
		SecRoleCombinationRestriction rr = this.getRoleCombinationRestriction(user);
		return rr.hasRestriction(
		    hierarchy.getDimension(), 
		    hierarchy);
	}

    /**
     * Check the role restrictions for allowed/denied policies.
     * 
     * Check is based on the first tuple of the set provided, the assumption being 
     * that, if any one tuple in the set has an restrictions than all of the tuples
     * will have the same restrictions.
     * 
     * @param inputSet Set of tuples to check for restrictions
     * @param roleRestrictions Role restrictions for the user to check for
     * @return true if any allow/deny policies found
     */
    private boolean hasRestrictions(Set inputSet, 
                                    SecRoleCombinationRestriction roleRestrictions)
    {
        // Don't believe this should happen but just in case
        if (inputSet == null || inputSet.isEmpty())
        {
            return false;
        }
        
        // Use first tuple as the tuple to check for restrictions
        ITuple tuple = inputSet.getTuple(0);
        return this.hasRestrictions(tuple, roleRestrictions);        
    }
    
    /**
     * Check the role restrictions for allowed/denied policies.
     * 
     * Check is based on the first tuple of the array provided, the assumption being 
     * that, if any one tuple in the array has an restrictions than all of the tuples
     * will have the same restrictions.
     * 
     * @param inputTuples Array of tuples to check for restrictions
     * @param roleRestrictions Role restrictions for the user to check for
     * @return true if any allow/deny policies found for the tuple list provided.
     */
    private boolean hasRestrictions(
        Tuple[]                         inputTuples, 
        SecRoleCombinationRestriction   roleRestrictions)
    {
        // Don't believe this should happen but just in case
        if (inputTuples == null || inputTuples.length == 0)
        {
            return false;
        }
        
        // Use first tuple as the tuple to check for restrictions
        Tuple tuple = inputTuples[0];
        return this.hasRestrictions(tuple, roleRestrictions);        
    }
    
    /**
     * Check if the tuple has any restrictions.
     * 
     * Check each member for any restrictions.
     * 
     * @param tuple Tuple to check for restrictions
     * @param roleRestrictions Role restrictions for this user
     * @return true if any restrictions found for the tuple provided.
     */
    private boolean hasRestrictions(
        ITuple                          tuple, 
        SecRoleCombinationRestriction   roleRestrictions)
    {
        // Check if any of the members in the tuple have any restrictions
        IMember[] members = tuple.getMembers();
        for (int i=0; i < members.length; i++)
        {
        	IMember member = members[i];
            if (this.hasRestrictions(member, roleRestrictions))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if the member has any restrictions.
     * 
     * @param member Member to check for restrictions
     * @param rr Role restrictions for this user
     * @return true if any restrictions found for the member provided.
     */
    private boolean hasRestrictions(
        IMember                         member, 
        SecRoleCombinationRestriction   rr)
    {
        if (rr == null)
        {
            return false;
        }
        return rr.hasRestriction(
            member.getDimension(), 
            member.getHierarchy());
    }
    
    /**
     * Check if tuple restricted.
     *
     * @param tuple Tuple to check restriction for
     * @return true if the tuple has a restricted member
     */
    private boolean isRestricted(ITuple tuple, 
                                 SecRoleCombinationRestriction rr)
    {		
    	int len = tuple.size();
    	for (int i=0; i < len; i++)
        {
    		IMember member = tuple.getMember(i);
    		if (rr.isRestricted(member))
            {
    			return true;
    		}
    	}
    	
    	return false;    	
    }
    
    /**
     * Get the hierarchy name.
     * 
     * For a CSHierarchy the name of its meta hierarchy is used, if any.
     */
    private static String getName(IHierarchy hierarchy)
    {
        String hierarchyName = hierarchy.getName();
        if (hierarchy instanceof CSHierarchy)
        {
            // Get the name associated with the hierarchy
            CSHierarchy csHierarchy = (CSHierarchy)hierarchy;
            CSMetaHierarchy csMetaHierarchy = csHierarchy.getMetaHierarchy();
            if (csMetaHierarchy != null)
            {
                hierarchyName = csMetaHierarchy.getName();
            }
        }
        return hierarchyName;
    }
    
    /**
     * Convert a Throwable to a String.
     * 
     * The message, if any, and the stack trace of the Throwable
     * are written into the String.
     */
    private static String toString(Throwable throwable)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter   = new PrintWriter(stringWriter);
        String      message       = throwable.getMessage();
        if (message != null)
        {
            printWriter.println(message);
        }

        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Parse the MDX string provided.
     * 
     * @param mdx MDX to parse
     * @return Set of members specified in the MDX
     * @throws Exception Failed to parse MDX
     */
    private Set parse(String mdx, IHierarchy hierarchy, String role)
    throws Exception
    {
        ExecutionEnvironment execEnv = null;
        MultiRequestContext multiRequestContext = null;
        try
        {
            // Create an "execution environment"
            BIBusEnvelope requestEnvelope = new BIBusEnvelope();
            RequestEnvironment reqEnv = new RequestEnvironment(requestEnvelope);
            Element commandElement = DocumentHelper.createElement("prepare");
            // The request id is set up on the command element before parameters are extracted from
            // it, so the environment picks the id up.
            String requestId = Provider.setUpRequestID(commandElement);
            reqEnv.setRequestID(requestId);
            reqEnv.setSessionContextID(requestId);
            reqEnv.extractParametersFromCommand(commandElement);
            
            QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
            execEnv = reqEnv.getExecutionEnvironment();
            multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);

            // Push environment context
            ExecutionEnvironmentContext executionEnvironmentContext = 
                ExecutionEnvironmentContext.enter(execEnv);
            
            // The ref count is taken only after the context is entered, and the finally block
            // below releases both. If a step before this line throws, neither is released.
            multiRequestContext.incrementRefCount();
            try
            {
                // the cube's context sets are made in the environment entered above
                InterpreterContext interpreterContext = new InterpreterContext(provider, null);
                interpreterContext.setCube(cube);

                // Generate a runtree
                XNode xNode = generateRuntree(mdx, reqEnv);

                XDataContext dataContext = new XDataContext(null, execEnv);
                dataContext.setInterpreterContext(interpreterContext);
                interpreterContext.setXDataContext(dataContext);

                // Execute and "walk": the set under the local root, in this data context (the root
                // would run it in a new one, without the interpreter context)
                Block result = (Block)((CubicsValue)((XNode)xNode.getChild(0)).execute(dataContext)).getCubicsObject();
                interpreterContext = dataContext.getInterpreterContext();

                Block[] wrkBlocks= new Block[1];
                wrkBlocks[0] = result;
                Set theSet = null;

                BlockIterator blockIter= new BlockIterator(wrkBlocks);
                if(blockIter.hasNext())
                {
                    Object[] blockObject = (Object[])blockIter.next();
                    theSet= (Set)Caster.cast(blockObject[0], Set.class);

                    return theSet;
                }
            }
            finally
            {
                // Unwind environment by popping environment context and clearing multi-request context
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
            }
        }
        catch (Exception e)
        {
            Common.getSec();
            SecCommon.getLog();
            LogCommon.print(1117, 
                            "[" + cube.getName() + "]" + 
                            ".[" + hierarchy.getDimension().getName() + "]" +
                            ".[" + hierarchy.getName() + "]",
                            SecInfo.HIERARCHY_RESOURCE_TYPE,
                            role,
                            mdx,
                            toString(e));
            throw e;
        }
        
        // Should never get to this point so just log an internal message
        // and throw a generic exception.
        Common.getSec();
        SecCommon.getLog();
        LogCommon.print(1117, 
                        "[" + cube.getName() + "]" + 
                        ".[" + hierarchy.getDimension().getName() + "]" +
                        ".[" + hierarchy.getName() + "]",
                        SecInfo.HIERARCHY_RESOURCE_TYPE,
                        role,
                        mdx,
                        null);
        throw new CubeException.InvalidSecurityPolicyException (1117,
                        new Object[] {
        "[" + cube.getName() + "]" + 
        ".[" + hierarchy.getDimension().getName() + "]" +
        ".[" + hierarchy.getName() + "]",
        SecInfo.HIERARCHY_RESOURCE_TYPE,
        role,
        mdx,
        null});
    }

    private PlanningEnvironment prepareEnvironment(RequestEnvironment reqEnv)
    {
        Element commandElement = DocumentHelper.createElement("prepare");
        Element requestIDElement = commandElement.addElement("requestID");
        // Each prepared environment gets a fresh unique request id, separate from the id set up in
        // parse.
        String requestID = new UID().toString();
        requestIDElement.addAttribute("value", requestID);
        reqEnv.extractParametersFromCommand(commandElement);

        PlanningEnvironment planEnv = 
            QueryPlanner.getInstance().setupEnvironment(reqEnv);
        
        return planEnv;        
    }
    
    /**
     * Generate runtree from MDX
     * 
     * @param strMdx MDX query to generate runtree for
     * @param reqEnv Request environment
     * @return Generated run tree
     */
    protected XMdxLocal generateRuntree(String strMdx, RequestEnvironment reqEnv)
    {
        PlanningEnvironment planEnv = prepareEnvironment(reqEnv);
        Writer logWriter = planEnv.getRequestEnvironment().getCurrentTraceWriter();
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
        XMdxLocal xNode = (XMdxLocal)nodeFactory.createNode(XNodeTypeEnum.XMDXLOCAL);
        // the transformations plan the nodes of the planning environment's index
        xNode.addToIndex();
        InputStream byteArrayInputStream;
        try
        {
            // MDX_ENCODING is used both to encode the bytes and to tell the parser how to decode
            // them. The two must stay equal or non-ASCII names will not parse.
            byteArrayInputStream = new ByteArrayInputStream(strMdx.getBytes(MDX_ENCODING));
        }
        catch (IOException e)
        {
            throw new MetadataException("X01499", new String[] { e.toString() }, e);
        }
        MDXParser parser = new MDXParser(byteArrayInputStream, MDX_ENCODING);
        parser.setNodeFactory(planEnv.getNodeFactory());
        try
        {
            // Parses a single MDX set expression, so each policy must be a set, which is why
            // getMDX wraps it in braces.
            parser.Set();
            MDXParserVisitor visitor = new MDXParserVisitor(parser);
            Node rootNode = visitor.getBaseRootNode();
            xNode.addChild((IXQEQueryNode)rootNode);
            TransformationEngine.getInstance().applyTransformations(xNode, planEnv);
        }
        catch (ParseException e)
        {
            throw new MetadataException("X01499", new String[] { e.toString() }, e);
        }
        catch (Throwable t)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed, t);
        }
        finally
        {
            if (logWriter != null)
            {
                try
                {
                    logWriter.close();
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                }
            }
        }

        return xNode;
    }

    /**
     * MDX parser specific visitor
     */
    protected static class MDXParserVisitor extends MDXParserVisitorBase
    {
        public MDXParserVisitor(MDXParser parser)
        {
            super(parser);
        }

        public Node getBaseRootNode()
        {
            return getRootNode();
        }
    }

    /**
     * Read cube resource to initialize the role restrictions
     * 
     */
    private void initializeRoleRestrictions(SecResource cubeResource)
    {
        // Process each role and create a SecRoleRestriction object
    	Map<SecRole, SecRoleRestriction> roleRestrictionMap =
            new HashMap<SecRole, SecRoleRestriction>();        
    	// Get restrictions for hierarchies for each dimension of the cube
        Collection<SecDimensionResource> dimensionResources = cubeResource.getDimensions();
        for (SecDimensionResource dimensionResource : dimensionResources)
        {
        	this.initializeRoleRestrictions(dimensionResource, roleRestrictionMap);
        }
        roleRestrictions.addAll(roleRestrictionMap.values());
    }

    /**
     * Read dimension resource to initialize the role restrictions for the dimension provided.
     * 
     */
    private void initializeRoleRestrictions(
        SecDimensionResource dimensionResource,
        Map<SecRole, SecRoleRestriction> rrMap)
    {
    	// Get restrictions for each hierarchy of a dimension
        Collection<SecHierarchyResource> hiearchyResources = dimensionResource.getHierarchies();
        for (SecHierarchyResource hierarchyResource : hiearchyResources)
        {
        	this.initializeRoleRestrictions(dimensionResource, hierarchyResource, rrMap);
        }
    }
    
    /**
     * Read dimension and hierarchy resources to initialize the role restrictions for the hierarchy
     * provided.
     * 
     */
    private void initializeRoleRestrictions(
        SecDimensionResource dimensionResource,
        SecHierarchyResource hierarchyResource,
        Map<SecRole, SecRoleRestriction> rrMap)
    {
        // Get dimension from cube
        IDimension dimension = getDimension(cube, dimensionResource.getName());
        if (dimension == null)
        {
            // Didn't find dimension so issue a warning and return
            Common.getSec();
            SecCommon.getLog();
            LogCommon.printASCII(1118, 
                            dimensionResource.getName(),
                            cube.getName());
            return;
        }
        
        // Get hierarchy from dimension
        IHierarchy hierarchy = getHierarchy(dimension, hierarchyResource.getName());            
        if (hierarchy == null)
        {
            // Didn't find hierarchy so issue a warning and return
            Common.getSec();
            SecCommon.getLog();
            LogCommon.printASCII(1119, 
                            hierarchyResource.getName(),
                            dimensionResource.getName(),
                            cube.getName());
            return;
        }
        
        // Get authorizations for hierarchy
        Collection<SecAuthorization> authorizations = hierarchyResource.getAuthorizations();
        for (SecAuthorization authorization : authorizations)
        {
            // Get role restriction or create one
            SecRole role = authorization.getRole();
            SecRoleRestriction roleRestriction = rrMap.get(role);
            if (roleRestriction == null)
            {
                roleRestriction = new SecRoleRestriction(role);
                rrMap.put(role, roleRestriction);
            }
            
            String roleName = role.getName();
            
            // Get member sets for allow
            HashSet<IMember> allowedMembers = new HashSet<IMember>();
            HashSet<IMember> deniedMembers = new HashSet<IMember>();
            boolean isAllAllowed = false;
            boolean isAllDenied  = false;
            
            // If any policy of the authorization fails, all members of the
            // hierarchy are denied for the role.
            try
            {
                // Get allowed members based on the allow policy and parse it to get
                // the actual members.
                SecPolicy[] allowPolicies = authorization.getAffirmativePolicies();
                addMembers(allowedMembers, allowPolicies, hierarchy, roleName); 
                isAllAllowed = this.isHierarchyRestrictionAllAllowed(allowPolicies, hierarchy);
                
                // Get denied members based on the deny policy and parse it to get
                // the actual members.
                SecPolicy[] denyPolicies = authorization.getProhibitivePolicies();
                addMembers(deniedMembers, denyPolicies, hierarchy, roleName);
                
                //  Re-calculate isAllAllowed status as there was a deny policy
                if (denyPolicies.length > 0)
                {
                    isAllAllowed = false;
                }
            }
            catch (Exception e)
            {
                allowedMembers.clear();
                deniedMembers.clear();
                isAllAllowed = false;
                isAllDenied = true;
            }
            
            // Create role restrictions for the hierarchy, role and its restrictions
            SecRoleHierarchyRestriction hierarchyRestriction = 
               new SecRoleHierarchyRestriction(
                   allowedMembers, 
                   deniedMembers, 
                   isAllAllowed,
                   isAllDenied);
            
            // Add role hierarchy restriction to role restriction for the dimension provided.
            roleRestriction.addRestriction(dimension, hierarchy, hierarchyRestriction);
        }
    }

    /**
     * Picks the role restriction whose role name equals the name derived from the cube name. If
     * there is no match, the default stays null and users with no role-specific restriction are
     * unrestricted.
     */
    private void setDefaultRoleRestriction()
    {
    	String roleName = SecurityMetadataXMLUtility.getRoleName(cube.getName());
		for (SecRoleRestriction roleRestriction : roleRestrictions)
		{
			if (roleRestriction.getRole().getName().equals(roleName))
			{
		    	defaultRoleRestriction = roleRestriction;
		    	break;
			}
    	}
    }

    /**
     * Get dimension from cube object.
     */
    private static IDimension getDimension(
        Cube cube,
        String dimensionName)
    {    
        List<IDimension> dimensions = cube.getDimensions();
        for (IDimension dimension : dimensions)
        {
            String name = dimension.getName();
            // Dimension names match exactly and case-sensitively, and the first match wins. An
            // unmatched resource is logged as a warning and skipped.
            if (dimensionName.equals(name))
            {
                return dimension;
            }
        }
        return null;
    }

    /**
     * Get hierarchy object from dimension object.
     */
    private static IHierarchy getHierarchy(
        IDimension dimension,
        String hierarchyName)
    {
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        for (IHierarchy hierarchy : hierarchies)
        {
            String name = getName(hierarchy);
            // Hierarchy names also match exactly, using getName, so CS meta names apply here too.
            if (hierarchyName.equals(name))
            {
                return hierarchy;
            }
        }
        return null;
    }

    private void addMembers(
        HashSet<IMember>  hashSet, 
        SecPolicy[]      policies,
        IHierarchy       hierarchy,
        String           role)
        throws Exception
    {
        for (int i=0; i < policies.length; i++)
        {
            SecPolicy policy = policies[i];
            String mdx = getMDX(policy);
            Set set = this.parse(mdx, hierarchy, role);        
            HashSet<IMember> members = getMembers(set, hierarchy);
            
            // Hierarchy policies that do not specify any members are not valid
            // so throw an exception because no members were found.
            if (members.size() == 0)
            {
                Common.getSec();
                SecCommon.getLog();
                LogCommon.print(1117, 
                                "[" + cube.getName() + "]" + 
                                ".[" + hierarchy.getDimension().getName() + "]" +
                                ".[" + hierarchy.getName() + "]",
                                SecInfo.HIERARCHY_RESOURCE_TYPE,
                                role,
                                mdx,
                                null);
                throw new CubeException.InvalidSecurityPolicyException(1117,
                                new Object[] {
                "[" + cube.getName() + "]" + 
                ".[" + hierarchy.getDimension().getName() + "]" +
                ".[" + hierarchy.getName() + "]",
                SecInfo.HIERARCHY_RESOURCE_TYPE,
                role,
                mdx,
                null});
            }
            
            hashSet.addAll(members);
        }
    }
    
    /**
     * Get the MDX expression that determines members that are allowed/denied for the
     * policy provided.
     */
    private static String getMDX(SecPolicy policy)
    {
    	// Get the parameter, the parameter holds the MDX expression which is defined
    	// for the policy.
    	String parameters = policy.getParameters();
    	
        // Braces are added unless the text already starts with "{" and ends with "}". For example,
        // [D].[M] becomes {[D].[M]}, so it always parses as a set expression.
        if (!(parameters.startsWith("{") && parameters.endsWith("}")))
        {
            parameters = "{" + parameters + "}";
        }
        return parameters;
    }
    
    /**
     * Get all members contained in the XQE set provided that have the same hierarchy.
     * 
     * The get only members in set that correspond to hierarchy provided
     * 
     * @param set  XQE object containing all allow/deny members from the security metadata.
     * @param hierarchy Hierarchy provided to filter on.
     * @return Hash set containing member objects
     */
    private static HashSet<IMember> getMembers(
        Set set,
        IHierarchy hierarchy)
    {
        HashSet<IMember> hashSet = new HashSet<IMember>();  
        IDimension dimension = hierarchy.getDimension();
        long nlen = set.size();
        for (long i = 0; i < nlen; i++) 
        {
            ITuple tuple = set.getTuple(i);
            IMember member = tuple.getMember(dimension);
            // Only members of this exact hierarchy instance are kept, compared by reference.
            // Members of other hierarchies in the same dimension are skipped.
            if (member != null && member.getHierarchy() == hierarchy)
            {   
                hashSet.add(member);
            }
        }
        
        return hashSet;
    }
    
    /**
     * Get the role combination  restriction currently defined
     * for the user.
     * 
     * @param user User to get the role combination restriction for
     * @return Role combination restriction object
     */
    private SecRoleCombinationRestriction getRoleCombinationRestriction(String user)
    {
        // If no user then there is no role combination restrictions
        if (user == null)
        {
            // Callers that go on to call rr.isRestricted or rr.getDefaultMember must not pass a
            // null user. The level, member, hierarchy, dimension and default-member paths check
            // for null first, but the set and tuple paths do not.
            return null;
        }
        
        // Create role combination restrictions from role restrictions 
        // for the user.
        List<SecRoleRestriction> userRoleRestrictions = getRoleRestrictionsForUser(user);        
        String roleNames = getRolesForUserAsString(userRoleRestrictions);
        
        // The cache key is the role-name string built from the user's roles in list order, so
        // users with the same roles share one combination restriction. putIfAbsent keeps the first
        // one stored, but a concurrent caller may still return its own equivalent instance.
        SecRoleCombinationRestriction rr = 
            roleCombinationsToRestrictionMap.get(roleNames);
        
        if (rr == null)
        {
            rr = new SecRoleCombinationRestriction(roleNames);
            this.initializeRoleCombinationRestriction(cube, rr, userRoleRestrictions);
            
            // Add the new role combination restriction to the cache.
            roleCombinationsToRestrictionMap.putIfAbsent(roleNames, rr);
        }
        return rr;
    }
    
    /**
     * Construct the role combination restriction object for the cube
     * provided from the role restriction objects for the user provided.
     */
    private void initializeRoleCombinationRestriction(
        Cube cube,
        SecRoleCombinationRestriction roleCombinationRestriction,
        List<SecRoleRestriction> userRoleRestrictions)
    {
        // Create role restrictions for each dimension of the cube
        List<IDimension> dimensions = cube.getDimensions();
        for (IDimension dimension : dimensions)
        {
            this.initializeRoleCombinationRestriction(
                dimension, 
                roleCombinationRestriction, 
                userRoleRestrictions);
        }
    }
    
    /**
     * Construct the role combination restriction object for the dimension
     * provided from the role restriction objects for the user provided.
     */
    private void initializeRoleCombinationRestriction(
        IDimension dimension,
        SecRoleCombinationRestriction roleCombinationRestriction,
        Collection<SecRoleRestriction> userRoleRestrictions)
    {
        // Create role restrictions for each hierarchy of a dimension
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        for (IHierarchy hierarchy : hierarchies)
        {
            this.initializeRoleCombinationRestriction(
                dimension, 
                hierarchy, 
                roleCombinationRestriction, 
                userRoleRestrictions);
        }
    }
    
    /**
     * Construct the role combination restriction object for the hierarchy
     * provided from the role restriction objects for the user provided.
     */
    private void initializeRoleCombinationRestriction(
        IDimension dimension,
        IHierarchy hierarchy,
        SecRoleCombinationRestriction roleCombinationRestriction,
        Collection<SecRoleRestriction> userRoleRestrictions)
    {
        // New combination restriction allowed/denied sets
        HashSet<IMember> allowedMembers = new HashSet<IMember>();
        HashSet<IMember> deniedMembers = new HashSet<IMember>();

        // Get the default role restrictions for the hierarchy, if any.
        SecRoleHierarchyRestriction defaultRoleHierarchyRestriction = this.getDefaultRoleHierarchyRestriction(dimension, hierarchy);
        
        boolean restrictionFound = false;
        boolean isAllAllowed = false;
        boolean isAllDenied  = false;
        // Restrictions from several roles are merged by union. If any role allows all members, or
        // denies all, the combined flag is set too.
        for (SecRoleRestriction roleRestriction : userRoleRestrictions)
        {
        	// Get role restrictions for hierarchy - Can be NULL
			SecRoleHierarchyRestriction roleHierarchyRestriction = roleRestriction.getRestriction(dimension, hierarchy);
			// If any restrictions found, add members to allowed and denied lists
			if (roleHierarchyRestriction != null)
            {
			    allowedMembers.addAll(roleHierarchyRestriction.getAllowedMembers());
				deniedMembers.addAll(roleHierarchyRestriction.getDeniedMembers());
				if (roleHierarchyRestriction.isAllAllowed())
                {
					isAllAllowed = true;
				}
				
                if (roleHierarchyRestriction.isAllDenied())
                {
                    isAllDenied = true;
                }
				// Restrictions found so set flag
			    restrictionFound = true;
			}			
        }
        // If none found then use default restrictions (if any)
        if (!restrictionFound && defaultRoleHierarchyRestriction != null)
        {
            allowedMembers.addAll(defaultRoleHierarchyRestriction.getAllowedMembers());
    		deniedMembers.addAll(defaultRoleHierarchyRestriction.getDeniedMembers());
    		isAllAllowed = defaultRoleHierarchyRestriction.isAllAllowed();
    		isAllDenied  = defaultRoleHierarchyRestriction.isAllDenied();
    		restrictionFound = true;
        }
        
        // Any deny, whether explicit members or all denied, cancels "all allowed". Without this, a
        // combination that merged an all-allowed role with a denying role would report
        // hasAllAllowedPolicy as true.
        if (deniedMembers.size() > 0 || isAllDenied)
        {
            isAllAllowed = false;
        }
        
        // Hierarchies with no restriction from any role or the default get no entry, so
        // hasRestriction reports false for them and they are left unfiltered.
        if (restrictionFound)
        {
        	// Create a role combination restriction
            SecRoleCombinationHierarchyRestriction roleCombinationHierarchyRestriction = 
            	new SecRoleCombinationHierarchyRestriction(
            		roleCombinationRestriction,
            		hierarchy,
            		allowedMembers,
            		deniedMembers,
            		isAllAllowed,
            		isAllDenied);
    		    		
        	// Add role combination hierarchy restriction to role combination.
        	roleCombinationRestriction.addRestriction(dimension, hierarchy, roleCombinationHierarchyRestriction);
        }
    }
    
    private SecRoleHierarchyRestriction getDefaultRoleHierarchyRestriction(IDimension dimension, IHierarchy hierarchy)
    {
		SecRoleHierarchyRestriction defaultRoleHierarchyRestriction = null;
		if (defaultRoleRestriction != null)
		{
		    defaultRoleHierarchyRestriction = defaultRoleRestriction.getRestriction(dimension, hierarchy);
		}
		return defaultRoleHierarchyRestriction;
    }

    /**
     * Get a comma separated list of role names for the user provided,
     * sorted by role name.
     *    
     * @param user User to get role names for
     * @return String containing comma separated role names for user provided
     */
    public String getRoleRestrictionsForUserAsString(String user)
    {
    	List<SecRoleRestriction> roleList = this.getRoleRestrictionsForUser(user);
    	SecRoleRestriction[] roleArray = new SecRoleRestriction[roleList.size()];
    	roleArray = roleList.toArray(roleArray);
    	
    	SecRoleRestrictionComparator secRoleRestrictionComparator = new SecRoleRestrictionComparator();
    	Arrays.sort(roleArray, secRoleRestrictionComparator);
    	
    	// Convert back to a list.
    	List<SecRoleRestriction> sortedRoleList = new ArrayList<SecRoleRestriction>();
    	for (SecRoleRestriction secRole : roleArray)
    	{
    		sortedRoleList.add(secRole);
    	}
    	
    	return getRolesForUserAsString(sortedRoleList);
    }
    
    
    class SecRoleRestrictionComparator implements Comparator<SecRoleRestriction>
    {

    	public int compare(SecRoleRestriction secRoleRestriction1, SecRoleRestriction secRoleRestriction2)
    	{
    		SecRole secRole1 = secRoleRestriction1.getRole();
    		SecRole secRole2 = secRoleRestriction2.getRole();
    		
    		String roleName1 = null;
    		String roleName2 = null;
    		
    		if (secRole1 != null) 
    		{
    			roleName1 = secRole1.getName();
    		}
    		
    		if (secRole2 != null)
    		{
    			roleName2 = secRole2.getName();
    		}
    		
    		// Roles with no name sort before named ones. If both lack a name the result is -1
    		// either way, so that pair has no consistent order.
    		if (roleName1 != null && roleName2 != null)
    		{
    			return roleName1.compareTo(roleName2);
    		}
    		
    		if (roleName1 == null)
    		{
    			return -1;
    		}
    		
    		return 1;
    	}
    	
    }
    
    /**
     * Get a list of SecRoleRestriction objects for the user provided. 
     * 
     * For the user provided get all the roles that 
     * this user is a member of and then get the SecRoleRestriction
     * object for the role added to the list returned from this method.
     *    
     * @param user User to get role restrictions for
     * @return List containing SecRoleRestriction objects for user provided
     */
    private List<SecRoleRestriction> getRoleRestrictionsForUser(String user)
    {
        List<SecRoleRestriction> rolesForUser = new ArrayList<SecRoleRestriction>();
        for (SecRoleRestriction roleRestriction : roleRestrictions)
        {
        	SecRole role = roleRestriction.getRole();
            if (role.isUserInRole(user))
            {
            	// If the user is in this role add to list
            	rolesForUser.add(roleRestriction);
            }
        }
        return rolesForUser;
    }


    /**
     * Returns a string of comma separated, role names.
     * 
     * @param roleRestrictionsForUser The roles to get the names for
     * @return The role names for the roles provided
     */
    private String getRolesForUserAsString(List<SecRoleRestriction> roleRestrictionsForUser)
    {
        // Create comma separated list of role names a user belongs to.
        StringBuffer rolesForUserAsString = new StringBuffer();

        // If no role restrictions for the user then the default role restrictions (if any) should be applied.
        // This is done by setting the role name to the default role restrictions name
        int roleCount = roleRestrictionsForUser.size();
        // A user in no role gets the cube's default role name as the key. That makes such users
        // share the combination built from the default role restriction alone.
        if (roleCount == 0)
        {
            String roleName = SecurityMetadataXMLUtility.getRoleName(cube.getName());
            rolesForUserAsString.append(roleName);
        }
        else
        {
        	int roleIndex = 0;
            for (SecRoleRestriction roleRestriction : roleRestrictionsForUser)
            {
                rolesForUserAsString.append(roleRestriction.getRole().getName());                        
                roleIndex++;
                if (roleIndex < roleCount)
                {
                    rolesForUserAsString.append(", ");
                }
            }
        }
        
        return rolesForUserAsString.toString();
    }
    
    /**
     * Return true if the hierarchy has a restricted defined as allow={AllMembers}
     * and there are no deny restrictions for the user provided.
     */
    public boolean hasAllAllowedPolicy(Hierarchy hierarchy, String user)
    {
        if (user == null)
        {
            return false;
        }

        // Check if the hierarchy has an All Allow Policy along with
        // any Denied Policies for the given role.
        SecRoleCombinationRestriction roleCombinationRestriction = 
                    this.getRoleCombinationRestriction(user);
        
        if (roleCombinationRestriction.hasRestriction(
                hierarchy.getDimension(), 
                hierarchy))
        {
            SecRoleCombinationHierarchyRestriction hierarchyRestriction =
                roleCombinationRestriction.getRestriction( 
                    hierarchy.getDimension(), 
                    hierarchy); 
            // This reports true only when the combination is all-allowed with no denied members
            // and not all-denied.
            return hierarchyRestriction.isAllAllowed();
        }
        return false;
    }
    
    
    /**
     * Role policies here are member sets with no padding members, so null (no padding) is returned.
     */
    public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy, IMember member)
    {
        return null;
    }

    /*
     * The engine's forms, which take the user from the current request: they answer through the
     * forms above with the user of the session on this thread.
     */
    private static String currentUser()
    {
        Session session = Common.getLocal();
        return session == null ? null : session.getUserName();
    }

    public ISet[] applySecurity(ISet[] sets, InterpreterContext ic)
    {
        return applySecurity(sets, currentUser());
    }

    public ICube getCube()
    {
        return cube;
    }

    /** Role policies restrict members, not values: nothing is filtered for value security. */
    public ISet filterSecureValueMembers(ISet cSet)
    {
        return cSet;
    }

    public IMember[] filterSecureValueMembers(IMember[] members)
    {
        return members;
    }

    public boolean isValueSecured(IMember m)
    {
        return false;
    }

    public Hierarchy[] applySecurity(Hierarchy[] hs)
    {
        return applySecurity(hs, currentUser());
    }

    /** A dimension is secured when one of its hierarchies has restrictions for the user. */
    public boolean isDimensionSecured(IDimension d)
    {
        for (Object h : d.getHierarchies())
        {
            if (hasRestrictions((Hierarchy) h, currentUser()))
            {
                return true;
            }
        }
        return false;
    }

    public Dimension[] applySecurity(Dimension[] dims)
    {
        return applySecurity(dims, currentUser());
    }

    public List<IProperty> applySecurity(List<IProperty> props)
    {
        return props;
    }

    public Level[] applySecurity(Level[] levels)
    {
        return applySecurity(levels, currentUser());
    }

    public String getAuthorizationKeyForCurrentUser()
    {
        return getRoleRestrictionsForUserAsString(currentUser());
    }

    public IMember[] applySecurity(IMember[] members, IHierarchy h)
    {
        return applySecurity(members, currentUser());
    }

    public IMember getDefaultMember(IHierarchy h) throws MetadataException
    {
        return getDefaultMember(h, currentUser());
    }

    public IMember getDefaultMember(IDimension d) throws MetadataException
    {
        return getDefaultMember(d, currentUser());
    }

    public boolean isAttributeSecured(String attributeName, IHierarchy hier)
    {
        return false;
    }

    /** Tuple values are not checked one by one here (getCheckTupleValueVisbility is false). */
    public ROLAPUserSecurityContext createUserSecurityContext()
    {
        return null;
    }

    public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext, ITuple tuple)
    {
        return true;
    }

    public boolean getCheckTupleValueVisbility()
    {
        return false;
    }

    /**
     * Check all the policies to see if any policy is of the form {[Dim].AllMembers}.
     * @return true if a {[Dim].AllMembers} policy is found in policies, false otherwise.
     */
    private boolean isHierarchyRestrictionAllAllowed(SecPolicy[] policies, IHierarchy hier)
    {
        // Compile the regex to match AllMembers with ignore case so it will match {[Dim].allmembers} etc
        Pattern p = Pattern.compile("\\{?\\[" + Pattern.quote(hier.getDimension().getName()) +"\\]" + "." + "(?i:AllMembers)" + "\\}?");
        
        for (SecPolicy policy : policies)
        { 
            Matcher m = p.matcher(policy.getParameters());
            if (m.matches())
            {
                return true;
            }
        }
        return false;
    }

}
