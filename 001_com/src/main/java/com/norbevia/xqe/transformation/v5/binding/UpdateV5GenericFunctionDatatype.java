package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.metadata.IFunction;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.fds.FDSException;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionNode;
import com.norbevia.xqe.util.fds.IFunctionParameter;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Replaces a VARIANT return type on a generic function with a concrete one, taken first from model
 * metadata and then from FDS.
 */
public class UpdateV5GenericFunctionDatatype extends Transformation {

    /**
     * @param passNumbers
     *            -- array of integers
     */
    public UpdateV5GenericFunctionDatatype(int[] passNumbers) {
        mName = "Update the return data type of a V5GenericFunction";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN };

        // set it applicable for more than one iteration
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        // Bottom-up order means the children are typed before their parent function is matched
        // against parameter types.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /**
     * Sets the return data type of the V5GenericFunction node, resolved from
     * the model metadata or, failing that, from FDS.
     * 
     * @param node
     *            . The IXQEQueryNode which triggers the transformation
     * @param environment
     *            -- Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        V5GenericFunction v5GenericFunc = ((V5GenericFunction) node);
        
        // apply repeats the resolution done in passesNodeCondition rather than reusing its result.
        IDataType dataType = getDataTypeFromMetadata(v5GenericFunc, environment);

        if (dataType == null) {
        	dataType = getDataTypeFromFDS(v5GenericFunc, environment);
        }
        
