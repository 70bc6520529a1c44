/*
 * Models a V5 aggregate over values, such as average, count or a regression statistic, with the
 * kind chosen by its subtype. capture builds the node from a dom4j element: it reads the distinct
 * flag and the numeric subtype from attributes, then creates, attaches and captures each allowed
 * child element. getDataType maps the subtype onto the output-type rule of the matching set
 * function, given the children's data types. writeFormattedText renders the node back as text.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.set.Avg;
import com.norbevia.xqe.function.set.CountStar;
import com.norbevia.xqe.function.set.Max;
import com.norbevia.xqe.function.set.StdDevPop;
import com.norbevia.xqe.function.set.StdDevSamp;
import com.norbevia.xqe.function.set.Sum;
import com.norbevia.xqe.function.set.VarPop;
import com.norbevia.xqe.function.set.VarSamp;
import com.norbevia.xqe.function.set.regression.Corr;
import com.norbevia.xqe.function.set.regression.CovarPop;
import com.norbevia.xqe.function.set.regression.CovarSamp;
import com.norbevia.xqe.function.set.regression.RegrAvgX;
import com.norbevia.xqe.function.set.regression.RegrAvgY;
import com.norbevia.xqe.function.set.regression.RegrCount;
import com.norbevia.xqe.function.set.regression.RegrIntercept;
import com.norbevia.xqe.function.set.regression.RegrR2;
import com.norbevia.xqe.function.set.regression.RegrSXX;
import com.norbevia.xqe.function.set.regression.RegrSXY;
import com.norbevia.xqe.function.set.regression.RegrSYY;
import com.norbevia.xqe.function.set.regression.RegrSlope;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5 Value Aggregate Function.
 * 
 */
public class V5ValueSummaryFunction extends V5AggregateFunction {

    /** Node type name. */
    public static final String NODE_TYPE_NAME = "V5ValueSummaryFunction";

    /**
     * V5 Calculated Attribute Name.
     */
    public static final String CALCULATED = "calculated";

    /**
     * Claims the value-summary category itself and otherwise defers to the superclass categories.
     */
    @Override
    public boolean isOfCategory(int category) {
        if (category == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN;
    }


    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType() {
        // Child data types are gathered once and passed to whichever set function's output-type
        // rule the subtype selects.
        IDataType[]  oDataTypes = getChildDataTypes();

        // output type by aggregate subtype
        switch (mSubtype) {
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
                return Avg.getOutputType(oDataTypes);
            // Count and count-all share the count-star rule, so both get the same output type for
            // the same arguments.
            case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            case V5AggregateFunctionSubtype.SUBTYPE_COUNTALL:
                return CountStar.getOutputType(oDataTypes);
            // Minimum and maximum share one rule, so Max.getOutputType decides the type for both.
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
                return Max.getOutputType(oDataTypes);
            // The plain standard deviation and variance subtypes use the sample forms, so
            // SUBTYPE_VARIANCE and SUBTYPE_VARIANCESAMP both resolve through VarSamp.
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
                return StdDevSamp.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
                return StdDevPop.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
                return Sum.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
                return VarSamp.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
                return VarPop.getOutputType(oDataTypes);
            // The correlation, covariance and regression subtypes each pass the same child type
            // array to their own output-type rule.
            case V5AggregateFunctionSubtype.SUBTYPE_CORR:
                return Corr.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_POP:
                return CovarPop.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_SAMP:
                return CovarSamp.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGX:
                return RegrAvgX.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGY:
                return RegrAvgY.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_COUNT:
                return RegrCount.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_INTERCEPT:
                return RegrIntercept.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_R2:
                return RegrR2.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SLOPE:
                return RegrSlope.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXX:
                return RegrSXX.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXY:
                return RegrSXY.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SYY:
                return RegrSYY.getOutputType(oDataTypes);
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCESAMP:
                return VarSamp.getOutputType(oDataTypes);
            // Any subtype value not listed here is typed as double.
            default:
                return DoubleType.DOUBLETYPE;
        }
        
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {
        // Renders as name(...) and adds the distinct keyword only when the flag is set. Each child
        // then writes its own text into the same buffer, in child order.
        buffer.append(getNativeName());
        buffer.append("(");
        if (getDistinct()) {
            buffer.append("distinct ");
        }

        IXQEQueryNode[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].writeFormattedText(buffer);
        }
        buffer.append(")");
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {
        // In spec format an unknown attribute is an error; otherwise it is skipped silently.
        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();

        // attributes
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("distinct")) {
                // The Boolean string constructor yields true only for the text true in any letter
                // case, so any other value sets distinct to false.
                setDistinct(new Boolean(att.getValue()));
            } else if (attname.equals("subtype")) {
                // The subtype must be a decimal integer. Anything else makes Integer.parseInt
                // throw NumberFormatException, which is not caught here.
                setSubType(Integer.parseInt(att.getValue()));
            } else if (readV5SpecFormat) {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // elements
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i = 0; i < size; i++) {
            Element child = children.get(i);
            String childname = child.getName();
            // Only these four element names may appear as arguments. Any other child element
            // throws V5InvalidElementException whatever the spec-format flag.
            if (childname.equals("V5MultiPartIdentifier")
                    || childname.equals("V5AggregateBreakClause")
                    || childname.equals("V5DataItemReference")
                    || childname.equals("V5BoundModelIdentifier")) {
                V5QueryNode node = factory.createV5ExpNode(childname);
                // If the factory returns null for a name, that element is skipped without error.
                if (node != null) {
                    // Each child is attached before it captures its own element, so children end
                    // up in document order.
                    addChild(node);
                    node.capture(env, child);
                }
            } else {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement,
                                                    childname, inputNode.getName());
            }
        }
    }
    
}
