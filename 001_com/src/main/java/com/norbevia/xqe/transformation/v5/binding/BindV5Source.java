package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.List;

/**
 * Add metadata connection information to V5 Source.
 *
 */
public final class BindV5Source extends Transformation
{
    public BindV5Source()
    {
        mName = "Bind V5 source to metadata connection.";

        // Run in the 0th pass.
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { V5NodeTypeEnum.SOURCE };
    }

    /**
     * Gets and caches metadata connection information.
     * 
     * @param node XQE query node.
     * @param environment Planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Source of metadata information.
        MetadataConnection metadataConnection = null;
        
        V5Source source = (V5Source)node;
        String modelPath = source.getModel();
        String modelType = source.getModelType();
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        if (modelPath != null) {
        	modelPath = modelPath.trim();
        	//modelPath could be an empty string
        	if (modelPath.length() == 0) {
        		modelPath = null;
        		//use modelType from querySet only if modelPath comes from the querySet
        		modelType = null;
        	}
        }
        
        if (modelPath == null){
        	MetadataConnectionContext mcc = null;             	
        	try {
        		V5Query query = null;
        		if (environment.isMultiModelForQueryEnabled()){
            		//multi-model querying
            		query = (V5Query)source.getParent();            		
            		if (query != null) {
            			// The pushed context is always closed in the finally block, even if the
            			// connection lookup throws.
            			mcc = environment.pushMetadataConnectionContext (query.getMetadataPath());
            		}
            	}
            	metadataConnection = environment.getMetadataConnection();
            	if (metadataConnection == null) {
            		// The mcc test is redundant, because mcc is only set when query is non-null.
            		if ((mcc != null) || (query != null))
            		{
            			//use the metadata path of the query
                		modelPath = query.getMetadataPath();
                		V5Source src = query.getV5Source();
                		//only use modelType from V5Query level if modelPath exists there
                		modelType = null;
                		if (src != null) {
	                		modelType = src.getModelType();
                		}
            		} else {
            			//use the model of the query set by setting modelPath on source
                		modelPath = querySet.getModelPath();
            			modelType = querySet.getModelType();
	    				source.setModel (modelPath);
	    				if (modelType != null) {
	    					source.setModelType (modelType);
	    				}
            		}
            	} else {
        			//use the model of the existing metadata connection
            		source.setModel (metadataConnection.getModelName());
            		modelType = metadataConnection.getModelType();
    				if (modelType != null) {
    					source.setModelType (modelType);
    				}
            	}            		
        	} finally {
        		if (mcc != null) {
	        		mcc.close();
        		}
        	}
    	}
        
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();

        if(metadataConnection == null)
        {
            MetricsService.startCollectingMetric(requestEnv, "mfwRequest");
            String mcType = MetadataService.getProviderTypeFromModelPath(modelType, modelPath);
            HashSet<String> allObjNames = new HashSet<String>();
            // For this provider type the identifiers used anywhere in the query set are collected
            // so metadata for them can be preloaded; empty or null identifiers are skipped.
            if ("MOSER".equals(mcType)) {
            	//preload metadata for the referenced identifiers
                IXQEQueryNode[] objs = querySet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                for (IXQEQueryNode o:objs) {
                	V5MultiPartIdentifier multiPart = (V5MultiPartIdentifier) o;
            		String id = multiPart.getIdentifier();
            		if (id != null && !id.isEmpty()) {
            			allObjNames.add(id);
            		}
            	}            	
            }
            if (allObjNames.isEmpty()) {
            	metadataConnection = MetadataService.getInstance().getConnection(mcType, modelPath, execEnv, true);
            } else {
            	metadataConnection = MetadataService.getInstance().getConnectionForObjects(mcType, modelPath, execEnv, true, allObjNames);
            }
            // The end of the metric is not reached if getting the connection throws.
            MetricsService.endCollectingMetric(requestEnv, "mfwRequest");
        }
        
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();

        if (dataSources != null){
            for (int i = 0; i < dataSources.size(); i++)
            {
                IModelDataSource modelDS = dataSources.get(i);
                // Each model data source is registered with the execution environment; a null list
                // is skipped.
                execEnv.getOrAddDataSource(modelDS);
            }
        }
        
        //cache the metadata connection
        environment.setMetdataConnection(metadataConnection);
        source.setIsBound();
    }

    /**
     * Determine if the transformation should be applied.
     * 
     * @param node XQE query node to test.
     * @param environment Planning environment
     * @return boolean indicating if transformation should be applied.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = !((V5Source)node).isBound();
        if(status)
        {
            traceNodeCondition(status, "The V5Source node has not been bound.", trace);
        }
        else
        {
            traceNodeCondition(status, "The V5Source node has been bound.", trace);
        }
        return status;
    }
}
