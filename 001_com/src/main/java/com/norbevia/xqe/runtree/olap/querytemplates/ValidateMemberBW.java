package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;

import org.apache.velocity.VelocityContext;

/**
 * ValidateMemberBW
 * 
 * Target query to validate a member.
 */
public class ValidateMemberBW extends MemberQuery
{
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/ValidateMember";

    private String levelName;
    private String memberName;
    
    public static final String TYPE_NAME = "ValidateMemberBW";

    /**
     * Default constructer
     * 
     * @param aCube
     *            Cube
     */
    protected ValidateMemberBW(ICube aCube)
    {
        super(aCube);
    }

    /**
     * @return VelocityContext
     * 
     * This function will be responsible for constructing velocity context, which 
     * will be used to construct runtime query.
     */
    protected VelocityContext constructContext()
    {
        // Adds the level and member names on top of the parent context. Either value can be null
        // if its setter was never called.
        VelocityContext velocityContext = super.constructContext();
        
        velocityContext.put("LEVEL_NAME", levelName);
        velocityContext.put("MEMBER_NAME", memberName);
        
        return velocityContext;
    }

    /**
     * Stores the level name as given, with no escaping.
     */
    public void setLevel(String level)
    {
        levelName = level;
    }
    
    /**
     * Stores the member name as given, with no escaping.
     */
    public void setMember(String member)
    {
        memberName = member;
    }

    /**
     * This function will be used to retrieve the velocity template path to be 
     * used to construct runtime query.
     */
    protected String getTemplateName()
    {
        return TEMPLATE_PATH;
    }
}
