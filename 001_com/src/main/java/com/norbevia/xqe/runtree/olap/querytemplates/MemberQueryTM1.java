package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.io.StringWriter;
import java.util.EnumSet;

import org.apache.velocity.VelocityContext;

/**
 * MemberQueryTM1 : This will construct the query specification for member querying
 * on TM1 dimensional data source
 * 
 */
public class MemberQueryTM1 extends MemberQuery
{
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/MemberQuery_TM";

    public static final String TYPE_NAME = "MemberQueryTM1";

    public static final String MDX = "MDX";

    protected String levelUName;
    
    protected String levelNum;

    private String hierUName;

    protected String memberUName;

    protected EnumSet<TreeOperatorEnum> treeOpSet;
    
    protected boolean rootMemberQuery = false;

    /**
     * Default Constructor.
     * 
     * @param aCube cube
     */
    protected MemberQueryTM1(ICube aCube)
    {
        super(aCube);
    }

    /**
     * @return VelocityContext
     * 
     * Builds velocity context to generate query specification of a 
     * TM1 dimensional cube member query. 
     */
    protected VelocityContext constructContext()
    {
        // Branch priority is root members first, then tree operations when a member name is set,
        // and otherwise a level or hierarchy member set. A root query ignores any member or level
        // that was also set.
        if( rootMemberQuery )
        {
            return generateRootMemberQuerySpec();
        }
        else
        if( memberUName != null )
        {
            return generateTreeOpQuerySpec();
        }

        return generateLevelQuerySpec();
    }
    
    /**
     * @return VelocityContext
     * 
     * Generate query specification for root member querys.
     */
    private VelocityContext generateRootMemberQuerySpec()
    {
        VelocityContext context = super.constructContext();
        
        // The query specification is written as XML through a trace writer into a string buffer.
        // Every begin needs a matching end, or the nesting of the output shifts.
        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();
        StringWriter sWriter = new StringWriter();
        trace.addStream(sWriter);
        
        // An empty set element opens each specification, and the actual expression follows it as a
        // sibling.
        trace.beginElement("set", -1);
        trace.endElement();
        
        trace.beginElement("apply", -1);
        trace.beginElement("rootMembers", -1);
        trace.endElement();
        
        trace.beginElement("ci", -1);
        trace.attribute("type", "qs:hierarchy");
        trace.data(hierUName);
        trace.endElement();
        trace.endElement();

        context.put(MDX, sWriter.toString());
        return (context);
    }

