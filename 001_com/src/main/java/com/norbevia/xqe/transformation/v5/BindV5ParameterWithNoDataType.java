/*
 * Binds V5Parameter nodes that have no "datatype" property by giving them the default string type
 * and then running the same binding as BindV5Parameter.bindV5ParameterToBoundParameter.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class BindV5ParameterWithNoDataType extends Transformation
{
    /**
     * The caller chooses the passes; mode and iterations keep the Transformation defaults, unlike
     * BindV5Parameter.
     */
    public BindV5ParameterWithNoDataType(int[] passNumbers)
    {
        mName = "Bind V5 Literal Prompt with no datatype information to the model.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_PARAMETER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Assign a string data type to the prompt
        node.setPropertyValue("datatype", StringType.DEFAULTSTRINGTYPE);
        
        // The string type was just stored in the "datatype" property, the same property
        // passesNodeCondition tests, so the shared binding sees a typed parameter.
        BindV5Parameter.bindV5ParameterToBoundParameter(node, environment); 
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();

        V5Parameter prompt = (V5Parameter) node;

        IDataType dataType = (IDataType)prompt.getPropertyValue("datatype");

        // Any non-null value in "datatype" makes the node fail, leaving it to BindV5Parameter.
        if ( dataType == null )
            status = true;

        if(status)
            traceNodeCondition(status, "The V5Parameter node has no datatype.", trace);
        else
            traceNodeCondition(status, "The V5Parameter node has datatype information.", trace);

        return status;
    }
}
