/*
 * TM1 level that hands its name, owning TM1 hierarchy and model level to the generic level and
 * adds no behavior of its own.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPLevel;

public class LOLAPTM1Level extends LOLAPLevel
{

    public LOLAPTM1Level(String name, LOLAPTM1Hierarchy lolaptm1Hierarchy, ILevel theModelLevel)
    {
        super(name, lolaptm1Hierarchy, theModelLevel);
    }

}
