/*
 * Rewrites MDX base property nodes whose property name ends in ".[_ppdsCode]" so that the name
 * becomes "PPDS_CODE". passesNodeCondition first defers to the PowerCube base check, then rejects
 * nodes with no propertyName or another suffix, tracing each outcome; apply then does the rename
 * on nodes that passed.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class SetPowerCubePropertyName extends PowerCubeTransformation
{
    public SetPowerCubePropertyName()
    {
        super();
        
        mName = "Replace PPDS Property Name ...[_ppdsCode] with PPDS_CODE";
        mPassNumbers = new int[] { 2, 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_PROPERTY };
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // Call the base class first
        if (!super.passesNodeCondition(node, environment))
             return false;
        
        BaseProperty prop = (BaseProperty)node;
        String propName = (String) prop.getPropertyValue("propertyName");
        if (propName == null)
        {
            traceNodeCondition(false, "Base property has no 'propertyName' property.", trace);
            return false;
        }
        // Only the suffix is tested, so any prefix matches, for example "[Products].[_ppdsCode]".
        if (!propName.endsWith(".[_ppdsCode]"))
        {
            traceNodeCondition(false, "Base property is not _ppdsCode.", trace);
            return false;
        }
        
        traceNodeCondition(true, "Base property will be translated.", trace);
        
        return true;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Replace the property name with the PPDS code property
        BaseProperty prop = (BaseProperty) node;
        // The whole name, prefix included, is replaced, so "[Products].[_ppdsCode]" becomes
        // "PPDS_CODE"; apply does no checks of its own and relies on passesNodeCondition having
        // returned true.
        prop.setPropertyValue("propertyName", "PPDS_CODE");
    }
}
