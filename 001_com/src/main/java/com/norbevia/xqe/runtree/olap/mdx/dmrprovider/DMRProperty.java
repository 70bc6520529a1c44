package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;

import java.util.ArrayList;
import java.util.List;

/**
 * A cube property backed by a model property; fmProperty is expected to also be an IQueryItem for
 * the expression lookups.
 */
public class DMRProperty extends Property {
  IProperty fmProperty = null;

  public DMRProperty(String uname, Level level, IProperty fmProperty) {
    super(uname, level);
    setConnection(level.getConnection());
    this.fmProperty = fmProperty;
    // The data type is copied from the model property at construction, so fmProperty must be
    // non-null here.
    setDataType(fmProperty.getDataType());
  }

  public String getQueryItemExpressionForKey(PlanningEnvironment environment) {
    String expr = ((IQueryItem) fmProperty).getExpression();
    // if no query item expression exists, fall back to the ID property
    if (expr == null) {
      // Fallback when the query item has no expression.
      expr = (String) ((IQueryItem) fmProperty).getProperty("ID");
    }
    return MetadataUtil.extractExpressionFromModelString(expr, environment);
  }

  public String getQueryItemExpressionForKey() {
    String expr = ((IQueryItem) fmProperty).getExpression();
    // if no query item expression exists, fall back to the ID property
    if (expr == null) {
      expr = (String) ((IQueryItem) fmProperty).getProperty("ID");
    }
    // Same lookup as the environment-aware overload, but extracting without a planning
    // environment.
    return MetadataUtil.extractExpressionFromModelString(expr);
  }

  /**
   * Synchronized on this property, which serialises reads only when fmProperty is reached through
   * this method.
   */
  public synchronized Object getProperty(String name) {
    return fmProperty.getProperty(name);
  }

  public SetOfTables getInvolvedTables() {
    // Get the underlying model cube of a level attribute.
    DMRCube dmrCube = (DMRCube)this.getDimension().getCube();
    CubeWrapper cubeWrapper = (dmrCube).getModelCube();
    RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
    if (prePlan == null) {
      // Without a pre-plan query there is nothing to trace, so an empty table set is returned.
      return new SetOfTables();
    }

    // Find all the tables that are involved in this properties query items.
    List<IMetadata> queryItems = new ArrayList<IMetadata>();
    queryItems.add(fmProperty);
    // Only this property's own query item is traced through the pre-plan.
    return PrePlanUtilities.getInvolvedTables(prePlan, queryItems, true);
  }
  
  /**
   * @return true if the property has BusinessKey roles.
   */
  public boolean isBusinessKey() {
    List<String> roles = fmProperty.getRoles();
    // A property without roles is treated as not a business key.
    return (roles == null)?false: roles.contains(DMRLevel.BUSINESS_KEY);
  }
  
  /**
   * @return true if the property has MemberCaption roles.
   */
  public boolean isMemberCaption() {
    List<String> roles = fmProperty.getRoles();
    // A property without roles is treated as not a member caption.
    return (roles == null) ? false : roles.contains(DMRLevel.MEMBER_CAPTION);
  }
  
  /**
   * Checks if the model level property is a V5DataItemToLevelAttributeWrapper,
   * i.e. a wrapper around a binary relational attribute.
   */
  public boolean isV5LevelPropertyWrapper () {
    return fmProperty instanceof V5DataItemToLevelAttributeWrapper;
  }
  
  /** Gives the expression tree of a binary relational attribute wrapper. 
   * @return expressions of the model item, or null if the property is not such a wrapper
   */
  
  public IXQEQueryNode getBinaryExpression() {
    if (fmProperty instanceof V5DataItemToLevelAttributeWrapper) {
      return ((V5DataItemToLevelAttributeWrapper) fmProperty)
          .getBinaryExpression();
    }
    return null;
  }

  /**
   * Checks if the DMRProperty is a dynamic property.
   *
   * @return true if the property is Dynamic Property
   */
  public boolean isDynamicProperty () {
    return fmProperty instanceof LevelWrapper.DynamicPropertyWrapper;
  }
}
