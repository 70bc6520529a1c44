package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryGroup;

/**
 *  ROLAP variant of the V5 provider query group.
 */
public class ROLAPQueryGroup extends V5ProviderQueryGroup
{

}
