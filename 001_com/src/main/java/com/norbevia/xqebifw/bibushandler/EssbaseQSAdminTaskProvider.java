/*
 * Gives the ESSBASE provider type the LOLAP provider's behaviour, passing the options element
 * through unchanged.
 */
package com.norbevia.xqebifw.bibushandler;

import org.dom4j.Element;

public class EssbaseQSAdminTaskProvider extends LOLAPQSAdminTaskProvider {
    public static final String PROVIDER_TYPE = "ESSBASE";

    public EssbaseQSAdminTaskProvider(Element options) {
        super(options);
    }
}
