/*
 * Resolves a cube's default measure name. execute loads the cube through the session's loader and
 * cube cache, then steps to its measure dimension and that dimension's default hierarchy, raising
 * a TM1RESTODPException when any of them is missing. It returns the hierarchy's default member
 * unique name as a one-element list. The cube name comes from the value stored by setCubeName.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;

import java.util.Collections;
import java.util.List;

/**
 * A query to return the name of the default measure for a cube.
 *
 */
public class CubeDefaultMeasureQuery extends MetadataQuery<String>
{
    /**
     * Read by execute as the key passed to loadCube and as the argument of each error.
     */
    private String  mCubeName; ///< The restricting cube name.

    /**
     * Create an instance from the session.
     *
     * @param session
     */
    public CubeDefaultMeasureQuery( TM1RESTMetadataSession session )
    {
        super(session);
    }

    /**
     * Set the cube name.
     *
     * @param cubeName
     *            The cube name to restrict results.
     */
    public void setCubeName( String cubeName )
    {
        mCubeName = cubeName;
    }

    @Override
    public List<String> execute()
    {
        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        TM1Dimension measureDimension = cube.getMeasureDimension();
        if (null == measureDimension)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NO_MEASURE_DIMENSION, mCubeName);
        }

        TM1Hierarchy measureHier = measureDimension.getDefaultHierarchy();
        if (null == measureHier)
        {
            // The error names the hierarchy the dimension expected, not the cube.
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_NONEXISTANT_HIERARCHY, measureDimension
                .getDefaultHierarchyName());
        }

        String measureUN = measureHier.getDefaultMemberUN();
        // A null or empty default member falls back to the first accessible root's provider unique
        // name, so the default member takes precedence whenever one is set.
        if (null == measureUN || measureUN.length() == 0)
        {
            List<TM1Member> roots = measureHier.getAccessibleRoots();
            if (!roots.isEmpty())
            {
                measureUN = roots.get(0).getProviderUniqueName();
            }
        }

        // With no default member and no accessible roots, the list still has one entry: the null
        // or empty name. It is never an empty list.
        return Collections.singletonList(measureUN);
    }
}
