/*
 * Iterator over JSON items that adds release, called once reading is done.
 */
package com.norbevia.xqe.data.json;

import java.util.Iterator;

public interface JSONReader extends Iterator<Object> 
{        
    void release();
}
