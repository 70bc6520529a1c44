/*
 * Packages the result of a metadata import as the XML root element importMetadataResult, holding
 * the imported model, the top-level import summary, and the summary collections and schema summary
 * element read from that summary at construction. childElements orders the output as schema
 * summary element, then import summary, then model, and skips any that are null. write streams
 * that tree through an XmlWriter bound to the relmd API schema. Child import summaries added here
 * go into the collection the summary returned, while child schema summaries are not collected.
 */
package com.ibm.cognos.internal.relmd.metadata.import_;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataResult;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummaryElem;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ImportResult
        extends RelmdElement
        implements ImportMetadataResult, ApiSpecification {
    
    private static final long serialVersionUID = 1L;
    private Metadata m_model;
    private ImportSummary m_importSummary;

    public SchemaSummaryElem m_schemaSummaryElem = null;
    public Collection<ImportSummary> m_childImportSummaries = null;
    public Collection<SchemaSummary> m_childSchemaSummaries = null;

    /**
     * The summary must not be null, because its two collections and its schema summary element are
     * read from it here rather than on each call.
     */
    public ImportResult(Metadata relationalMetadata, ImportSummary summary) {
        super("importMetadataResult");
        this.m_model = relationalMetadata;
        this.m_importSummary = summary;
        
        m_childImportSummaries = summary.importSummaryCollection();        
        
        m_childSchemaSummaries = summary.schemaSummaryCollection();
                
        m_schemaSummaryElem = summary.schemaSummaryElem();        
    }

    @Override
    public Metadata metadata() {
        return m_model;
    }

    @Override
    public Collection<? extends XmlElement> childElements() {
        // A fresh list is built on each call, and the order schema summary, import summary, model
        // fixes the order of the written child elements.
        ArrayList<XmlElement> childElementsCollection = new ArrayList<XmlElement>();
        if (m_schemaSummaryElem != null) {
            childElementsCollection.add(m_schemaSummaryElem.asXml());
        }
        
        ImportSummary importSummary = importSummary();
        if (importSummary != null) {
            childElementsCollection.add(importSummary.asXml());
        }
        Metadata metadata = metadata();
        if (metadata != null) {
            childElementsCollection.add(metadata.asXml());
        }
        return childElementsCollection;
    }

    @Override
    public void write(final String schemaLocation, final OutputStream os)
            throws IOException {
        // The writer is given the relmd prefix, the relmdApi.xsd schema name and the caller's
        // schema location, and then serialises this element and its children to the stream.
        final XmlWriter writer =
            new XmlWriter("relmd", "relmdApi.xsd",
                        schemaLocation);
        writer.writeDoc(this, os);
    }

    public final ImportSummary importSummary() {
        return m_importSummary;
    }

    public SchemaSummaryElem schemaSummaryElem() {
        return m_schemaSummaryElem;
    }

    @Override
    public Collection<ImportSummary> importSummaryCollection() {
        return m_childImportSummaries;
    }

    @Override
    public void addChildImportSummary(ImportSummary summary) {
        // Adds into the collection obtained from the summary in the constructor, so this works
        // only if that collection accepts additions.
        m_childImportSummaries.add(summary);
    }

    @Override
    public Collection<SchemaSummary> schemaSummaryCollection() {
        return m_childSchemaSummaries;
    }
    
    @Override 
    public void addChildSchemaSummary(SchemaSummary schemaSummary) {
        // Child schema summaries are not collected here.
    }

}
