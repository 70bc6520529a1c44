package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityRole;
import com.ibm.cubeservices.mdx.common.Common;

import java.util.List;

/**
 * Query factory for CS.
 */
public class CSQueryFactory
{

    /**
     * Creates a new query on the basis of the cube passed in the parameter. The query may be filtered by query security.
     * <p>Note that query security is actually enabled only if the cube has a security manager, its
     * VisualTotalsEnabled property is set to true and the current user is restricted by some security rule.</p>
     * 
     * @param csCube cube to restrict using query security
     * @param enforceSecurity if true, enforce query security if security is enabled
     * @return query The new query applied on the cube. A <tt>CSQueryFilteredBySecurityRestrictions</tt> instance is returned
     * if security is enabled, otherwise a <tt>CSQuery</tt> instance is returned.
     */
    public CSQuery createInstance(CSBaseCube csCube,
                                  boolean enforceSecurity)
    {
        CSQuery returnValue;
        if (enforceSecurity) // enforce security
        {

            // A filtered query needs all three: a security manager, VisualTotalsEnabled set to
            // true, and the current user listed in some role. The checks are short-circuited, so
            // isUserRestricted runs only once a security manager exists.
            if (isSecurityEnabled(csCube) && isVisualTotalsEnabled(csCube) && isUserRestricted(csCube))
            {
                returnValue = new CSQueryFilteredBySecurityRestrictions(csCube);
            }
            else
            {
                // If any of the three conditions fails, a plain query is used even when security
                // is requested.
                returnValue = new CSQuery(csCube.getSchema(), csCube.getModelCube());
            }

        }
        else
        {
            returnValue = new CSQuery(csCube.getSchema(), csCube.getModelCube());
        }

        return returnValue;
    }

    /**
     * Creates a new query on the basis of the cube passed in the parameter. The query may be filtered by query security.
     * <p>Note that query security is actually enabled only if the cube has a security manager, its
     * VisualTotalsEnabled property is set to true and the current user is restricted by some security rule.</p>
     * 
     * @param csCube cube to restrict using query security
     * @param enforceSecurity if true, enforce query security if security is enabled
     * @param isAsymmetricMeasure if the query contains an asymmetric measure
     * @return query The new query applied on the cube. A <tt>CSAsymmetricQuery</tt> instance is returned
     * if <tt>isAsymmetricMeasure</tt> is true, otherwise the {@link #createInstance(CSBaseCube, boolean)} method is called.
     */
    public CSQuery createInstance(CSBaseCube csCube,
        boolean enforceSecurity,
        boolean isAsymmetricMeasure)
    {
        CSQuery returnValue;

        // Asymmetric measures get the asymmetric query first, whatever enforceSecurity says, so no
        // security filtering is applied.
        if (isAsymmetricMeasure)
        {
            returnValue = new CSAsymmetricQuery(csCube.getSchema(), csCube.getModelCube());
        }
        else
        {
            returnValue = createInstance(csCube, enforceSecurity);
        }

        return returnValue;
    }

    /**
     * Returns if query security is enabled on the cube.
     * @param csCube cube to retrieve the property from
     * @return true if query security is enabled
     */
    private boolean isSecurityEnabled(CSBaseCube csCube)
    {
        // Security is enabled when the cube has a security manager.
        return csCube.getSecurityManager(csCube.getProvider()) != null;
    }

    /**
     * Returns if VisualTotalsEnabled property is set to true.
     * <p>
     * Note: When VisualTotalsEnabled property is set to true, the user will NOT be able to see the total values at
     * the intersection which have some leaf cells not visible to the user
     * </p>
     * @param csCube cube to retrieve the property from
     * @return true, if the property VisualTotalsEnabled is enabled, otherwise false
     */
    private boolean isVisualTotalsEnabled(CSBaseCube csCube)
    {
        // Boolean flag to indicate if VisualTotals are enabled by default.
        Object visualTotalsEnabledPropertyValue = csCube.getProperty("VisualTotalsEnabled");

        /*
         * Parameter "VisualTotalsEnabled" is optional. When it is set to "true", cell-level
         * security must be observed by the CS server when computing the visible cells. That
         * means users will NOT be able to see the total values at the intersection which
         * have some leaf cells not visible to the user. Parameter "VisualTotalsEnabled" can
         * be set either to "true" or to "false".
         */
        boolean returnValue = (visualTotalsEnabledPropertyValue != null &&
                               Boolean
                               .TRUE
                               .toString()
                               .equalsIgnoreCase(visualTotalsEnabledPropertyValue.toString()));

        // True only for a value whose string form is "true" in any case; a missing value or
        // anything else gives false.
        return returnValue;
    }

    /**
     * Checks whether the user is restricted by any security rule for this cube.
     * @param csCube cube to check
     * @return if the user is restricted by any security rule for this cube
     */
    private boolean isUserRestricted(CSBaseCube csCube)
    {
        // Needs a local session with query data; a null session or info data would throw a
        // NullPointerException.
        QueryContext infoData = Common.getLocal().getInfoData();
        String userName = infoData.getUserName();
        // The assert runs only when assertions are enabled; otherwise a null user name gives no
        // match.
        assert userName != null;
        boolean returnValue = false;
        SecurityManagerInterface securityManager = csCube.getSecurityManager(csCube.getProvider());
        List roles = securityManager.getRoles();
        int roleSize = roles.size();

        // Stops at the first role that lists the user.
        for (int i = 0; i < roleSize; i++)
        {
            SecurityRole role = (SecurityRole)roles.get(i);

            if (isMember(userName, role))
            {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    private boolean isMember(String userName, SecurityRole role)
    {
        // A role with no users array matches no one.
        String[] users = role.getUsers();

        if (users != null)
        {
            for (int i = 0; i < users.length; i++)
            {
                // An exact, case-sensitive name match; group membership is not checked here.
                if (userName.equals(users[i]))
                {
                    return true;
                }
            }
        }

        return false;
    }

}
