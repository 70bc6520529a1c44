/*
 * Factory that builds an IXQEPersist object from a dom4j element, given the restore context.
 */
package com.norbevia.xqe.ast;

import org.dom4j.Element;

public interface IXQEPersistCreate {
    
    public IXQEPersist create( XQERestoreContext aContext, Element anElement );
}
