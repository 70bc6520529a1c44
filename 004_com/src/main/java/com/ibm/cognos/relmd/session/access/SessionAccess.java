/*
 * Bundles connection parameters with a session, its query rules and its vendor access results. As
 * an XML element, one object describes a whole session access.
 */
package com.ibm.cognos.relmd.session.access;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;

public interface SessionAccess
    extends
        XmlElement,
        ConnectionParameters
{
    public Session session();
    public SessionQueryRules sessionQueryRules();

    public VendorAccessResults vendorAccessResults();}
