/*
 * XMAQuery variant that differs only by reporting the XMAFUNCTIONQUERY type code.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMAFunctionQuery extends XMAQuery {
    private static final long serialVersionUID = 1L;
    public int getType() {
        return XNodeTypeEnum.XMAFUNCTIONQUERY;
    }
}
