package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;

/**
 * Transformation that converts request and query hints into governors and send the governors parameterMaps to the metadata layer.
 */
public class AddRequestQueryHintIntoGovernors extends Transformation
{

   /**
    * Create an instance of this transformation.
    */
   public AddRequestQueryHintIntoGovernors()
   {
      mName = "Resolves Request & Query Hints into Governors";
      mPassNumbers = new int[] {1};
      // Runs in pass 1 on nodes of type 101006, which apply then casts to V5Query.
      mTypes = new int[] {V5NodeTypeEnum.QUERY};
   }

   /**
    * Apply this transformation to the given node in the query node tree.
    *
    * @param node The node to which this transformation should be applied.
    * @param environment The optimization environment where the transformation should be applied.
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      V5Query query = (V5Query)node;
      // get the metadataPath of the module
      String metadataPath = query.getMetadataPath();

      // Get a parameterAccessCoordinator from ExecutionEnvironment
      ParameterAccessCoordinator pac = environment.getRequestEnvironment().
         getParameterAccessCoordinator(environment, metadataPath);

      // Create a map ParameterMapsApp for all hints at CQE_REQUEST level
      ParameterMapsApp hintMap = new ParameterMapsApp("_governor",
         IParameterMaps.EPRIORITY.CQE_REQUEST.getKey());

      // Handle QueryHints
      if (query.containsQueryHints())
      {
         // Query hints are written into the map before request hints. A request hint with the same
         // name sets the same key afterwards.
         for (V5Query.QueryHint queryHint : V5Query.QueryHint.values())
         {
            String hintName = queryHint.getPropertyName();

            //if the hint is set, add it to the parameterMapsApp
            Object value = query.getPropertyValue(hintName);
            // Values that are not String, Boolean or Integer are skipped without any notice.
            if (value != null)
            {
               if (value instanceof String)
               {
                  hintMap.set("_governor", hintName, (String)value);
               }
               else if (value instanceof Boolean)
               {
                  hintMap.set("_governor", hintName,
                     Boolean.toString(((Boolean)value).booleanValue()));
               }
               else if (value instanceof Integer) //make sure int types are handled correctly
               {
                  hintMap.set("_governor", hintName, Integer.toString(((Integer)value).intValue()));
               }
            }
         }
      }

      // Handle RequesttHints
      V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
      if (querySet.containsRequestHints())
      {
         for (V5QuerySet.RequestHint requestHint : V5QuerySet.RequestHint.values())
         {
            String hintName = requestHint.getPropertyName();

            //if the hint is set, add it to the parameterMapsApp
            Object value = querySet.getPropertyValue(hintName);
            if (value != null)
            {
               if (value instanceof String)
               {
                  hintMap.set("_governor", hintName, (String)value);
               }
               else if (value instanceof Boolean)
               {
                  hintMap.set("_governor", hintName,
                     Boolean.toString(((Boolean)value).booleanValue()));
               }
               else if (value instanceof Integer) //make sure int types are handled correctly
               {
                  hintMap.set("_governor", hintName, Integer.toString(((Integer)value).intValue()));
               }
            }
         }
      }

      // The map is only registered when at least one hint was recorded, so an empty
      // CQE_REQUEST-level map is never added.
      if (hintMap.getSize() > 0)
      {
         pac.addParameterMap(hintMap);
      }

      MetadataConnection mc = query.getMetadataConnectionMetadataPath(environment);
      // This has to run before loadGovernors, so metadata access is already set up when the
      // governors are read.
      warmUpMetadataAccess(mc);

      // Get Governors from the current ParameterAccessCoordinator
      Governors governors = new Governors();
      governors.loadGovernors(pac);

      // Set localCacheSpecifiedInQueryHint flag in governors
      String localCache = hintMap.get("_governor", V5Query.QueryHint.LOCAL_CACHE.getPropertyName());
      // Only the presence of the hint counts here; the hint's own value is ignored.
      if (localCache != null)
         governors.setLocalCacheSpecifiedInQueryHint("true");

      //if the query has a source module, is tabular and has no relational subquery, set autosort to minimal
      if ((query.getPropertyValue("sourceModule") != null) && (query.isTabular())
         && (query.getPropertyValue("relationalSubquery") == null))
      {
         governors.setAutoSort(Governors.AutoSort.MINIMAL.toString());
      }

      // If any dashboard-related property is present, add interactive governor.
      Object dashboardHint = query.getPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName());
      if (dashboardHint != null)
      {
         governors.setInteractive();
      }

      // Set the governors on the query and inside the result container [V5QueryResultDefinition]
      // that refers to it.
      query.setGovernors(governors);

      IXQEQueryNode[] nodes = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
      for (int i=0; i<nodes.length; i++)
      {
         V5QueryResultDefinition qrd = (V5QueryResultDefinition)nodes[i];
         String refQueryName = qrd.getRefQueryProperty();
         String queryName = query.getV5QueryName();
         // refQueryName is dereferenced, so every 101055 child must have a refQuery property.
         if (refQueryName.equals(queryName))
         {
            qrd.setGovernors(governors);
         }
      }

      // Set execution environment governors
      ExecutionEnvironment executionEnv = environment.getExecutionEnvironment();
      executionEnv.setGovernors(governors);
   }


   /**
    * Return whether this transformation passes the node condition for general XQE transformations.
    * This transformation adds governors parameterMaps which
    * will be loaded into <code>Governors</code> for all V5Query
    * node which has not done this transformation before.     
    *
    * @param node The node to which this transformation should be applied.
    * @param environment The optimization environment where the transformation should be applied.
    * @return true if this transformation should be applied to the node, false otherwise.
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // The node is skipped once it carries a governors value, which apply sets through
      // setGovernors.
      if (node.getPropertyValue("governors") != null) {
         return false;
      }
      return true;
   }
   
   /**
    * This flag lives on the transformation instance, so the warm-up query runs at most once per
    * instance and not once per query.
    */
   private boolean warm = false;

   // Queries the data sources once so that later metadata access is already initialized
   private void warmUpMetadataAccess(MetadataConnection mc)
   {
      if (!warm)
      {
         String xPath4Datasource = "/project//dataSource";
         mc.queryMetadata(xPath4Datasource);
         warm = true;
      }
   }
}
