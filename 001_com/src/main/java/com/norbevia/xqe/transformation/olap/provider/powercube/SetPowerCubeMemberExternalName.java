package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqebifw.adminconsole.qsat.server.OptionsXMLProcessor;

/**
 * This class translates the external member name of powerCube.
 *
 */
public class SetPowerCubeMemberExternalName extends PowerCubeTransformation
{
    /**
     * This constant string stores square brackets for default hierarchy name,
     * e.g '[Employees].[]', '[Go Channel].[]'.
     */
    private static final String DEFAULT_HIERARCHY_BRACKETS = "[]";

    /**
     * The constant string stores a key word 'MEMBER'.
     */
    private static final String AT_MEMBER = "[@MEMBER].";
    
    /**
     * The constant string stores a key word 'FILLER_MEMBER'.
     */
    private static final String AT_FILLER_MEMBER = "[@FILLER_MEMBER].";

    /**
     * The constant string stores a key word '@MEMBER' without brackets.
     */
    private static final String AT_MEMBER_NO_BRACKETS = "@MEMBER";

    /**
     * The constructor of SetPowerCubeMemberExternalName class.
     */
    public SetPowerCubeMemberExternalName()
    {
        mName = "Set PowerCube calculated measure name " +
                "which should be [<MeasureDimExternalName>].[].[<CalcName>]";
        mPassNumbers = new int[] {2, 46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_BASE_MEMBER};
    }
    
    /**
     * Checks whether the external member name should be translated.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }
        
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getUseLocalQueryProcessing())
        {
            traceNodeCondition(false, "Using LOLAP to process this query.", trace);
            return false;
        }
        
        BaseMember bm = (BaseMember) node;
        ILevel level = bm.getLevel();
        if (level == null)
        {
            traceNodeCondition(false, "PowerCube member does not have a level", trace);
            return false;
        }
        
        // The code expects a non-null external name here; passesMunPrefixCondition calls methods
        // on it straight away.
        String externalName = bm.getExternalName();
        
        // A name that starts with one of these prefixes, or does not contain it at all, passes; a
        // prefix found further inside the name is rejected.
        if (!passesMunPrefixCondition(externalName, AT_MEMBER, trace))
        {
            return false;
        }
        
        if (!passesMunPrefixCondition(externalName, AT_FILLER_MEMBER, trace))
        {
            return false;
        }
        
        // Members of the measures dimension are excluded here; their names are set by the
        // calculated-member transformations.
        if (level.getHierarchy().getDimension().isMeasuresDimension())
        {
            traceNodeCondition(false, 
                    "PowerCube external member translation is not applied to measure dimension",
                    trace);
            
            return false;
        }
        
        traceNodeCondition(true, 
                "PowerCube external member name will be translated.", trace);
        return true;
    }

    /**
     * Check the external name of a member.
     * 
     * @param name The external name to be check.
     * @param prefix The prefix of the external name of a member.
     * @param trace Represent trace information.
     * @return false if the name contains the prefix somewhere other than at its start.
     */
    private boolean passesMunPrefixCondition(String name, String prefix, XQETrace trace)
    {
        // A name with no prefix passes, because it will be rewritten into the prefixed form by
        // apply.
        if (!name.startsWith(prefix))
        {
            if (name.contains(prefix))
            {
                traceNodeCondition(false, "PowerCube external member name " +
                                "contains " + prefix + ", but it does not start with " + prefix, 
                        trace);
                return false;
            }
        }
        return true;
    }

    /** The method translates the external member name into the PowerCube form
     *  based on the unique name of the member's hierarchy.
     * 
     * @param node the node which this transformation will be applied on.
     * 
     * @param env the current planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        BaseMember bm = (BaseMember) node;
        String originalName = bm.getExternalName();
        String externalName = buildPowerCubeMemberExternalName(originalName,
                bm.getLevel().getHierarchy(), false);
        bm.bindExternalName(externalName);
    }

    /**
     * Generates the external name of a member for  power cube.
     * 
     * @param originalName The original external name of a member.
     * @param hier The hierarchy that belongs to the member.
     * @param xmlEncode Whether to XML-encode the hierarchy unique name.
     * 
     * @return external name
     */
    public static String buildPowerCubeMemberExternalName(String originalName,
                IHierarchy hier, boolean xmlEncode)
    {
        String externalName = originalName;
        // A name that already holds a marker is kept as it is and only gets the hierarchy prefix
        // added.
        if (!externalName.contains(AT_MEMBER) && !externalName.contains(AT_FILLER_MEMBER))
        {
            String[] parts = null;
            try
            {
                parts = UniqueNameParser.parse(externalName);
            }
            catch (UniqueNameParserException e)
            {
                // A name that cannot be parsed fails the whole planning step rather than passing
                // through unchanged.
                throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, 
                    externalName);
            }
            // A single-part name is kept unchanged; otherwise only the last part is kept under
            // @MEMBER, with its brackets escaped.
            if (parts.length > 1)
            {
                externalName = UniqueNameGenerator.createUniqueName
                (
                    AT_MEMBER_NO_BRACKETS, 
                    UniqueNameParser.escapeSquareBrackets(parts[parts.length - 1])
                );
            }
        }

        StringBuilder buffer = new StringBuilder();
        String hun = hier.getUniqueName();
        String sMassagedHUN = hun;
        // Encoding comes before the bracket check, so the suffix test is done on the encoded text.
        if (xmlEncode)
        {
            sMassagedHUN = OptionsXMLProcessor.xmlEncode(hun);
        }
        // Drop the default hierarchy brackets, keeping the trailing separator
        int bracketPos = sMassagedHUN.length() - DEFAULT_HIERARCHY_BRACKETS.length();
        // The substring assumes the name is at least two characters long, since a shorter one
        // gives a negative index; for example, "[Employees].[]" gives "[Employees]." here.
        if (sMassagedHUN.substring(bracketPos).equals(DEFAULT_HIERARCHY_BRACKETS))
        {
            buffer.append(sMassagedHUN.substring(0, bracketPos));
        }
        else
        {
            buffer.append(sMassagedHUN);
        }
        // Example: hierarchy "[Employees].[]" with member "[Employees].[X]" gives
        // "[Employees]..[@MEMBER].[X]"; the dot kept from stripping plus this dot leave an empty
        // hierarchy part.
        buffer.append(".");
        buffer.append(externalName);
        return buffer.toString();
    }
}
