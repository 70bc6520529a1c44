/*
 * Decides whether a DMR external-name transformation may act on a query node. The node must first
 * pass the base Transformation condition. Its MDX query (the node itself, or its nearest MDX_QUERY
 * ancestor) must then have exactly one from-cube child whose cube is a CubeWrapper. The
 * base-member subclass calls this check before running its own tests.
 */
package com.norbevia.xqe.transformation.olap.provider.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Abstract base class for setting the externalNames of metadata objects for DMR sources.
 */
public abstract class SetDMRExternalMetadataName extends Transformation
{

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment)
    {
        boolean ret = false;
        String traceMsg = null;
        
        XQETrace trace = environment.getTrace();

        // When the base condition fails, this returns at once and records no trace message of its
        // own.
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        // find our mdx query node
        MDXQuery mdxQuery = null;
        if (node.getType() == OLAPNodeTypeEnum.MDX_QUERY)
        {
            mdxQuery = (MDXQuery) node;
        }
        else
        {
            mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        }
        
        
        if (mdxQuery != null)
        {
            // make sure we have one cube and it's a DMR cube.
            IXQEQueryNode[] fromCubes = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
            // Both zero and several from-cubes fail here; for example, a query with two cubes
            // yields false.
            if (fromCubes.length == 1)
            {
                MDXFromCube fromCube = (MDXFromCube) fromCubes[0];
                if (fromCube.getCube() instanceof CubeWrapper)
                {
                    ret = true;
                    traceMsg = "Cube is a CubeWrapper (DMR)";
                }
                else
                {
                    traceMsg = "Cube is not DMR.";

                }
            }
            else
            {
                traceMsg = "MDXQuery node does not have one MDXFromCube child.";

            }

        }
        else
        {
            traceMsg = "Could not find MDXQuery node.";
        }
        
        // Every branch above sets traceMsg, so each outcome past the base check is traced once
        // with its reason.
        traceNodeCondition(ret, traceMsg, trace);
        
        return ret;
    }

}
