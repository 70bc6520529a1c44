package com.norbevia.xqe.transformation.v5tocogmdx.provider.sapbw;

import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterCapabilities;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;

import org.apache.commons.configuration.ConversionException;

/**
 * Get the SAP Variables
 */
public class GetSAPVariables extends Transformation
{
	/**
	 * Constructor
	 */
	public GetSAPVariables()
	{
	    mName        = "Get SAP variables from model.";
	    int temp[] = {2};	   
	    mPassNumbers = temp;
	    int temp2[] = {OLAPNodeTypeEnum.MDX_FROM_CUBE};	    
	    mTypes       = temp2;
	}

	/**
	 * Helper method to determine if a particular node does NOT satisfy the necessary condition(s) to perform
	 * the transformation.
	 * @param node the IXQEQueryNode that was selected based on mPassNumber, mNodeTypes and mRequiredTags. 
	 * @param environment the PlanningEnvironment containing the state information and dependency resolvers for this 
	 * pass.
	 * @return true or false to indicate if the input node passes the necessary criteria
	 */ 
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
	    //The node condition guard routines may at times want to trace why the node
	    //was false. If there are multiple conditions that cause the node to be
	    //disabled, the position within the node condition check depends on 
	    //how specific the intended cause of the disabling the node is within 
	    //the overall transformation (or for efficiency).
	    
	    XQETrace trace = environment.getTrace();     
	    
	    MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    // Constant queries run through local processing never reach the provider, so reading
	    // variables for them is skipped.
	    if (query != null && query.isConstantQuery() && query.getUseLocalQueryProcessing())
	    {
	        traceNodeCondition(false, "SAP Variables are not required for constant query supported by LOLAP.", trace);
	        return false;
	    }
	    
	    MDXFromCube fromcubeMDX = (MDXFromCube)node;
	    ICube cube = fromcubeMDX.getCube ();
	    
	    boolean result = false;
	    if (cube.getVariables() != null)
	    {
    	    // Variables are read once per cube node; apply sets the flag so later passes over the
    	    // same node do not repeat the work.
    	    if (fromcubeMDX.getHaveVariablesBeenRead () == false)
    	    {
    	        // An empty variable list leaves the result false, so apply never runs for cubes
    	        // without variables.
    	        result = (cube.getVariables().size() > 0);
      
    	        if (result)
    	        {
    	            traceNodeCondition(true, "SAP Variables have been defined for this data source.", trace);
    	        }
    	        else
    	        {
    	            traceNodeCondition(false, "No SAP Variables have been defined for this data source.", trace);
    	            
    	        }
    	    }
    	    else
    	    {
            
    	        traceNodeCondition(false, "SAP Variables have already been read.", trace);
    	    }
	    }
	    else
	    {
            traceNodeCondition(false, "Datasource information is not available.", trace);
	    }

	    
    	return result;
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    MDXFromCube fromcubeMDX = (MDXFromCube)node;
	    ICube cube = fromcubeMDX.getCube ();
	    List<IVariable> variables =  cube.getVariables ();
	    		
		//Mark the QuerySet as not reusable when SAP Variables are present.
		if (variables.size() > 0)
		{
		    IXQEQueryNode root = environment.getRoot();
		      
		    // Only a query set root can be marked; with variables present, results depend on
		    // variable values and must not be reused.
		    if (root.getType() == V5NodeTypeEnum.QUERYSET)
		    {
		        ((V5QuerySet)root).setNonReusable(true);
		    }
		}

		// All Parameters created for each data item in a query are stored in the Parameters object on the request environment.
	    MDXQuery query = (MDXQuery)fromcubeMDX.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    String queryName = query.getRefQueryProperty();
	    
	    if (queryName == null)
	    {
	        // An absent query name becomes an empty string so new parameters always receive a
	        // non-null query name.
	        queryName = new String();
	    }

        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
	    
        // Adjust the metadata connection context
        //
        if (environment.isMultimodelCase())
        {
            V5Query v5Query = query.getRefV5Query();
            if (v5Query != null)
            {
                // In the multimodel case metadata lookups must resolve against the referenced
                // query's model, so its context is pushed before any variable is processed.
                environment.pushMetadataConnectionContext(v5Query);
            }
        }
        
