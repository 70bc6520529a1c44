package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidPropertyValueException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 *  This transformation sets the null expression behaviour on the MDXQuery.
 */
public final class SetNullBehaviour extends ProviderTransformation {

  //Name of the propagateNullsInComputations property.
  public static final String PROPAGATE_NULLS_IN_COMPUTATIONS = "propagateNullsInComputations";
  public static final String TRUE = "true";
  public static final String FALSE = "false";

  /** 
   * Constructor.
   */
  public SetNullBehaviour() {
    // Restricts the rewrite to providers typed PC and TM, as checked by super.passesNodeCondition.
    super(new String[] {"PC",
        "TM" });
    mName = "Set the null behaviour property on the MDQuerySpec.";
    mPassNumbers = new int[] {52 };
    mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY };
  }

  /**
   * @param node 
   *   MDXQuery node.
   * @param environment 
   *   The planning environment for this compilation.
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {
    // This can be null, but passesNodeCondition rejects that case before apply runs.
    V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    MDXQuery query = (MDXQuery) node;
    ICube cube = query.getMDXFrom().getCube();
    query.setNullExpressionBehavior(getBehaviour(querySet, query, cube));
  }
  
  /**
   * @param querySet the query set holding the query property
   * @param query the MDX query
   * @param cube the cube holding the data source property
   * @return null expression behaviour.
   */
  private MDXQuery.NullExpressionBehavior getBehaviour(final V5QuerySet querySet,
                                              final MDXQuery query,
                                              final ICube cube) {
    String propagateNullsProp = (String) querySet.getPropertyValue(PROPAGATE_NULLS_IN_COMPUTATIONS);
    String datasourcePropagateNulls = (String) cube.getModelDataSource().getProperty(
        PROPAGATE_NULLS_IN_COMPUTATIONS);
    
    //Nulls are propagated unless the query or, failing that, the data source turns it off.
    MDXQuery.NullExpressionBehavior ret = MDXQuery.NullExpressionBehavior.MDXBEHAVIOR;
    // Precedence: a query-set value of "true" or "false" wins. With no query value, only a data
    // source "false" turns propagation off. Any other data source value, or none, leaves
    // propagation on.
    boolean propagateNulls = true;
    if (propagateNullsProp != null) {
      if (propagateNullsProp.equals(TRUE) || propagateNullsProp.equals(FALSE)) {
        if (propagateNullsProp.equals(TRUE)) {
          propagateNulls = true;
        } else {
          propagateNulls = false;
        }
      } else {
        // Only the query-level value is validated. An unexpected data source value is ignored.
        throw new V5InvalidPropertyValueException(XQEMessageKeys.V5_InvalidPropertyValue,
                                                  propagateNullsProp);
      }
    } else if (datasourcePropagateNulls != null && datasourcePropagateNulls.equals(FALSE)) {
            propagateNulls = false;
    }
    // When propagating, the provider capability chooses the exact behaviour and defaults to
    // PPYBEHAVIOR. When not propagating, MDXBEHAVIOR is returned without reading capabilities.
    if (propagateNulls) {
      String capability = query.getCapabilities().getStringValue("mdx.mdqs.NullExpressionBehavior",
                                      MDXQuery.NullExpressionBehavior.PPYBEHAVIOR.toString());
      ret = MDXQuery.NullExpressionBehavior.valueOfV5String(capability);
      // UNKNOWN comes from a capability string that valueOfV5String cannot map.
      if (ret == MDXQuery.NullExpressionBehavior.UNKNOWN) {
        querySet.throwInternalError("Unknown MDX expression behavior found in the capabilities: " + capability);
      }
      
    }
    return ret;
  }

  /**
   * @param node An MDXQuery.
   * @param environment the planning environment for the current compilation.
   * @return true if this transformation can be applied to this node.
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    if (!super.passesNodeCondition(node, environment)) {
      traceQueryCondition(false, "The provider type is not PC or TM1.", trace);
      return false;
    }
    MDXQuery query = (MDXQuery) node;
    // A non-null value means the behaviour was already set, which keeps this pass from running
    // twice on the same query.
    if (query.getNullExpressionBehavior() != null) {
      traceNodeCondition(false, "The NULL expression behaviour is already set.", trace);
      return false;
    }
    V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    if (querySet == null) {
      traceNodeCondition(false, "Unable to find ancestor query set node.", trace);
      return false;
    }
    ICube cube = query.getMDXFrom().getCube();
    if (cube == null) {
      traceNodeCondition(false, "Unable to find cube object.", trace);
      return false;
    }
    // getBehaviour runs here as well as in apply, so an invalid property value throws during the
    // condition check.
    MDXQuery.NullExpressionBehavior behaviour = getBehaviour(querySet, query, cube);
    // With UNSPECIFIED, the query is left unset rather than storing a value that says nothing.
    if (behaviour == MDXQuery.NullExpressionBehavior.UNSPECIFIED) {
      traceNodeCondition(false, "Unspecified NULL expression behaviour.", trace);
      return false;
    }
    traceNodeCondition(true, "The NULL expression behaviour can be set.", trace);
    return true;
  }
}
