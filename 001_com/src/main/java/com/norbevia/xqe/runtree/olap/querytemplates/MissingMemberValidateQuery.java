/*
 * Fills a Velocity context with the cube name, the unique name of the cube's measures hierarchy
 * and a member name for the validation template. The member name comes from setMemberName or from
 * the "targetName" attribute in capture. For the "PC" and "TM" data source types, names are
 * XML-escaped and their brackets are escaped part by part. Member-name escaping also depends on
 * the escape-parameters flag, which the constructor turns on.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

/**
 * MissingMemberValidateQuery
 * 
 *  This is the MissingMember validation query.
 */
public class MissingMemberValidateQuery extends CustomQuery
{
    private static final String CUBE_NAME = "CUBE_NAME";
    private static final String MEMBER_NAME = "MEMBER_NAME";
    private static final String MEASURE_HIERARCHY_NAME = "MEASURE_HIERARCHY_NAME";

    public static final String TYPE_NAME = "MissingMemberValidateQuery";

    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/MissingMemberValidateQuery";

    /** name of the member to be validated */
    private String memberName;

    /**
     * Default constructor
     * 
     * @param aCube Cube
     */
    protected MissingMemberValidateQuery(ICube aCube)
    {
        super(aCube);
        // Escaping is on by default, so the member name is escaped for PC and TM sources unless
        // the flag is cleared later.
        setEscapeParameters(true);
    }

    /**
     * Sets the member name.
     * 
     * @param aName String
     */
    public void setMemberName(String aName)
    {
        memberName = aName;
    }

    /**
     * Set the parameters of this XQETree
     * 
     * @param env
     * @param inputNode
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Replaces any value given to setMemberName; it is null if the attribute is absent.
        memberName = inputNode.attributeValue("targetName");

    }

    /**
     * Get Template name for query
     * 
     * @return String
     */
    protected String getTemplateName()
    {
        return TEMPLATE_PATH;
    }

    /*
     * Builds the velocity context, escaping names for PC and TM data sources.
     */
    protected VelocityContext constructContext()
    {
        // A new context is created instead of calling super.constructContext, so only the three
        // keys below are present.
        VelocityContext context = new VelocityContext();

        String measureHierName = getReferencedCube().getMeasuresHierarchy().getUniqueName();
        String cubeName = getReferencedCube().getName();
        
        // Any other data source type gets all three names unescaped.
        if( getDataSourceType().equals("PC")
                || getDataSourceType().equals("TM") )
        {
            measureHierName = XMLEscCharacter.escapeString(measureHierName);
            measureHierName = escapeSquareBrackets(measureHierName);

            // The cube name gets XML escaping only; bracket escaping is applied to the hierarchy
            // and member names.
            cubeName = XMLEscCharacter.escapeString(cubeName);
            
            if (isEscapeParameters() )
            {
                // The escaped value is written back to the field, so calling constructContext
                // again escapes the already escaped name.
                memberName = XMLEscCharacter.escapeString(memberName);
                memberName = escapeSquareBrackets(memberName);
            }
        }

        context.put(MEASURE_HIERARCHY_NAME, measureHierName);
        context.put(MEMBER_NAME, memberName);
        context.put(CUBE_NAME, cubeName);
        
        return context;
    }

    /**
     * Splits a bracketed multi-part name, escapes the square brackets in each part, then joins the
     * parts into a unique name again. A name that does not parse, or that has only one part, is
     * returned unchanged.
     */
    public static String escapeSquareBrackets(String multiPartName)
    {
        String[] parts = UniqueNameParser.parseNoThrow(multiPartName);
        if (parts != null && parts.length > 1) //it is a properly formed multipart name
        {
            String[] newParts = new String[parts.length];
            for (int i=0; i < parts.length; i++)
            {
                newParts[i] = UniqueNameParser.escapeSquareBrackets(parts[i]);
            }
            multiPartName = UniqueNameGenerator.createUniqueName(newParts);
        }
        return multiPartName;
    }

}
