package com.norbevia.ccl4j.bibus;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The passport a browser carries in its passport cookie.
 */
public interface CAMCookie
{
    /**
     * The passport ID, whichever form the cookie value had.
     */
    public String getPassportID();

    /**
     * The passport as the CAM element of a BI bus header.
     */
    public Element asXML() throws DocumentException;
}
