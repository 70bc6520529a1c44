/*
 * Builds the expression-tree node for one numeric scalar function, chosen by the integer subtype
 * inherited from V5SimpleNode. The subtype drives three lookups: the result data type, which is
 * delegated to the matching numeric function class and cached in a node property; the display
 * name; and the type expected for each argument. getDataType depends on the children's data types,
 * so it returns null until every child's type is known. A non-null result is stored, and later
 * calls return the stored value without looking at the children again.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.function.numeric.Abs;
import com.norbevia.xqe.function.numeric.Arccos;
import com.norbevia.xqe.function.numeric.Arcsin;
import com.norbevia.xqe.function.numeric.Arctan;
import com.norbevia.xqe.function.numeric.Ceiling;
import com.norbevia.xqe.function.numeric.Cos;
import com.norbevia.xqe.function.numeric.Coshyp;
import com.norbevia.xqe.function.numeric.Exp;
import com.norbevia.xqe.function.numeric.Floor;
import com.norbevia.xqe.function.numeric.Ln;
import com.norbevia.xqe.function.numeric.Log10;
import com.norbevia.xqe.function.numeric.Power;
import com.norbevia.xqe.function.numeric.Random;
import com.norbevia.xqe.function.numeric.Round;
import com.norbevia.xqe.function.numeric.Sin;
import com.norbevia.xqe.function.numeric.Sinhyp;
import com.norbevia.xqe.function.numeric.Sqrt;
import com.norbevia.xqe.function.numeric.Tan;
import com.norbevia.xqe.function.numeric.Tanhyp;
import com.norbevia.xqe.function.numeric.WidthBucket;
import com.norbevia.xqe.function.operator.Mod;

public class V5ScalarFunction extends AbstractV5ValueExpression
{
    public static final String NODE_TYPE_NAME = "V5ScalarFunction";

    /**
     * The subtype codes run from 0 (ABS) to 21 (RANDOM), each one greater than the one before it.
     * Both switches in this class match on these values, so every code must stay unique. A new
     * function needs a case in getDataType and in getNodeSubTypeName, or it will get a null type
     * and a null name.
     */
    public static final int SUBTYPE_ABS = 0;
    public static final int SUBTYPE_CEIL = SUBTYPE_ABS + 1;
    public static final int SUBTYPE_CEILING = SUBTYPE_CEIL + 1;
    public static final int SUBTYPE_EXP = SUBTYPE_CEILING + 1;
    public static final int SUBTYPE_FLOOR = SUBTYPE_EXP + 1;
    public static final int SUBTYPE_LN = SUBTYPE_FLOOR + 1;
    public static final int SUBTYPE_MOD = SUBTYPE_LN + 1;
    public static final int SUBTYPE_POWER = SUBTYPE_MOD + 1;
    public static final int SUBTYPE_ROUND = SUBTYPE_POWER + 1;
    public static final int SUBTYPE_SQRT = SUBTYPE_ROUND + 1; // 9
    public static final int SUBTYPE_ARCTAN = SUBTYPE_SQRT +1;
    public static final int SUBTYPE_ARCCOS = SUBTYPE_ARCTAN +1;
    public static final int SUBTYPE_ARCSIN= SUBTYPE_ARCCOS +1;
    public static final int SUBTYPE_TANHYP= SUBTYPE_ARCSIN +1;
    public static final int SUBTYPE_COSHYP= SUBTYPE_TANHYP +1;
    public static final int SUBTYPE_SINHYP= SUBTYPE_COSHYP +1;
    public static final int SUBTYPE_TAN = SUBTYPE_SINHYP+1;
    public static final int SUBTYPE_COS = SUBTYPE_TAN+1;
    public static final int SUBTYPE_SIN = SUBTYPE_COS+1;
    public static final int SUBTYPE_LOG10 = SUBTYPE_SIN+1;
    public static final int SUBTYPE_WIDTH_BUCKET = SUBTYPE_LOG10+1;
    public static final int SUBTYPE_RANDOM = SUBTYPE_WIDTH_BUCKET+1;


    /**
     * Property key under which getDataType stores its computed result. Once a non-null type is
     * stored, the children are not consulted again.
     */
    public static final String PROP_OBJECT_DATATYPE = "dataType";

    /**
     * Display names returned by getNodeSubTypeName and therefore by getName. Each subtype code has
     * exactly one name, including CEIL and CEILING, which share an output-type rule but keep
     * separate names.
     */
    public static final String NODE_SUBTYPE_NAME_ABS = "ABS";
    public static final String NODE_SUBTYPE_NAME_CEIL = "CEIL";
    public static final String NODE_SUBTYPE_NAME_CEILING = "CEILING";
    public static final String NODE_SUBTYPE_NAME_EXP = "EXP";
    public static final String NODE_SUBTYPE_NAME_FLOOR = "FLOOR";
    public static final String NODE_SUBTYPE_NAME_LN = "LN";
    public static final String NODE_SUBTYPE_NAME_MOD = "MOD";
    public static final String NODE_SUBTYPE_NAME_POWER = "POWER";
    /**
     * This value starts with an underscore, unlike the other names, so any code comparing names
     * must use this exact string.
     */
    public static final String NODE_SUBTYPE_NAME_ROUND = "_ROUND";
    public static final String NODE_SUBTYPE_NAME_SQRT = "SQRT";
    public static final String NODE_SUBTYPE_NAME_ARCTAN = "ARCTAN";
    public static final String NODE_SUBTYPE_NAME_ARCCOS = "ARCCOS";
    public static final String NODE_SUBTYPE_NAME_ARCSIN = "ARCSIN";
    public static final String NODE_SUBTYPE_NAME_TANHYP = "TANHYP";
    public static final String NODE_SUBTYPE_NAME_COSHYP = "COSHYP";
    public static final String NODE_SUBTYPE_NAME_SINHYP = "SINHYP";
    public static final String NODE_SUBTYPE_NAME_TAN = "TAN";
    public static final String NODE_SUBTYPE_NAME_COS = "COS";
    public static final String NODE_SUBTYPE_NAME_SIN = "SIN";
    public static final String NODE_SUBTYPE_NAME_LOG10 = "LOG10";
    public static final String NODE_SUBTYPE_NAME_WIDTH_BUCKET = "WIDTH-BUCKET";
    public static final String NODE_SUBTYPE_NAME_RANDOM = "RANDOM";

    /**
     * Claims the scalar-function category and lets the superclass answer for any wider categories
     * it belongs to.
     */
    @Override
    public boolean isOfCategory(final int iCategoryID)
    {
        if (iCategoryID == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN)
        {
            return true;
        }
        return super.isOfCategory(iCategoryID);
    }

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType()
    {
        // Checks the cached type first. A stored null looks the same as nothing stored, so a
        // subtype whose type resolves to null is recomputed on every call.
        IDataType result = (IDataType) getPropertyValue(V5ScalarFunction.PROP_OBJECT_DATATYPE);
        if (result != null)
        {
            return result;
        }
        // The child types come back in child order, with null for any child whose type cannot be
        // determined yet.
        final IDataType[] oDataTypes = getChildDataTypes();
        // no result type unless every child type is known
        for (final IDataType dType : oDataTypes)
        {
            // Returning here skips the setPropertyValue call below, so a later call retries once
            // the children's types become known.
            if (dType == null)
            {
                return null;
            }
        }
        // Each case hands the full child-type array to the static output-type rule of the matching
        // numeric function. Each rule decides the result from the argument types, for example MOD
        // from its operand types.
        switch (mSubtype)
        {
            case SUBTYPE_ABS:
                result = Abs.getOutputType(oDataTypes);
                break;
            case SUBTYPE_CEIL:
            // CEIL and CEILING are two spellings handled by the same Ceiling rule, so they always
            // get the same result type.
            case SUBTYPE_CEILING:
                result = Ceiling.getOutputType(oDataTypes);
                break;
            case SUBTYPE_EXP:
                result = Exp.getOutputType(oDataTypes);
                break;
            case SUBTYPE_FLOOR:
                result = Floor.getOutputType(oDataTypes);
                break;
            case SUBTYPE_LN:
                result = Ln.getOutputType(oDataTypes);
                break;
            case SUBTYPE_MOD:
                result = Mod.getOutputType(oDataTypes);
                break;
            case SUBTYPE_POWER:
                result = Power.getOutputType(oDataTypes);
                break;
            case SUBTYPE_ROUND:
                result = Round.getOutputType(oDataTypes);
                break;
            case SUBTYPE_SQRT:
                result = Sqrt.getOutputType(oDataTypes);
                break;
            case SUBTYPE_ARCTAN:
                result = Arctan.getOutputType(oDataTypes);
                break;
            case SUBTYPE_ARCCOS:
                result = Arccos.getOutputType(oDataTypes);
                break;
            case SUBTYPE_ARCSIN:
                result = Arcsin.getOutputType(oDataTypes);
                break;
            case SUBTYPE_TANHYP:
                result = Tanhyp.getOutputType(oDataTypes);
                break;
            case SUBTYPE_COSHYP:
                result = Coshyp.getOutputType(oDataTypes);
                break;
            case SUBTYPE_SINHYP:
                result = Sinhyp.getOutputType(oDataTypes);
                break;
            case SUBTYPE_TAN:
                result = Tan.getOutputType(oDataTypes);
                break;
            case SUBTYPE_COS:
                result = Cos.getOutputType(oDataTypes);
                break;
            case SUBTYPE_SIN:
                result = Sin.getOutputType(oDataTypes);
                break;
            case SUBTYPE_LOG10:
                result = Log10.getOutputType(oDataTypes);
                break;
            case SUBTYPE_WIDTH_BUCKET:
                result = WidthBucket.getOutputType(oDataTypes);
                break;
            case SUBTYPE_RANDOM:
                result = Random.getOutputType(oDataTypes);
                break;
            // An unrecognised subtype code has no rule and resolves to null.
            default:
                result = null;
        }
        // Stores the resolved type, which may be null, under the cache key read at the top of the
        // method.
        setPropertyValue(V5ScalarFunction.PROP_OBJECT_DATATYPE, result);
        return result;
    }

    /**
     * Maps the current subtype code to its display name, for example code 7 to "POWER". A code
     * outside 0 to 21 gives null.
     */
    public String getNodeSubTypeName()
    {
        String subTypeName = null;
        switch (mSubtype)
        {
            case SUBTYPE_ABS:
                subTypeName = NODE_SUBTYPE_NAME_ABS;
                break;
            case SUBTYPE_CEIL:
                subTypeName = NODE_SUBTYPE_NAME_CEIL;
                break;
            case SUBTYPE_CEILING:
                subTypeName = NODE_SUBTYPE_NAME_CEILING;
                break;
            case SUBTYPE_EXP:
                subTypeName = NODE_SUBTYPE_NAME_EXP;
                break;
            case SUBTYPE_FLOOR:
                subTypeName = NODE_SUBTYPE_NAME_FLOOR;
                break;
            case SUBTYPE_LN:
                subTypeName = NODE_SUBTYPE_NAME_LN;
                break;
            case SUBTYPE_MOD:
                subTypeName = NODE_SUBTYPE_NAME_MOD;
                break;
            case SUBTYPE_POWER:
                subTypeName = NODE_SUBTYPE_NAME_POWER;
                break;
            case SUBTYPE_ROUND:
                subTypeName = NODE_SUBTYPE_NAME_ROUND;
                break;
            case SUBTYPE_SQRT:
                subTypeName = NODE_SUBTYPE_NAME_SQRT;
                break;
            case SUBTYPE_ARCTAN:
                subTypeName = NODE_SUBTYPE_NAME_ARCTAN;
                break;
            case SUBTYPE_ARCCOS:
                subTypeName = NODE_SUBTYPE_NAME_ARCCOS;
                break;
            case SUBTYPE_ARCSIN:
                subTypeName = NODE_SUBTYPE_NAME_ARCSIN;
                break;
            case SUBTYPE_TANHYP:
                subTypeName = NODE_SUBTYPE_NAME_TANHYP;
                break;
            case SUBTYPE_COSHYP:
                subTypeName = NODE_SUBTYPE_NAME_COSHYP;
                break;
            case SUBTYPE_SINHYP:
                subTypeName = NODE_SUBTYPE_NAME_SINHYP;
                break;
            case SUBTYPE_TAN:
                subTypeName = NODE_SUBTYPE_NAME_TAN;
                break;
            case SUBTYPE_COS:
                subTypeName = NODE_SUBTYPE_NAME_COS;
                break;
            case SUBTYPE_SIN:
                subTypeName = NODE_SUBTYPE_NAME_SIN;
                break;
            case SUBTYPE_LOG10:
                subTypeName = NODE_SUBTYPE_NAME_LOG10;
                break;
            case SUBTYPE_WIDTH_BUCKET:
                subTypeName = NODE_SUBTYPE_NAME_WIDTH_BUCKET;
                break;
            case SUBTYPE_RANDOM:
                subTypeName = NODE_SUBTYPE_NAME_RANDOM;
                break;
            default:
                subTypeName = null;
        }
        return subTypeName;
    }

    /**
     * The node's name is its subtype name, so it is null whenever the subtype code is
     * unrecognised.
     */
    @Override
    public String getName()
    {
        return getNodeSubTypeName();
    }

    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(final int iChildIndex)
    {
        // MOD expects integers in every argument position. ROUND expects an integer only at index
        // 1. For ROUND, index 0 gets DOUBLETYPE and index 1 gets INTEGERTYPE, and every other
        // function gets DOUBLETYPE at every index.
        if ((mSubtype == SUBTYPE_MOD) || ((mSubtype == SUBTYPE_ROUND) && (iChildIndex == 1)))
        {
            return IntegerType.INTEGERTYPE;
        }
        return DoubleType.DOUBLETYPE;
    }
}
