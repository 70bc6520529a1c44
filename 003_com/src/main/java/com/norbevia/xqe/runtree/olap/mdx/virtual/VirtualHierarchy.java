/*
 * Serves the single hierarchy of a VirtualDimension through IServerHierarchy, filtering results
 * for the session user with the cube's security manager. Each secured method takes the user name
 * and security manager from the owning dimension's cube, and applies security only when both are
 * present. The ragged and unbalanced flags set by VirtualDimension give the unsecured shape.
 * isRagged and isUnbalanced instead derive their answer from getCSHierarchyType, where security
 * restrictions override that shape. Root members are found by descending through filler and
 * restricted members.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VirtualHierarchy extends Hierarchy implements
        IServerHierarchy
{
    /**
     * Unsecured shape set by VirtualDimension; read only through the private isRagged(false) and
     * isUnbalanced(false).
     */
    private boolean			isRagged	= false;
    private boolean			isUnbalanced	= false;
	
    public VirtualHierarchy(String name, VirtualDimension dim)
    {
        super(name, dim);
    }
    
    /**
     * Returns level 0's first member only when level 0 is an all level (for a VirtualLevel, judged
     * by its base levels). Returns null otherwise, or when security hides that member from the
     * session user.
     */
    public IServerMember getCSAllMember()
    {
		Level level = (Level) getLevel( 0 ); 
		if ( level instanceof VirtualLevel )
		{
			if ( ! ( ( VirtualLevel ) level ).isBaseLevelsAllLevel() )
				return null;
		}
		else
		{
			if ( ! level.isAllLevel() )
				return null;
		}
		
        IMember allMember = level.getMember(0);
		String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
		VirtualDimension dimension = ( VirtualDimension )getCSDimension();
		ICSCube cube = dimension.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());

		if ((userIdentifier != null) && (securityManager != null)) 
		{	
			IMember[] members = {allMember};
			members = securityManager.applySecurity(members,userIdentifier);
			if (members.length == 0)
				allMember = null;
		}

		return (IServerMember)allMember;
    }

	/**
	 * Every level is cast to VirtualLevel and their cardinalities are added. Example: levels of 1,
	 * 4 and 48 give 53.
	 */
	public long getCSCardinality()
	{
		long cardinality = 0;
		int numLevels = getLevelCount();
		for ( int levelIndex = 0; levelIndex < numLevels; levelIndex++ )
			cardinality += ( ( VirtualLevel ) getLevel( levelIndex ) ).getCSCardinality();
		return cardinality;
	}

	public int getCSDeploymentType()
	{
		//VirtualCube 
		return 16;
	}

    public IServerDimension getCSDimension()
    {
        return (IServerDimension) getDimension();
    }

    public int getCSDimensionType()
    {
        return getCSDimension().getCSType();
    }

    public void setIsRagged(boolean re)
    {
        isRagged = re;
    }

    /**
     * Returns the secured answer: true only when getCSHierarchyType gives 2. A hierarchy that is
     * ragged but also unbalanced, or restricted for this user, reports type 4 and so is not ragged
     * here.
     */
    public boolean isRagged()
    {
    	
    	return isRagged(true);
    } 

    private boolean isRagged(boolean secured)
    {
    	if(secured == true)
    	{
			int hierarchyType = getCSHierarchyType();
			if (hierarchyType == 2)
			    return true;
			else
				return false;
    	}
    	else
    	{
        	return isRagged;
    	}
    }

    public void setIsUnbalanced(boolean re)
    {
        isUnbalanced = re;
    }

    /**
     * True only for type 4, which covers both an unbalanced source and a user with restrictions on
     * this hierarchy.
     */
    public boolean isUnbalanced()
    {
    	
    	return isUnbalanced(true);
    } 

    private boolean isUnbalanced(boolean secured)
    {
    	if(secured == true)
    	{
			int hierarchyType = getCSHierarchyType();
			if (hierarchyType == 4)
			    return true;
			else
				return false;
    	}
    	else
    	{
        	return isUnbalanced;
    	}
    }

    // 1 = balanced, 2 = ragged, 4 = unbalanced
    public int getCSHierarchyType()
    {
   		// Security is checked first: a user with restrictions and no all-allowed policy always
   		// sees type 4. The manager is cast to VirtualSecurityManager here. Otherwise the stored
   		// flags decide, with unbalanced winning over ragged. Example: flags ragged=true and
   		// unbalanced=true with no restricted user give 4.
   		int hierarchyType = 1;

		String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
		VirtualDimension dimension = ( VirtualDimension )getCSDimension();
		ICSCube cube = dimension.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());

		if ((userIdentifier != null) && (securityManager != null)) 
		{
			VirtualSecurityManager secManager = (VirtualSecurityManager)securityManager;
			
		  	if(secManager.hasRestrictions(this,userIdentifier) && !secManager.hasAllAllowedPolicy(this,userIdentifier))
			{
				hierarchyType = 4;
				return hierarchyType;
			}
		}
    	
    	if(isUnbalanced(false) == true)
    	{
    		hierarchyType = 4;
    		return hierarchyType;
    	}
    	else if(isRagged(false) == true)
    	{
    		hierarchyType = 2;
    		return hierarchyType;
    	}
    	else
    		return hierarchyType;
    }

    public IServerLevel getCSLevel(int levelNo)
    {
        return (IServerLevel) getLevel(levelNo);
    }

    /**
     * With no user or no security manager, all levels are returned unfiltered.
     */
    public IServerLevel[] getCSLevels()
    {
    	Level[] levels = getLevels().toArray(new Level[0]);
		String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
		VirtualDimension dimension = ( VirtualDimension )getCSDimension();
		ICSCube cube = dimension.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());

		if ((userIdentifier != null) && (securityManager != null)) 
		{		
		
			levels = securityManager.applySecurity(levels, userIdentifier);
			
		}
        IServerLevel[] result = new IServerLevel[levels.length];
        for ( int i = 0; i < levels.length; i++ )
            result[i] = (IServerLevel) levels[i];
        return result;
    }


    /**
     * Level 0 members are read with getMembers(true). Each filler or hidden member is replaced by
     * its nearest visible, non-filler descendants, and level 0's visible calculated members are
     * appended last.
     */
    public IServerMember[] getCSRootMembers(boolean onlyVisible) throws Exception
    {
		String userIdentifier = getCSDimension().getCSCube().getSessionUserName();
		IServerDimension dimension = getCSDimension();
		Cube cube = (Cube)dimension.getCSCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());

    	ILevel rootLevel = getLevel(0);
    	
        ArrayList runningList = new ArrayList();
		Iterator it;
 
		List rootLevelMembers = ((Level)rootLevel).getMembers(true);
        it = rootLevelMembers.iterator();

        while (it.hasNext())
        {
            IMemberCubics parent = (IMemberCubics)it.next();
            
            //Call getCSRootMembersRecursive if this member is a filler member
            //or restricted
            if(parent.isFillerMember() || isRestricted(parent, onlyVisible, userIdentifier, securityManager))
            {
                getCSRootMembersRecursive(parent, runningList, onlyVisible, userIdentifier, securityManager);
            }
            //otherwise add to list
            else
            {
                runningList.add(parent);
            }
        }
        
        //Add any calculated members at level '0', including session-scoped ones
		List roolLevelCalcMembers = ((IServerLevel)rootLevel).getCSCalculatedMembers(true); 
		Iterator calcIterator = roolLevelCalcMembers.iterator();
     
		while(calcIterator.hasNext())
		{
            IMemberCubics mem = (IMemberCubics)calcIterator.next();
			if(!isRestricted(mem, onlyVisible, userIdentifier, securityManager))
			{
                runningList.add(mem);
			}
		}        

        return (IServerMember[]) runningList.toArray(new IServerMember[runningList.size()]);
    }    

    private boolean isRestricted(IMemberCubics member, boolean onlyVisible, String userIdentifier, SecurityManagerInterface securityManager)
    {
        //if 'onlyVisible' is set to true and there is a user name as well as a security
    	//manager then apply security and return true if all members are hidden
    	
    	if(onlyVisible && (userIdentifier != null) && (securityManager != null))
    	{
	        // Security is applied to one member at a time by wrapping it in a one-element array.
	        IMember[] members = {member};
            members = securityManager.applySecurity(members, userIdentifier);
            return !(members.length > 0);
    	}
    	
        //otherwise the member is not restricted
        return false;
    }
    
    /**
     * Depth-first: a child's descendants are appended before its next sibling, and the parent's
     * calculated members come after all its regular children. Hidden calculated members are
     * dropped rather than descended into.
     */
    private void getCSRootMembersRecursive(IMemberCubics parent, List runningList, boolean onlyVisible, String userIdentifier, SecurityManagerInterface securityManager) throws Exception
    {
        List children = parent.getChildren(true);
        Iterator it = children.iterator();

        while (it.hasNext())
        {
            IMemberCubics child = (IMemberCubics)it.next();

        	//check if the member is a filler member
        	if(child.isFillerMember())
        	{
        		//call method recursively on the filler member
        		getCSRootMembersRecursive(child, runningList, onlyVisible, userIdentifier, securityManager);
        	}
            //check if the current member is restricted
            else if(isRestricted(child, onlyVisible, userIdentifier, securityManager))
        	{
        		//call method recursively on the restricted member
        		getCSRootMembersRecursive(child, runningList, onlyVisible, userIdentifier, securityManager);
        	}
        	//otherwise add to list
        	else
        	{
        	    runningList.add(child);
        	}
        }

    	//Add any calculated members of the parent, including session-scoped ones
		List calcChildren = ((IServerMember)parent).getCSCalculatedMembers(true); 
		Iterator calcIterator = calcChildren.iterator();
     
		while(calcIterator.hasNext())
		{
            IMemberCubics mem = (IMemberCubics)calcIterator.next();
			if(!isRestricted(mem, onlyVisible, userIdentifier, securityManager))
			{
			    runningList.add(mem);
			}
		}
    }

    public int getCSValueType()
    {
        return 0;
    }

	public ArrayList getCSCalculatedMembers(boolean onlySessionScoped) throws Exception
	{
        return CSMemberOperations.getCSCalculatedMembers(this, onlySessionScoped);
    }

    public IServerMember getDefaultCSMember() throws Exception
    {
    	return (IServerMember) this.getDefaultMember();
    }

	public int getDimNumber()
	{
		return this.getDimension().getIndex();
	}
    
	/**
	 * Recognises the measures hierarchy only by the exact dimension name "Measures".
	 */
	public boolean isMeasure()
	{
		return this.getDimension().getName().equals("Measures");
	}

	/**
	 * Returns the inherited array reference itself, so changes by a caller show in this hierarchy.
	 */
	public IMember[] getAllMembers() {
		return allMembers;
	}
  }
