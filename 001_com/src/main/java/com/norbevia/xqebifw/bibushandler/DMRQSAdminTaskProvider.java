/*
 * Registers the DMR provider type, passing its options unchanged to the inherited admin task
 * provider.
 */
package com.norbevia.xqebifw.bibushandler;

import org.dom4j.Element;

public class DMRQSAdminTaskProvider extends LOLAPQSAdminTaskProvider {
    
    public static final String PROVIDER_TYPE = "DMR";

    public DMRQSAdminTaskProvider(Element options) {
        super(options);
    }

}
