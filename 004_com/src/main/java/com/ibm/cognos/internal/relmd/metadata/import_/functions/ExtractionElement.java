/*
 * Serves as the base for import function elements whose XML tag is the function type's text, and
 * by default reports no child elements.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ExtractionElement 
        extends RelmdElement {
    public ExtractionElement(ImportMetadataFunction.EImportFunctionType extractionFunctionType) {
        super(extractionFunctionType.toString());
    }
    
    /**
     * valueOf turns the tag name back into the enum, which works only when the type's toString
     * equals its constant name; otherwise it throws IllegalArgumentException.
     */
    public ImportMetadataFunction.EImportFunctionType importFunctionType() {
        ImportMetadataFunction.EImportFunctionType importFunctionType =
                ImportMetadataFunction.EImportFunctionType.valueOf(getTagName());
        return importFunctionType;
    }
        
    @Override
    public Collection<? extends XmlElement> childElements() {
        // Returns a new empty list on each call, so subclasses that have children must override
        // this.
        Collection<? extends XmlElement> childElements = new ArrayList<XmlElement>();
        return childElements;
    }
}
