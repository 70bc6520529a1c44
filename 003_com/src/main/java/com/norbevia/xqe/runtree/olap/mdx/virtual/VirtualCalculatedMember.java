/*
 * Represents a calculated member defined for a session and presents it through the server
 * calculated-member interface. Structural queries for dimension, hierarchy, level and ordinal
 * reuse the inherited member data and cast it to the server types. Parent lookup, relations and
 * specific properties are delegated to CSMemberOperations. The member reports no children, no
 * properties of its own and no business key, and it names itself as its only source member.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;

/**
 * runtime representation of a session scope definition of calculated measures or members
 */
public class VirtualCalculatedMember extends CalculatedMember implements IServerCalcMember
{
    public int getCSChildrenCount(){return 0;}
    public int getCSAggrType(){return -1;}
    
    public VirtualCalculatedMember(String memberName,
                                   ILevel parentLevel,
                                   Object calcExpr) throws MetadataException 
    {
        super(memberName, parentLevel, calcExpr);
          
        // Takes its id from the owning dimension's max member id; the cast requires the dimension
        // to be this package's metadata Dimension, or construction fails with a
        // ClassCastException.
        setMemberId(((Dimension)getDimension()).getmaxMemberId());
    }

    public String getCSExpression()
    {
        return getCalculationString();
    }

    public String getCSMemberExpression()
    {
        return getUniqueName();
    }

    /**
     * For example, a member named [Measures].[Margin] with calculation [Sales]-[Cost] yields: with
     * member [Measures].[Margin] as '[Sales]-[Cost]'.
     */
    public String getCSWithSpec()
    {
        return "with member " + getUniqueName() + " as '" + getCSExpression() + "'";
    }

    public boolean hasCSTupleValueExpression()
    {
        return false;
    }
    
    public ICSCube getCSCube() throws Exception { return (ICSCube)getDimension().getCube();}
    public IServerDimension getCSDimension() { return (IServerDimension)getDimension();}
    public IServerHierarchy getCSHierarchy(){ return (IServerHierarchy)getHierarchy();}
    public IServerLevel getCSLevel() { return (IServerLevel)getLevel();}
    public int getCSOrdinal(){ return getIndex();}
    public IServerMember getCSParent() { return CSMemberOperations.getCSParent(this);}
    /**
     * Calls getCSParent again, so the parent lookup runs once more here; a member without a parent
     * counts 0, otherwise 1.
     */
    public int getCSParentCount() {return (getCSParent() != null) ? 1 : 0; }
    public int getCSType() { return 4;}
    /**
     * Names that CSMemberOperations recognises as specific are answered there; every other name
     * falls back to the inherited property lookup.
     */
    public Object getProperty(String propertyName)
    {
        return CSMemberOperations.isCSSpecificProperty(propertyName) ? 
               CSMemberOperations.getCSSpecificProperty(this, propertyName) :
               super.getProperty(propertyName) ;
    }
    public Object[] getProperties()
    {
        Object[] props = new Object[0];
        return props;
    }
    public Object getBusinessKey(){ return null;}
    public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList) throws Exception
    {
        CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }
    public boolean isNonNullLeaf() throws Exception{ return true; }
    public ArrayList getCSCalculatedMembers(boolean includeSessionScoped) { return new ArrayList();}

 
    // this member is its own only source member
    public IMember[] getSourceMembers()
    {
        IMember[] result = new IMember[1];
        result[0] = (IMember)this;
        return result;
    }
}
