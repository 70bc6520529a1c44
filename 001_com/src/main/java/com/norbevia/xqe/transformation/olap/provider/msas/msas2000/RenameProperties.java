package com.norbevia.xqe.transformation.olap.provider.msas.msas2000;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * RenameProperties
  * <PRE>
 * Rule: change properties MEMBER_CAPTION to CAPTION, MEMBER_KEY to KEY and MEMBER_UNIQUE_NAME to UNIQUENAME.
 * </PRE>
 * <p>
 */
public final class RenameProperties extends ProviderTransformation
{
  /**
   * Constructor.
   */
  public RenameProperties()
  {
    super(new String[]{"XO"});
    mName = "Rename properties for MSAS";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_PROPERTIES};
  }


  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    //Get the property 
    BaseProperty prop = (BaseProperty)node.getChild(0);
    
    IQueryItem property = prop.getPropertyMetadata();

    // With metadata, the property name is kept and only the external name is set; without it, the
    // property name itself is rewritten.
    if(property != null){
      // Get the property name
      String propName = property.getUniqueName();

      // If the property name is a rsapi keyword, convert it to the mdx keyword
      if(RoleTypeEnum.isRSAPIKeyword(propName))
        propName = RoleTypeEnum.rsapiToMdx(propName);


      if(propName.equals("MEMBER_CAPTION")) {
        prop.setPropertyValue("externalName", "CAPTION");
      }

      if(propName.equals("MEMBER_KEY")) {
        prop.setPropertyValue("externalName", "KEY");
      }

      if(propName.equals("MEMBER_UNIQUE_NAME")) {
        prop.setPropertyValue("externalName", "UNIQUENAME");
      }
    }
    else{
      // Get the property name
      String propName = prop.getPropertyName();


      if(propName.equals("MEMBER_CAPTION")) {
        prop.setPropertyName("CAPTION");
      }

      if(propName.equals("MEMBER_KEY")) {
        prop.setPropertyName("KEY");
      }

      if(propName.equals("MEMBER_UNIQUE_NAME")) {
        prop.setPropertyName("UNIQUENAME");
      }
    }
  }
  

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    // Get the trace
    XQETrace trace = env.getTrace();

    // Ensure the super class condition passes
    if (!super.passesNodeCondition(node, env))
      return false;

    node.throwOnInvalidChildCategories();

    // Confirm we have a base property
    if(node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_BASE_PROPERTY)
    {
      traceNodeCondition(false, "The property is not a base property.", trace);
      return false;
    }
   
    
    // Uses the MDX name here, while apply reads the metadata unique name or the property name, so
    // the two checks may look at different strings.
    String propName = ((BaseProperty)node.getChild(0)).getMDXName();
    
    // The renamed values fail this test on later passes, which keeps the rule from being applied
    // twice.
    if(!(propName.equals("MEMBER_CAPTION") || propName.equals("MEMBER_KEY") || propName.equals("MEMBER_UNIQUE_NAME")))
    {
      traceNodeCondition(false, "The property is not one of the properties that must be renamed.", trace);
      return false;
    }

    traceNodeCondition(true, "Property must be renamed.", trace);
    return true;
  }
}
