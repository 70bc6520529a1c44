package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberName;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberPropertyDefinition;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxMemberPropertyDefinition;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * GenerateXMdxCalculatedMember will convert an ast node
 * into a XMdxCalculatedMember node.  This node is used to
 * execute calculated members.
 */

public class GenerateXMdxCalculatedMember extends Transformation
{
    private static final String PROPERTY_LITERAL = "literal";
    private static final String PROPERTY_NAME = "name";
    private static final String SOLVE_ORDER = "SOLVE_ORDER";

    /**
     * GenerateXMdxCalculatedMember constructor
     *
     */
    public GenerateXMdxCalculatedMember()
    {
        // Runs only in planning pass 1, alongside the other MDX runtree generators.
        mName = "Generate The XMdxCalculatedMember node, the runtree node that will perform calculated member execution.";
        mPassNumbers = new int[]{1};

        mTypes = new int[]{MDXNodeTypeEnum.MEMBERSPECIFICATION};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();

        // Create the xmdx calculated member node
        XMdxCalculatedMember xNode = (XMdxCalculatedMember)factory.createNode(XNodeTypeEnum.XMDXCALCULATEDMEMBER);

        // Set the original parser node in the new runtree node
        xNode.setParserNode( (MDXQueryNode) node );

        // initialize the values for the parts of calculated member ast so that we can add them to the node after we find them
        IXQEQueryNode calculationAST = null;
        // Holds upper-cased property names, so a property repeated in any letter case is rejected.
        HashSet<String> alreadySetProperties = new HashSet<String>();
        List<XMdxMemberPropertyDefinition> memPropertyNodes = new ArrayList<XMdxMemberPropertyDefinition>();

        // Get the parts of the ast
        ASTMemberSpecification memberSpec = (ASTMemberSpecification)node;
        for (IXQEQueryNode childNode : memberSpec.getChildren())
        {
            // Looks like a member name
            if (childNode instanceof ASTMemberName)
            {
                // initialize the identifier with how many parts we have
                ASTMemberName mnNode = (ASTMemberName)childNode;
                // The identifier array has one slot per name part; a part that is not an
                // ASTMDXNode leaves its slot null.
                IXQEQueryNode[] mnChildren = childNode.getChildren();
                String[] identifier = new String[mnChildren.length];

                // get the text of each identifier part
                for (int m = 0; m<mnChildren.length; m++)
                {
                    if (mnNode.getChild(m) instanceof ASTMDXNode)
                    {
                        identifier[m] = ((ASTMDXNode) mnNode.getChild(m)).getText();
                    }
                }
                xNode.setPropertyValue("identifier", identifier);
            }
              // looks like a literal
            else if (childNode instanceof ASTCharacterStringLiteral)
            {
                String literal = ((ASTCharacterStringLiteral) childNode).getParameter(PROPERTY_LITERAL);
                // An empty literal is not stored, so the missing-calculation check below treats it
                // as absent.
                if (literal != null && literal.length() > 0)
                    xNode.setPropertyValue(PROPERTY_LITERAL, literal);
            }

              // looks like a member property
            else if (childNode instanceof ASTMemberPropertyDefinition)
            {
                ASTMemberPropertyDefinition propertyNode = (ASTMemberPropertyDefinition)childNode;
                // A property definition without exactly two children (name and value) is skipped
                // silently.
                if (propertyNode.getNumberChildren()  == 2)
                {
                    String propName = null;
                    Object propValue = null;

                    // first child is the property name. add it to the runtree node
                    if (propertyNode.getChild(0) instanceof ASTMDXNode)
                    {
                        propName = ((ASTMDXNode) propertyNode.getChild(0)).getText();
                    }

                    // A first child that is not an ASTMDXNode leaves propName null, and this call
                    // then throws NullPointerException.
                    if (alreadySetProperties.contains(propName.toUpperCase()))
                    {
                        throw new MDXEngineException("X01492", new String[]{ propName });
                    }

                    // make sure this is a wellformed SOLVE_ORDER
                    if (propName.equalsIgnoreCase(SOLVE_ORDER) && !(propertyNode.getChild(1) instanceof ASTUnsignedNumericLiteral) &&
                        !(propertyNode.getChild(1) instanceof ASTFactor && propertyNode.getChild(1).getNumberChildren() == 1 && propertyNode.getChild(1).getChild(0) instanceof ASTUnsignedNumericLiteral))
                    {
                        throw new MDXEngineException("X01433", new String[]{ SOLVE_ORDER, "CMP_TYPENUMERIC" });
                    }

                    // The name is recorded only after validation, so a rejected SOLVE_ORDER never
                    // counts as already set.
                    alreadySetProperties.add(propName.toUpperCase());

                    // second child is the property's value. add it to the runtree node
                    IXQEQueryNode valueNode = propertyNode.getChild(1);
                    String sign = "";
                    if (propName.equalsIgnoreCase(SOLVE_ORDER) && valueNode instanceof ASTFactor)
                    {
                        if ("-".equals(((ASTFactor)valueNode).getParameter("sign")))
                            sign = "-";
                        valueNode = valueNode.getChild(0);
                    }
                    if (valueNode instanceof ASTUnsignedNumericLiteral)
                    {
                        // The bound is checked through double, so a value like "3000000000" is
                        // caught instead of overflowing an int parse.
                        propValue = sign + ((ASTUnsignedNumericLiteral)valueNode).getParameter(PROPERTY_LITERAL);
                        if (propName.equalsIgnoreCase(SOLVE_ORDER) && Double.valueOf((String)propValue).doubleValue() > Integer.MAX_VALUE)
                        {
                            throw new MDXEngineException("X01491");
                        }
                    }
                    else if (propertyNode.getChild(1) instanceof ASTStringValueExpression)
                    {

                        // Assumes the string value expression nests its literal or name two levels
                        // down; a shallower tree throws here.
                        IXQEQueryNode strNode = propertyNode.getChild(1).getChild(0).getChild(0);
                        if(strNode instanceof ASTCharacterStringLiteral)
                        {
                            propValue = ((ASTCharacterStringLiteral)strNode).getParameter(PROPERTY_LITERAL);
                        }
                        else if(strNode instanceof ASTMDXNode)
                        {
                            propValue = ((ASTMDXNode)strNode).getText();
                        }
                        String propString = (String)propValue;
                        // The value is unescaped before storage, the same treatment a literal
                        // calculation gets below.
                        propValue = CalculatedMember.unescapeCalculationString(propString);
                    }
                    else if (propertyNode.getChild(1) instanceof ASTValueExpressionPrimary)
                    {
                        // Value expressions are not stored as properties; they become child
                        // property-definition nodes and propValue stays null.
                        IXQEQueryNode valueExpression = propertyNode.getChild(1);
                        // Storing the value expression in the XMDXMemberPropertyDefinition node
                        // require detaching from parser
                        valueExpression.detach();

                        // create runtree member property node
                        XMdxMemberPropertyDefinition mpNode = (XMdxMemberPropertyDefinition)factory.createNode(XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION);

                        // set name property
                        mpNode.setPropertyValue(PROPERTY_NAME, propName);

                        // add the value expression ast node
                        mpNode.addChild(valueExpression);
                        memPropertyNodes.add(mpNode);

                    }
                    // A factor-wrapped SOLVE_ORDER is unwrapped above, so its literal is
                    // stored like a plain one, with a minus sign kept.
                    if(propName != null && propValue != null)
                        xNode.setPropertyValue(propName, propValue);
                }

            }
            else // anything else is the calculation expression
            {
                // If several children fall through to here, only the last one is kept.
                calculationAST = childNode;
            }
        }

        // we have the calculation expression. Add it to the runtree's child
        if (calculationAST != null)
        {
            // Storing the calculation expression in the XMdxCalculatedMember node
            // require detaching from parser
            calculationAST.detach();
            // Adding it here makes the calculation the first child, ahead of any
            // property-definition children.
            xNode.addChild(calculationAST);
        }
          // we don't have the calculation expression. is the literal set?
        else
        {
            // if there is no calculation expression and no literal property throw an exception
            if (xNode.getPropertyValue(PROPERTY_LITERAL) == null)
                throw new MDXEngineException(XQEMessageKeys.MDX_RuntreeGenerationFailed);

            // convert the literal to a calculation expression
            String calculationString = CalculatedMember.unescapeCalculationString((String) xNode.getPropertyValue(PROPERTY_LITERAL));
            // With no parsed expression the literal text is parsed as a value expression and
            // becomes the calculation child.
            MDXQueryNode mdxNode = MDXParserUtility.parseMDX(calculationString, environment, MDXParserUtility.ParseType.VALUE_EXPRESSION);
            xNode.addChild(mdxNode);
        }

        // add any properties to the calculated member
        if (memPropertyNodes.size() > 0)
        {
            for (int i = 0; i < memPropertyNodes.size(); i++)
            {
                // Property-definition children always follow the calculation child.
                xNode.addChild(memPropertyNodes.get(i));
            }
        }


        // Exchange the calculated member node.
        node.getParent().exchangeChildNode(node, xNode);

        // Initialize the mdx query property
        // Initialize the FORMAT_STRING property
        XMdxLocal xmdxLocal = null;
        MDXQuery mdxQuery = null;
        // Searched from the new node, so this must run after the exchange that puts xNode into the
        // tree.
        IXQEQueryNode parentNode = xNode.getParent();
        // Get the xmdxLocal parent node.
        while ((parentNode != null) && !(parentNode instanceof XMdxLocal))
        {
            parentNode = parentNode.getParent();
        }
        if (parentNode != null && parentNode instanceof XMdxLocal)
        {
            xmdxLocal = ((XMdxLocal)parentNode);
            mdxQuery = xmdxLocal.getMDXQuery();
        }

        if (mdxQuery != null)
        {
            // find the calculated member definition associated with this member
            MDXCalculatedMemberDefinition[] calculatedMembers = mdxQuery.getCalcMemberDefinitions();
            // Rebuilds the unique name from the identifier parts so it can be compared with the
            // query's calculated member definitions.
            String[] identifiers = (String[])xNode.getPropertyValue("identifier");
            String cmUniqueName = UniqueNameGenerator.createUniqueName(identifiers);
            boolean isTagTupleCalc = false;
            for (int i = 0; i < calculatedMembers.length; i++)
            {
                String cmName = calculatedMembers[i].getUniqueName();
                if (cmName.equals(cmUniqueName))
                {
                    // A tuple may contain calculated member references to tag, filler or "more" members.
                    // If we find one then we need to instruct the outer mdx select to issue a null tag.

                    // if this calc mem is a tag, filler or ansmore supress the nulls for label building
                    isTagTupleCalc = calculatedMembers[i].isTag() || calculatedMembers[i].isFillerTag() || calculatedMembers[i].isANSMore();
                    // else check if we are inside a tuple which itself contains an tag, filler or ansmore we need to supress the nulls
                    if (!isTagTupleCalc && calculatedMembers[i].getCalcMemberRefs() != null && !calculatedMembers[i].getCalcMemberRefs().isEmpty())
                    {
                        // Only the first reference to this member is checked for tag, filler or
                        // "more" siblings in its tuple.
                        MDXCalculatedMemberReference cmRef = calculatedMembers[i].getCalcMemberRefs().get(0);
                        // Category 1069 is required before the parent's children are scanned as
                        // sibling references.
                        if (cmRef.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
                        {
                            IXQEQueryNode[] siblingCalcRefs = cmRef.getParent().getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);

                            //iterate over them to find a tag, filler or ansmore
                            for (IXQEQueryNode siblingCalcRef : siblingCalcRefs)
                            {
                                // Compared by identity so the reference being examined is not
                                // counted as its own sibling.
                                if (siblingCalcRef != cmRef)
                                {
                                    if (((MDXCalculatedMemberReference)siblingCalcRef).isTag() ||
                                         ((MDXCalculatedMemberReference)siblingCalcRef).isFillerTag() ||
                                         ((MDXCalculatedMemberReference)siblingCalcRef).getDefinition().isANSMore())
                                    {
                                        isTagTupleCalc = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Once a match needs a null tag, the loop stops; the flag goes on both this
                    // node and the nearest enclosing select.
                    if (isTagTupleCalc)
                    {
                        xNode.setPropertyValue("nullTag", Boolean.valueOf(true));
                        parentNode = xNode.getParent();
                        while ((parentNode != null) && !(parentNode instanceof XMdxSelect))
                        {
                            parentNode = parentNode.getParent();
                        }
                        // Assumes an XMdxSelect ancestor always exists; if none does, this throws
                        // NullPointerException.
                        parentNode.setPropertyValue("nullTag", Boolean.valueOf(true));
                        break;
                    }
                }
            }
        }

        // Attach the format string, if set, to the calculated member node.
        if (xmdxLocal != null)
        {
            // The format string is looked up by the same unique name built from the identifier
            // parts.
            String[] identifiers = (String[])xNode.getPropertyValue("identifier");
            String cmUniqueName = UniqueNameGenerator.createUniqueName(identifiers);
            String formatId = xmdxLocal.getCalculatedMemberFormatId(cmUniqueName);
            if (formatId != null)
            {
                xNode.setPropertyValue("FORMAT_STRING", formatId);
            }
        }

    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        traceQueryCondition(true, "GenerateXMdxCalculatedMember applied.", environment.getTrace());
        return true;
    }

}
