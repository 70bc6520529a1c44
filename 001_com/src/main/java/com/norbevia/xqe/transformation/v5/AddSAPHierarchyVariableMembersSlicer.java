package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *   Add a slicer with a set of members from a selected hierarchy 
 *   of the SAP hierarchy variable.
 * 
 *
 */
public class AddSAPHierarchyVariableMembersSlicer extends Transformation
{
   
   /**
    * Creates an instance of this transformation.
    */
   public AddSAPHierarchyVariableMembersSlicer()
   {
      mName = "Add a slicer with a set of members from a selected hierarchy of the SAP hierarchy variable.";
      mPassNumbers = new int[] {7};
      // Runs in pass 7 on nodes of type 101006, the node that receives the new slicers.
      mTypes = new int[] {V5NodeTypeEnum.QUERY};
   }

   /**
    * Adds slicer node and set node tree containing the expansion of 
    * set of members for selected hierarchy of a SAP hierarchy variable.
    * 
    * @param node
    *          The node where the transformation should be applied.
    * @param environment
    *          The environment of the transformation.
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      // This map is not checked for null. passesNodeCondition only lets apply run when the lookup
      // gave a non-empty map.
      Map<String, ParameterValues> sapHierachyVarsValues = getSAPHierVarValuelist(environment);
      ParameterValues parameterValues = null;
      IXQEQueryNode selectedMember = null;
      V5Slicer slicerNode;
      V5SetFunction v5Set;      
      
      Iterator<String> varIterator = sapHierachyVarsValues.keySet().iterator();
      while (varIterator.hasNext())
      {
         String variable = varIterator.next();
         parameterValues = sapHierachyVarsValues.get(variable);
         // The variable is marked before its members are added, so later checks skip it even if no
         // member could be bound.
         parameterValues.setSAPHierVarialbeAddedToSlicer();

         slicerNode = null;
         v5Set = null;
         for (ParameterValueItem valueItem : parameterValues)
         {
            selectedMember = valueItem.getBoundValue();
            // An unbound value is retyped as a dimension unique name, rebound and then read again.
            // If it is still null, it is skipped.
            if (selectedMember == null)
            {
               Parameter associatedParameter = ((V5ParameterValueItem)valueItem).getAssociatedParameter();
               associatedParameter.setDataType(DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE);
               associatedParameter.setIsLiteral(false);
               parameterValues.bind(environment);
               selectedMember = valueItem.getBoundValue();
            }
            if (selectedMember != null)
            {
               // The slicer and set are created only on the first member that binds. A variable
               // with no bound members adds no slicer.
               if (v5Set == null)
               {               
                  slicerNode = (V5Slicer)nodeFactory.createNode(V5NodeTypeEnum.V5_SLICER);
                  v5Set = (V5SetFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
                  slicerNode.addChild(v5Set);
                  node.addChild(slicerNode);
               }
               v5Set.addChild(selectedMember);
            }
         }
         // This is called once per variable, even when no slicer was added for it.
         environment.setTreeHasBeenModified();
      }
   }
   
   /**
    * Returns true if at least one SAP hierarchy variable exists and it has not been processed yet.
    * 
    * @param node
    *          The node where the transformation should be applied.
    * @param environment
    *          The environment of the transformation.
    * @return true if the node should be transformed, false otherwise.
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      
      Map<String, ParameterValues> sapHierachyVarsValues = getSAPHierVarValuelist(environment);

      if ((sapHierachyVarsValues != null) && (! sapHierachyVarsValues.isEmpty()))
      {
         // Check to ensure already added SAP hierachy variables are ignored.
         Iterator<String> varIterator = sapHierachyVarsValues.keySet().iterator();
         ParameterValues parameterValues = null;
         while (varIterator.hasNext())
         {
            String variable = varIterator.next();
            
            parameterValues = sapHierachyVarsValues.get(variable);
            // A single variable that is already marked blocks the whole node, even if other
            // variables are still unmarked.
            if (parameterValues.getSAPHierVarialbeAddedToSlicer() != null)
            {
               traceNodeCondition(false,"The V5Parameter nodes are already added to the V5Query.", trace);
               return false;
            }
         }
         traceNodeCondition(true,"SAP hierarchy varaible found. Need to add a V5Parameter to the V5Query for furthere selected members of the selected hierarchy.", trace);
         return true;
      }
      else
      {
         traceNodeCondition(false,"No SAP hierarchy varaible found.", trace);
         return false;
      }
   }
   
   /**
    * Gets all the SAP hierachy variables and the associated parameter values from the model dataSource. 
    * 
    * @return a map containing SAP hierachy variable name as key and the associated ParameterVlaues(List of V5ParameterValueItems)
    * 
    */
   private Map<String, ParameterValues> getSAPHierVarValuelist(PlanningEnvironment environment)
   {
      RequestParameters reqParameters = environment.getExecutionEnvironment().getMultiRequestContext().getRequestParameters();
      Parameters parameters = reqParameters.getParameters();
      if (parameters.isEmpty() )
      {
         // Null stands for "nothing to do". Callers have to handle null as well as an empty map.
         return null;
      }

      Map<String, ParameterValues> valuesList = reqParameters.getParametersValueList();
      if (valuesList.isEmpty() )
      {
         return null;
      }
      
      MetadataConnection metadataConn = environment.getMetadataConnection();
      List<IModelDataSource> dataSources = metadataConn.getModelDataSources();
           
      Map<String, ParameterValues> hierarchyVarsValues = new HashMap<String, ParameterValues>();
      ParameterValues values = null;
      
      for (IModelDataSource dataSource : dataSources)
      {
         ICube cube = dataSource.getCube();
         if (cube == null)
         {
            continue;
         }
         List<IVariable> variables = cube.getVariables();
         if (variables != null)
         {
            String variableName;
            
            for (IVariable variable : variables)
            {
               variableName = variable.getUniqueName();
               // A variable qualifies only when its type is the dimension unique name type and the
               // request supplies a parameter under its unique name.
               if ((variable.getDataType() == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE)
                     && parameters.containsKey(variableName))
               {
                  values = valuesList.get(variableName);
                  if (values != null && ! values.isEmpty())
                  { 
                     // The key is the variable's unique name, the same name used for the lookup.
                     hierarchyVarsValues.put(variableName, values);
                  }
               }
            }            
         }
      }
      return hierarchyVarsValues;
   }
}