        v5GenericFunc.setDataType(dataType);        
    }

    /**
     * Validates the node for update return data type. Only a generic function
     * that returns variant type is considered.
     * If dataType from metadata cannot be resolved, FDS metadata will used.
     * The update happens only if the resolved data type differs from the current
     * one and is neither unknown nor variant.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        V5GenericFunction v5GenericFunc = ((V5GenericFunction) node);

        IDataType dataType = null;
        // Only VARIANT functions are resolved; for any other type dataType stays null and the node
        // is rejected below.
        if (v5GenericFunc.getDataType() == VariantType.VARIANT) {
            dataType = getDataTypeFromMetadata(v5GenericFunc, environment);
            if (dataType == null) {
                dataType = getDataTypeFromFDS(v5GenericFunc, environment);
            }
        }

        // The identity comparison matters after a VARIANT resolution: a result that is still
        // VARIANT stops repeated updates across the UNLIMITED iterations.
        if (dataType == v5GenericFunc.getDataType()) {
            traceQueryCondition(false, "Return data type of generic function does not need any updating.", trace);
            return false;
        } else if (dataType == null || dataType.getSubType() == DataSubType.UNKNOWN || dataType.getSubType() == DataSubType.VARIANTTYPE) 
        {
            traceQueryCondition(false, "Return data type of generic function cannot be updated.", trace);
            return false;
        } else
        {
            traceQueryCondition(true, "Return data type of generic function can be updated.", trace);
            return true;
        }
    }

    IDataType getDataTypeFromMetadata(V5GenericFunction v5GenericFunc, PlanningEnvironment environment)
    {
        MetadataConnection mdConnection = environment.getMetadataConnection();        
        IFunction mdFunc = ((IFunction) mdConnection.getFunction(v5GenericFunc
                .getName()));

        IDataType dataType = null;
        boolean status = false;
        if (mdFunc != null) {
            // The metadata return type is used only when the argument count matches exactly and
            // every argument type is comparable.
            status = compareParameterDataTypeMetadata(v5GenericFunc, mdFunc);
            if (status) {
                dataType = mdFunc.getDataType();
            }
        }
        
        return dataType;
    }
    
    IDataType getDataTypeFromFDS(V5GenericFunction v5GenericFunc, PlanningEnvironment environment)
    {
        List<IFunctionNode> funcList = null;
        Set<IFunctionNode> filteredFuncList = new LinkedHashSet<IFunctionNode>();

        IDataType dataType = null;

        MetadataConnection mdConnection = environment.getMetadataConnection();
        IFunctionDefinition funcDef = IFunctionDefinition.Factory.createFDAllLocales();
        List<IModelDataSource> dataSources = mdConnection.getModelDataSources();
        List<String> vendorIDList = mdConnection.getModelFunctionSetVendorIDs();
        
        for (String vendorID : vendorIDList) {
            funcDef.addVendorFunctionSetFilter(vendorID);
        }
        // The vendor filters are added before the lookup, so only functions from the model's
        // function sets are returned.
        funcDef.addContextFiltersForCQE();
        funcDef.showHidden();
        try {
            funcList = funcDef.findFuncListByName(v5GenericFunc.getName());
        } catch (FDSException e) {
            // An FDS lookup failure is treated as "no type found", not as an error.
            return null;
        }

        /*
         * Go through each model function and filter out the functions that are
         * not supported by the interfaces of the corresponding model data sources.
         */
        for (IModelDataSource ds : dataSources) {
            // Data sources without an interface contribute no candidates; if every source lacks
            // one, the result is null.
            String interfaceID = ds.getInterface();

            if (interfaceID == null) {
                continue;
            }

            for (IFunctionNode func : funcList) {
                if (func.isSupportedByModelDatasourceInterfaceID(interfaceID)) {
                    // Candidates are kept in a LinkedHashSet, so a function supported by several
                    // interfaces appears once, in its first-found order.
                    filteredFuncList.add(func);
                }
            }
        }

        // A single candidate is accepted without checking argument types; with several candidates,
        // the first one whose arguments match wins.
        if (filteredFuncList.size() == 1) {
            IFunctionNode f = filteredFuncList.iterator().next();         
            String formatString = f.getFormatType();
            // The format string is set as a side effect even when called from passesNodeCondition.
            v5GenericFunc.setPropertyValue("fdsFormatString", formatString);
            return resolveFDSFunctionReturnType(v5GenericFunc, f.getReturnType());
        }

        for (IFunctionNode funcNode : filteredFuncList) {
            if (!compareParameterDataTypeFDS(v5GenericFunc, funcNode)) {
                continue;
            }            

            // match all data types, set its return type
            FDSDataTypeEnum returnDataType = funcNode.getReturnType();                              
  
            // get resultDataType based on parameter data type position
            dataType = resolveFDSFunctionReturnType(v5GenericFunc, returnDataType);
            
            String formatString = funcNode.getFormatType();
            v5GenericFunc.setPropertyValue("fdsFormatString", formatString);

            break;
        }
        return dataType;        
    }
    
    /**
     * Resolve the return FDS data type of function node to cqe data type.
     * @param v5GenericFunc V5GenericFunction
     * @param fdsFuncReturnType FDSDataTypeEnum
     * @return IDataType
     */
    private IDataType resolveFDSFunctionReturnType(V5GenericFunction v5GenericFunc, FDSDataTypeEnum fdsFuncReturnType) {
        if (fdsFuncReturnType == null) {
            return null;
        }
        int ordinalNumber = fdsFuncReturnType.getParameterDataTypePosition();

        // get resultDataType based on parameter data type position
        if (ordinalNumber != -1 && ordinalNumber > 0
                && ordinalNumber <= v5GenericFunc.getNumberChildren()) {
            IXQEQueryNode child = v5GenericFunc.getChild(ordinalNumber - 1);
            if (child.getType() == V5NodeTypeEnum.DATAITEM) {
                // A data item argument uses the type of its detail expression; the cast below
                // assumes that expression is a V5SimpleNode.
                child = ((V5DataItem) child).getDetailExpression();
            }
            V5SimpleNode child1 = (V5SimpleNode) child;
            return child1.getDataType();
        }

        /*
         * Return data type should be resolved if
         * parameter data type position is default = -1 or 0
         */
        return V5GenericFunction.getDataType(fdsFuncReturnType);
    }

    private boolean compareParameterDataTypeMetadata(V5GenericFunction v5GenericFunc, IFunction metadataFunc)
    {
        List<IProcParameter> procParams = metadataFunc.getProcParameters();

        // An argument count that differs from the metadata parameter count rejects the function,
        // since metadata functions have no optional parameters here.
        boolean status = (v5GenericFunc.getNumberChildren() == procParams.size());

        if (status) {
            for (int j = 0; j < procParams.size() && status; j++) {
                IXQEQueryNode child = v5GenericFunc.getChild(j);
                IProcParameter parm = procParams.get(j);

                IDataType childDataType = null;
                if (child instanceof V5SimpleNode) {
                    childDataType = ((V5SimpleNode) child).getDataType();
                } else if (child instanceof V5DataItem) {
                    childDataType = ((V5DataItem) child).getDataType();
                }

                IDataType parmDataType = parm.getDataType();

                if (childDataType == null
                        || parmDataType == null
                        || !DataTypeComparator.isComparableTo(childDataType,
                                parmDataType)) {
                    status = false;
                }
            }
        }

        return status;
    }
    
    private boolean compareParameterDataTypeFDS(V5GenericFunction v5GenericFunc, IFunctionNode funcNode) {

        ArrayList<IFunctionParameter> parameters = funcNode.getParameters();

        int numberChildren = v5GenericFunc.getNumberChildren();
        int parmSize = parameters.size();
        // More arguments than declared parameters fails at once; fewer are allowed if the
        // remaining parameters are optional.
        boolean status = (numberChildren <= parmSize);

        if (status) {
            // go through the supplied parameters and compare it with the ones
            // in the metadata. It should check against the function parameter
            // set with the same name, in case there are multiple parameter set
            // with the same name, pick the first match.
            int i = 0;
            while ((i < numberChildren) && status) {
                IXQEQueryNode child = v5GenericFunc.getChild(i);
                IFunctionParameter parm = parameters.get(i);

                // get data type of current parameter in v5GenericFunc node
                IDataType childDataType = null;
                if (child instanceof V5SimpleNode) {
                    childDataType = ((V5SimpleNode) child).getDataType();
                } else if (child instanceof V5DataItem) {
                    childDataType = ((V5DataItem) child).getDataType();
                }

                // get data type of current parameter in function parameters from FDS
                IDataType parmDataType = null;
                List<FDSDataTypeEnum> paramTypes = parm.getTypes();
                // A parameter matches if any of its allowed types fits; a VARIANT parameter
                // accepts any argument that is not itself VARIANT.
                for (FDSDataTypeEnum paramType : paramTypes) {
                    parmDataType = V5GenericFunction.getDataType(paramType);

                    if ((childDataType != VariantType.VARIANT)
                            && (parmDataType == VariantType.VARIANT)) {
                        status = true;
                        break;
                    }
                    
                    if (childDataType != null && parmDataType != null
                            && DataTypeComparator.isComparableTo(childDataType, parmDataType)) {
                        status = true;
                        break;
                    }

                    // If a parameter lists no types at all, the loop body never runs and the
                    // previous status carries over.
                    status = false;
                }
                i++;
            }

            // It is possible to have more parameter in function in Metadata then in the query
            // set. In this case, make sure that all the parameters match up to supplied parameters
            // and the rest of the parameters defined in the metadata have default values.
            while (i < parmSize && status) {
                IFunctionParameter parm = parameters.get(i);
                // A parameter that is left out must have minOccurs of 0; for example, 2 arguments
                // against 3 parameters needs the third one to be optional.
                if (parm.getMinOccurs() > 0) {
                    status = false;
                }
                i++;
            }
        }
        return status;
    }
}
