/*
 * Wraps one browsed database object as a browsedObject XML element, storing the name as a required
 * attribute and the description as an optional one, and reads both back from those attributes.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowsedObject;

public class BrowseObject extends RelmdElement implements BrowsedObject {

    public BrowseObject( String name, String description ) {
        super( "browsedObject" );
        addAttribute( "name", name );
        addOptionalAttribute( "description", description );
    }

    @Override
    public String description() {
        return attributeValue( "description" );
    }

    @Override
    public String objectName() {
        return attributeValue( "name" );
    }

}
