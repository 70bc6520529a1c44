package com.norbevia.xqe.transformation.v5.valueuniquename;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundValueUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberWithRelationalLiteral;
import com.norbevia.xqe.util.Governors;

/**
 * Convert a V5BoundValueUniqueName to a V5LiteralValue, or to a null literal when it has no logical value.
 * <p>
 * The passes in which this transformation applies are supplied to the constructor.
 */
public class ConvertVUNToLiteral
    extends Transformation
{

    /**
     * Construct this transformation.
     */
    public ConvertVUNToLiteral(
        int[] passNumbers)

    {
        mName = "Convert V5BoundValueUniqueName to a V5Literal node."; //$NON-NLS-1$
        mPassNumbers = passNumbers;
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME};
    }

    /**
     * Apply transformation to given node.
     */
    @Override
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode parent = node.getParent();

        //
        // convert every value unique name under the parent, not only this node
        //

        IXQEQueryNode[] children = parent.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME);

        if (children.length != 0)
        {
            for (IXQEQueryNode vunRef : children)
            {
                // a value unique name without a logical value becomes a null literal
                if (((V5BoundValueUniqueName)vunRef).getLogical() == null)
                {
                    IXQEQueryNode theNull = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);

                    // exchange puts the new node in the place of the old one, which keeps the
                    // order of the parent's children.
                    vunRef.exchange(theNull);
                }
                else
                {

                    String literalString = ((V5BoundValueUniqueName)vunRef).getLogicalPart();

                    IDataType dataType = ((V5BoundValueUniqueName)vunRef).getMetadata().getDataType();

                    //
                    //  Create a V5LiteralValue holding the logical part with the metadata's data type.
                    //
                    V5LiteralValue literalValue = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    literalValue.setNativeName(literalString);
                    literalValue.setDataType(dataType);
                    literalValue.setValue(literalString);
                    vunRef.exchange(literalValue);

                    //
                    // if the value unique name contains an empty string, fix up the literal
                    //
                    if (literalString.isEmpty())
                    {
                        Governors governors = null;
                        Governors.DMREmptyMUNTreatment emptyMUNTreatment = Governors.DMREmptyMUNTreatment.ASNULL;
                        V5Query v5Query = (V5Query)parent.getAncestorOfType(V5NodeTypeEnum.QUERY);

                        if (v5Query != null)
                        {
                            governors = v5Query.getGovernors();
                            emptyMUNTreatment = governors.getTreatEmptyDMRMUN();
                        }
                        //
                        // create a V5LiteralValue containing the empty or null string
                        //
                        if (emptyMUNTreatment == Governors.DMREmptyMUNTreatment.ASNULL)
                        {
                            ReplaceDMRMemberWithRelationalLiteral.treatEmptyAsNull(nodeFactory, literalValue);
                        }
                        else if (emptyMUNTreatment == Governors.DMREmptyMUNTreatment.EMPTY_OR_NULL)
                        {
                            ReplaceDMRMemberWithRelationalLiteral.treatEmptyAsEmptyOrNull(nodeFactory, literalValue);
                        }
                    }
                }
            }
        }

        // A parent in category 201122 is extracted after conversion, which leaves the new literals
        // in its place.
        if (parent.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
        {
            parent.extract();

        }

    }

    /**
     * Returns true if this node is a VUN.
     */

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)

    {
        // This always returns true, so every value unique name visited in the configured passes is
        // converted.
        traceNodeCondition(true, "The V5BoundValueUniqueName will be converted to a V5Literal node.", environment.getTrace());

        return true;

    }
}
