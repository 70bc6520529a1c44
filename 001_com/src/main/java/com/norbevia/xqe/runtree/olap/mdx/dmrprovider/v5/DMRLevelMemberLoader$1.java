package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

/* package */class DMRLevelMemberLoader$1
{
}