        // The flag is set before the loop so the node is treated as read even if a variable later
        // throws.
        fromcubeMDX.setHaveVariablesBeenRead (true);
        for (IVariable variable : variables)
        {
            String name = variable.getUniqueName();
            Parameter parameter = parameters.getParameter(name);
            
            
            // The plain unique name is tried first; the disambiguated name is used only when that
            // finds nothing and the configuration allows detection.
            if (parameter == null && getDetectSAPVariableUniquenessFromConfigFile(requestEnv))
            {
                // multiple databases might have the same SAP Variable name.  If we have a duplicate name, disambiguate it.
                name = variable.getDisambiguatedUniqueName(environment.getMetadataConnection().getCubes(), cube);
                parameter = parameters.getParameter(name);
            }
            
            // An existing parameter keeps its values and only gets its variable info, prompt type
            // and provider refreshed, so repeated cubes share one parameter per name.
            if (parameter != null)
            {
                //the Parameter has already been created; set its VariableInfo, prompt type and provider name.
                parameter.setVariableInfo(environment, variable);
                setPromptType(parameter, variable);
                parameter.setProviderName(environment, cube); 
            }
            else
            {
                parameter = new Parameter(name, queryName);
                setParameterInfo(parameter, variable, environment, node);
                if (environment.isMultimodelCase())
                {
                    // Set the model identifier 
                    V5Query v5Query = query.getRefV5Query();
                    if (v5Query != null)
                    {
                        String modelPath = v5Query.getMetadataPathInSource();
                        // The model path lets a parameter created here be tied to its model when
                        // several models are in play.
                        parameter.setModelPath(modelPath);
                    }
                }
                parameters.addParameter(name, parameter);
            }
            // Every variable's parameter, new or existing, is bound to the current request.
            parameter.bindToRequest(environment.getRequestEnvironment());
        }
	}

    /**
     * Determines from the XQEODP configuration whether SAP variable uniqueness should be detected, i.e. whether
     * SAP variables should get disambiguated names. The result is cached on the request environment.
     * @param requestEnv, the request environment where parameters are lived. 
     * @return true if we really should detect the SAP variable uniqueness
     */
    private boolean getDetectSAPVariableUniquenessFromConfigFile(RequestEnvironment requestEnv)
    {
        // The setting is cached on the request environment, so the configuration is consulted at
        // most once per request.
        if (requestEnv.getdetectSAPVariableUniqueness() == null)
        {
            XQEConfiguration cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQEODP);
            if (cfg == null)
            {
                try
                {
                    cfg = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
                    XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, cfg);
                }
                catch (ConfigException ce)
                {
                    // Only missing or unloadable configuration files fall back to detection; any
                    // other configuration error is passed on to the caller.
                    if (XQEMessageKeys.CFG_FileExistError.equals(ce.getMessageKey()) ||
                        XQEMessageKeys.CFG_FileLoadError.equals(ce.getMessageKey()))
                    {
                        // There is a CFG exception, default behaviour to detect here, and set the default value into the real request env.
                        requestEnv.setdetectSAPVariableUniqueness(true);
                        return true;
                    }
                    throw ce;
                }
            }
            
            XQESubConfiguration subcfg;
            subcfg = cfg.getConfigForXQEODPComponent("SBWODP");

            if (subcfg == null)
            {
                // no configuration for the component, default behaviour to detect here, and set into real request env.
                requestEnv.setdetectSAPVariableUniqueness(true);
                return true;
            }

            // The cursor is advanced before reading, so the value comes from the first entry of
            // the component's configuration.
            subcfg.next();
            boolean flag;
            try
            {
                // A missing setting defaults to true and a malformed one is also treated as true,
                // so detection is on unless explicitly turned off.
                flag = subcfg.getBoolean("detectSAPVariableUniqueness[@value]", Boolean.TRUE);
            }
            catch (ConversionException  cnve)
            {
                // invalid configuration set in config file, go with default behaviour to detect here, and set into real request.
                flag = true;
            }  
            requestEnv.setdetectSAPVariableUniqueness(flag);
        }
        
        return requestEnv.getdetectSAPVariableUniqueness();
    }
	
	/**
	 * setParameterInfo for given Parameter.
	 * <p>
	 * Set the variable attributes: captions, capabilities, default values (via ParameterValues),
	 * fixed or hierarchy values (via ParameterValueItems) and the prompt type.
	 */
	 
	public void setParameterInfo(Parameter param, IVariable var, PlanningEnvironment env, IXQEQueryNode queryNode)
	{
		  param.setVariableInfo (env, var);	
		  param.setCaptionLocale (env.getRequestEnvironment().getRunLocale ());
		  
		  VariableEntryTypeEnum entryType     = var.getEntryType       ();
		  VariableSelectionTypeEnum selectionType = var.getSelectionType ();
		  ParameterCapabilities paramCapabilities = param.getCapabilities();
		  
		  if (entryType == VariableEntryTypeEnum.OPTIONAL)
			  paramCapabilities.setOptional (true);
		  
		  // Dimension-unique-name variables are multivalued whatever their selection type; a
		  // multivalued parameter gets no range support set here.
		  if (selectionType == VariableSelectionTypeEnum.MULTIVALUED ||
		      var.getDataType() == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE)
		  {
		      paramCapabilities.setMultivalued(true);
		  }
		      else if (selectionType == VariableSelectionTypeEnum.INTERVAL)
			  paramCapabilities.setRangeSupport (ParameterCapabilityEnum.boundRange);
		        
		    else
			  paramCapabilities.setRangeSupport (ParameterCapabilityEnum.discreteValue);
		  		  
		  
		  if (selectionType == VariableSelectionTypeEnum.COMPLEX)
		  {
			  // Complex selection additionally allows excluded values, on top of the capabilities
			  // chosen above.
			  paramCapabilities.setExcludeValues(true);
		  }

		  ParameterValues defaultValues   = param.getDefaultValues ();
		  
		  String defaultLow = null;
		  if (var.getDefaultLow () != null)
      {
          defaultLow = getV5Value(var, var.getDefaultLow ().toString(), env, queryNode);
      }
		  
		  String defaultHigh = null;
      if (var.getDefaultHigh () != null)
      {
          defaultHigh = getV5Value (var, var.getDefaultHigh ().toString(), env, queryNode);
      }
          
          
		  // Default low and high values are converted to V5 form first, so macros and entity paths
		  // in defaults are resolved before being stored.
		  defaultValues.addValue (paramCapabilities.isBoundRange(),
                                  defaultLow,
			                       var.getLowCaption() ,
			                       defaultHigh,
			                       var.getHighCaption());
		  
		  if (var.isFixedValue ()) 
		  { 
              // A fixed-value variable offers exactly its default as its only selectable item.
              param.getParameterValueItems ().addValue (paramCapabilities.isBoundRange(),
                                  defaultLow,
                                  var.getLowCaption() ,
                                  defaultHigh,
                                  var.getHighCaption());

              param.setSAPVariableHasFixedValue (true);
	  }

		  else if (var.getType() == VariableTypeEnum.HIERARCHY)
		  {
		      if (var.getHierarchy() != null)
		      {
        		  IDimension dimension = var.getDimension ();
        		  IHierarchy varHierarchy = var.getHierarchy(); // this is the hierarchy attached to the variable.
        		  // The listed item is the first hierarchy that is not the default; with only the
        		  // default hierarchy present, the variable's own hierarchy is used.
        		  IHierarchy defaultHierarchy = dimension.getDefaultHierarchy ();
        		  for (IHierarchy hier : dimension.getHierarchies())
        		  {
        			  if (hier.equals (defaultHierarchy) == false)
    		   {
    			   varHierarchy = hier; // the first hierarchy that is not the default one.
        				   break;
        		   }
        		  }
        		  
        		  param.getParameterValueItems ().addValue (false,
                      varHierarchy.getUniqueName(),
                      varHierarchy.getUniqueName(),
                      null,
                      null);
    		  }
      }

    // Determines type of control to use when visualizing the variable
		setPromptType(param, var);
	}
	
	private void setPromptType(Parameter param, IVariable var)
    {
        VariablePromptTypeEnum promptType = var.getPromptType();
        // Type-in prompts for member variables are replaced with a hierarchy picklist.
        if ((var.getType() == VariableTypeEnum.MEMBER) && (promptType == VariablePromptTypeEnum.TYPEIN))
        {
            promptType = VariablePromptTypeEnum.HIERARCHY_PICKLIST;
        }
        param.setPromptType(promptType.getFaultPromptType());
    }

    public String getV5Value(IVariable var, String value, PlanningEnvironment environment, IXQEQueryNode queryNode)
    {
        // Check if the value expression contains '#' so we can determine whether macros are present or not.
        if (value.contains("#"))
        {
            MacroExpander me = new MacroExpander();
            value = me.expand(queryNode, environment, value);
        }

        // Check if the literal can be interpreted as an entity path.
        // If so, change the literal to a unique name.
        IXQEQueryNode v5Node = V5ExpressionProcessor.parse(value, environment, environment.getMetadataConnection().getDefaultLocale(null));
        String v5Value = value;
        // Only a multipart identifier on a variable with a hierarchy is rewritten into a member
        // unique name; any other value is returned unchanged after macro expansion.
        if (v5Node instanceof V5MultiPartIdentifier)
        {
            IHierarchy hierarchy = var.getHierarchy();
            if (hierarchy != null)
            {
                v5Value = UniqueNameGenerator.createMemberV5UniqueName(hierarchy, value);
            }
        }
        return v5Value;
    }
}