    /**
     * @return VelocityContext
     * 
     * Generates query specification for query operating on level of the hierarchy.
     * 
     */
    private VelocityContext generateLevelQuerySpec()
    {
        VelocityContext context = super.constructContext();
        
        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();
        StringWriter sWriter = new StringWriter();
        trace.addStream(sWriter);
        
        trace.beginElement("set", -1);
        trace.endElement();
        
        // Choice of member set: a level unique name wins. With no level number, all members of the
        // hierarchy are used. Otherwise the level is picked by number within the hierarchy.
        if( levelUName != null )
        {        
            trace.beginElement("apply", -1);
            trace.beginElement("memberSet", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:level");
            trace.data(levelUName);
            trace.endElement();
            trace.endElement();
        }
        else
        if( levelNum == null )
        {    
            trace.beginElement("apply", -1);
            trace.beginElement("memberSet", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:hierarchy");
            trace.data(hierUName);
            trace.endElement();
            trace.endElement();
        }
        else
        {    
            trace.beginElement("apply", -1);
            trace.beginElement("memberSet", -1);
            trace.endElement();

            trace.beginElement("apply", -1);
            trace.beginElement("levels", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:hierarchy");
            trace.data(hierUName);
            trace.endElement();

            trace.beginElement("cn", -1);
            trace.attribute("type", "xsd:integer");
            trace.data(levelNum);
            trace.endElement();
            
            // The first end closes the levels apply and the second closes the memberSet apply.
            trace.endElement();
            trace.endElement();
        }

        context.put(MDX, sWriter.toString());
        return (context);
    }
    
    /**
     * @return VelocityContext
     * 
     * Generates Velocity context to generate query specification for TM1 data source.
     */
    private VelocityContext generateTreeOpQuerySpec()
    {
        // Tree operations are written in the same fixed order as the MDX builder, removing each
        // one from the caller's set as it is written. The shared set is empty afterwards.
        VelocityContext context = super.constructContext();

        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();
        StringWriter sWriter = new StringWriter();
        trace.addStream(sWriter);
        
        trace.beginElement("set", -1);
        trace.endElement();

        if( treeOpSet.contains(TreeOperatorEnum.ANCESTORS) )
        {
            trace.beginElement("apply", -1);
            trace.beginElement("ascendantSet", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();
            trace.endElement();

            treeOpSet.remove(TreeOperatorEnum.ANCESTORS);
            // The ascendant set already contains the parent, so PARENT is not emitted a second
            // time.
            treeOpSet.remove(TreeOperatorEnum.PARENT);
        }
        
        if( treeOpSet.contains(TreeOperatorEnum.SIBLINGS) )
        {
            trace.beginElement("apply", -1);
            trace.beginElement("siblingSet", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();
            trace.endElement();

            treeOpSet.remove(TreeOperatorEnum.SIBLINGS);
            // The sibling set already includes the member, so SELF is dropped.
            treeOpSet.remove(TreeOperatorEnum.SELF);
        }

        if( treeOpSet.contains(TreeOperatorEnum.PARENT) )
        {
            trace.beginElement("apply", -1);
            trace.beginElement("parent", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();
            trace.endElement();
            
            treeOpSet.remove(TreeOperatorEnum.PARENT);
        }

        if( treeOpSet.contains(TreeOperatorEnum.DESCENDANTS) )
        {
            trace.beginElement("apply", -1);
            trace.beginElement("descendantSet", -1);
            trace.endElement();

            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();
            
            // Descendants are always requested with distance 0 and the flag "after". There are no
            // caller-set range options here, unlike the MUN builder.
            trace.beginElement("cn", -1);
            trace.attribute("type", "xsd:integer");
            trace.data("0");
            trace.endElement();
            
            trace.beginElement("cn", -1);
            trace.attribute("type", "xsd:string");
            trace.data("after");
            trace.endElement();
            
            trace.endElement();
            
            treeOpSet.remove(TreeOperatorEnum.DESCENDANTS);
        }

        // SELF is written as a bare member reference with no wrapping apply element.
        if( treeOpSet.contains(TreeOperatorEnum.SELF) )
        {
            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();

            treeOpSet.remove(TreeOperatorEnum.SELF);
        }

        if (treeOpSet.contains(TreeOperatorEnum.CHILDREN))
        {
            trace.beginElement("apply", -1);
            trace.beginElement("childrenSet", -1);
            trace.endElement();
            
            trace.beginElement("ci", -1);
            trace.attribute("type", "qs:member");
            trace.data(memberUName);
            trace.endElement();
            trace.endElement();
            
            treeOpSet.remove(TreeOperatorEnum.CHILDREN);
        }

        // Leftover operators mean an unsupported combination, which is reported as an internal
        // error.
        if( !treeOpSet.isEmpty() )
        {
            throwInternalError("Unknown tree operations: " + treeOpSet);
        }
        
        context.put(MDX, sWriter.toString());
        return (context);
    }


    /**
     * @param levelUniqueName unique name of a level
     * 
     * Sets unique name of the level for member querying.
     */
    public void setLevelName(String levelUniqueName)
    {
        levelUName = levelUniqueName;
    }
    
    /**
     * @param hierUniqueName unique name of the hierarchy.
     * 
     * Sets unique name of the hierarchy for member querying
     */
    public void setHierarchyName(String hierUniqueName)
    {
        hierUName = hierUniqueName;
    }

    /**
     * @return path of the velocity template file.
     * 
     *  Returns the path of the default Velocity template.
     */
    protected String getTemplateName()
    {
        return (TEMPLATE_PATH);
    }
    
    /**
     * @param levelNumber level number of the level
     *
     * sets the level number of the level used in member query.
     */
    public void setLevelNumber(String levelNumber)
    {
        levelNum = levelNumber;
    }

    /**
     * @param memberUniqueName unique name of the member.
     * 
     * Sets unique name of the member used in the member query
     */
    public void setMemberUName(String memberUniqueName)
    {
        memberUName = memberUniqueName;
    }

    /**
     * @param treeOpSetIn operation applied to the member set
     * 
     * Sets values of the operation applied to the member set.
     */
    public void setOperations(EnumSet<TreeOperatorEnum> treeOpSetIn)
    {
        treeOpSet = treeOpSetIn;
    }
    
    /**
     *  Set member query as querying for the root members
     */
    public void setIsRootMemberQuery()
    {
        rootMemberQuery = true;
    }

}
