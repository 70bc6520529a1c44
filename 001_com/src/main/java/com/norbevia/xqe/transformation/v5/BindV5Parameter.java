/*
 * Replaces V5Parameter nodes with V5BoundParameter nodes and records each one in the request's
 * shared Parameters collection. passesNodeCondition delegates to
 * BindV5ParameterUtil.passBaseCondition. apply calls the static bindV5ParameterToBoundParameter,
 * which BindV5ParameterWithNoDataType also reuses. That method prepares the V5 node and finds or
 * creates the Parameter under a resolved name. It sets module or model paths and builds the bound
 * node, then exchanges it into the tree. It then records levels or hierarchy on the Parameter,
 * binds it, and clones values for parameters it created. Parameters with the same resolved name
 * share one Parameter object and its reference count.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.BindV5ParameterUtil;
import com.norbevia.xqemoser.MoserParameterUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class BindV5Parameter extends Transformation
{
    /**
     * The caller chooses the passes; the node type, mode and unlimited iterations are fixed here.
     */
    public BindV5Parameter(int[] passNumbers)
    {
        mName = "Bind V5Parameter to the model.";
        mPassNumbers = passNumbers;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_PARAMETER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        bindV5ParameterToBoundParameter(node, environment);
    }
    
    /**
     * In the multimodel case the path comes from the query's metadata path in source, then its
     * metadata path. If both are null and the source has no SQLQUERY child, the environment model
     * path is used, unless the query set's model type is "module". With no enclosing query, the
     * environment model path is used directly. Outside the multimodel case, only a module path is
     * set, and only for a "module" query set that has an "orgModelPath" property.
     */
    protected static void setModelPathIfRequired(V5Parameter v5Parameter, Parameter parameter, PlanningEnvironment environment)
    {
        if(environment.isMultimodelCase())
        {
            String path = null;
            V5Query query = v5Parameter.getV5Query();

            if(query != null)
            {
                path = query.getMetadataPathInSource();
                if ( path == null )
                    path = query.getMetadataPath();
                
                IXQEQueryNode child = null;
                if(query.getV5Source() != null)
                {
                    child = query.getV5Source().getFirstChildByType(V5NodeTypeEnum.SQLQUERY);
                }

                // A query that has an SQLQUERY child but no metadata path keeps a null path, so no
                // model path is set for it.
                if(path == null && child == null)
                {
                    V5QuerySet querySet = (V5QuerySet)v5Parameter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    if(querySet != null)
                    {
                        String type = querySet.getModelType();

                        if(!"module".equals(type))
                        {
                            path = environment.getModelPath();
                        }
                    }
                }
            }
            else
            {
                //set the default model path
                path = environment.getModelPath();
            }

            // The V5 node and the Parameter always receive the same path; a null path leaves both
            // unchanged.
            if(path != null)
            {
                v5Parameter.setModelPath(path);
                parameter.setModelPath(path);
            }
        }
        else
        {
            V5QuerySet querySet = (V5QuerySet)v5Parameter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

            // The "orgModelPath" property acts only as a presence check; the path itself is read
            // from getModelPath.
            if(querySet != null && querySet.getPropertyValue("orgModelPath") != null)
            {
                String path = querySet.getModelPath();

                if(path != null)
                {
                    String type = querySet.getModelType();

                    if("module".equals(type))
                    {
                        v5Parameter.setModulePath(path);
                        parameter.setModulePath(path);
                    }
                }
            }
        }
    }

    public static void bindV5ParameterToBoundParameter(IXQEQueryNode node, PlanningEnvironment environment)
    {

        V5Parameter v5Parameter = (V5Parameter) node;

        // Data type and node properties are settled on the V5Parameter before its name, flags and
        // data type are read below.
        BindV5ParameterUtil.setDataType(node, environment);

        V5ParameterUtil.setV5ParameterProperties(v5Parameter);

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        Parameters parameters = environment.getRequestEnvironment().getRequestParameters();

        // The name is resolved from the raw parameter name, query name and master-detail flag,
        // then trimmed, so surrounding whitespace does not produce separate parameters.
        String parameterName =  parameters.getParameterName(v5Parameter.getParameterName(), v5Parameter.getQueryName(), v5Parameter.isMasterDetail(), environment).trim();
         
        Parameter parameter = parameters.getParameter(parameterName);
        boolean bNewParam = false;
        // The first reference to a resolved name creates and registers the Parameter; later
        // references reuse it. The original name is kept only when resolution changed it, and
        // bNewParam marks the parameter for value cloning at the end.
        if (null == parameter)
        {
            parameter = new Parameter(parameterName, v5Parameter.getQueryName());
            if (!v5Parameter.getParameterName().equals(parameterName))
                parameter.setOriginalName(v5Parameter.getParameterName().trim());
            parameters.addParameter(parameterName, parameter);
            parameter.setIsOnlyReferencedInQuery(true);
            bNewParam = true;
        }

        //handle masterDetail link parameters
        if (v5Parameter.isMasterDetail())
        {
            // Each master-query data item the provider returns gets a "linkParameter" property
            // that points at this shared Parameter.
            MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
            List<V5DataItem> dis = mdProvider.getV5DataItemInMasterQuery(v5Parameter, v5Parameter.getQueryName());
            for (V5DataItem di : dis)
            {
                di.setPropertyValue("linkParameter", parameter);
            }
        }
        
        //update reference count
        parameter.incrementQueryReferenceCount();

        // A node module path is copied only when the Parameter has none. If the Parameter already
        // has a module path, setModelPathIfRequired still runs.
        if (parameter.getModulePath() == null && v5Parameter.getModulePath() != null)
        {
            String metadataPath = v5Parameter.getModulePath();
            parameter.setModulePath(metadataPath);
        }
        else
        {
            setModelPathIfRequired(v5Parameter, parameter, environment);
        }

        //set order index
        parameter.setOrderIndex(v5Parameter.getOrderIndex());

        try
        {
            // Only the three message keys below clear every collected request parameter and
            // rethrow. Any other XQERuntimeException is caught, and binding continues.
            BindV5ParameterUtil.setParameterProperties(v5Parameter, parameter, environment);
        }
        catch ( XQERuntimeException e )
        {
            if ( XQEMessageKeys.PLN_PromptWithConflictingDataTypes == e.getMessageKey() ||
                 XQEMessageKeys.PLN_InvalidPromptDataType == e.getMessageKey()  ||
                 XQEMessageKeys.PLN_PromptMultiModels == e.getMessageKey() )
            {
                parameters.clear();
                throw e;
            }
        }

        // The DMR flag is false when the parameter has no query; it is used later for the detail
        // filter update.
        boolean isDMR = v5Parameter.getV5Query() != null && v5Parameter.getV5Query().isDMR();
        V5BoundParameter newNode = (V5BoundParameter)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
        
        newNode.setParameterName(parameterName);

        // A model item takes precedence; the value expression is used only when the Parameter has
        // no model item.
        if (parameter.getModelItem() != null)
            newNode.setIdentifier( parameter.getModelItem() );
        else
            newNode.setValueExpression( parameter.getValueExpression() );
        
        newNode.setMetadata(v5Parameter.getMetadata());
        newNode.setIsLiteral(v5Parameter.isLiteral());
        newNode.setDataType(v5Parameter.getDataType());
        newNode.setNativeName(v5Parameter.getNativeName());
        newNode.setMultivalued(v5Parameter.isMultivalued());
        newNode.setIsMemberPrompt(v5Parameter.isMemberParameter());
        newNode.setQueryName(v5Parameter.getQueryName());
        newNode.setIsMasterDetailParameter(v5Parameter.isMasterDetail());

        // Later steps find the hierarchy and the DETAILFILTER ancestor through newNode, so they
        // must run after it replaces the V5Parameter in the tree.
        node.exchange(newNode, false );

        // For a non-literal parameter, the levels found on the bound node are recorded, or its
        // hierarchy when no levels exist. For a literal parameter, only the hierarchy's unique
        // name is recorded, and only when a hierarchy exists.
        if ( !parameter.isLiteral() )
        {
            List<ILevel> levels = V5ParameterUtil.getLevels(newNode);
            if ( levels.size() == 0 )
                parameter.setHierarchy(newNode.getHierarchy());
            else
                parameter.setLevels(levels);
        } 
        else 
        {
            if (newNode.getHierarchy() != null)
                parameter.setProviderHierarchyUniqueName(newNode.getHierarchy().getUniqueName());
        }
            

    
        if (parameter.isMasterDetailLinkParameter())
        {
            IXQEQueryNode detailFilter = newNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
            BindV5ParameterUtil.updateDetailFilter(parameter, detailFilter, isDMR);
        }
            
        // Binding can change the Parameter's data type, so the bound node's type is reset
        // afterwards to keep the tree and the shared Parameter in agreement.
        parameter.bind(environment);
        
        //make sure the datatype preserved
        newNode.setDataType(parameter.getDataType());
        
        //clone the values of a newly created parameter
        if (bNewParam)
        {
            // Only a Parameter created in this call is cloned; reused Parameters keep their
            // existing values.
            MoserParameterUtil.cloneParameterValues(parameter, environment, false);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        StringBuilder msg = new StringBuilder();
        
        // passBaseCondition fills msg with the reason for failure, and that reason becomes the
        // trace text.
        if(!BindV5ParameterUtil.passBaseCondition(node, environment, msg))
        {
            traceNodeCondition(false, msg.toString(), trace);
            return false;
        }
        traceNodeCondition( true, "Metadata and data type is available.", trace);
        return true;
    }
}
