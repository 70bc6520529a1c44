/*
 * Turns import result XML into a tree of import summaries and hands other elements to the
 * inherited model-object handling. A stack tracks the open importSummary elements: each new
 * summary becomes a child of the one on top, or the root when the stack is empty. When a closing
 * tag empties the stack, the root summary is passed to the result handler.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelObjectContentHandler;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

import java.util.ArrayList;

public class ImportResultContentHandler extends ModelObjectContentHandler implements XmlContentHandler 
{
	/**
	 * Open importSummary elements in nesting order, where the last entry is the innermost one
	 * still open.
	 */
	ArrayList<ImportSummary> m_summaryStack = new ArrayList<ImportSummary>();
	private ImportMetadataResultHandler m_importResultHandler;
	private ImportSummary m_summaryRoot;

	
	public ImportResultContentHandler(
			ImportMetadataResultHandler importResultHandler)
	{
		super(null, EElementRule.accept, importResultHandler);
		m_importResultHandler = importResultHandler;
	}

	@Override
	public void elementEnd(String tagName) 
	{
		if ("importSummary".equals(tagName)) {
			// An end tag with no matching begin tag leaves nothing to pop.
			if (m_summaryStack.size() == 0)
				throw new IllegalArgumentException("well-formedness error");
			m_summaryStack.remove(m_summaryStack.size() - 1);
			// For nesting root > child, closing child leaves one entry and closing root leaves
			// none, so the whole tree is reported once, at the root's close.
			if (m_summaryStack.size() == 0)
			{
				m_importResultHandler.handleSummary(m_summaryRoot);
			}
		} else 
			super.elementEnd(tagName);	
	}

	@Override
	public EElementRule elementBegin(String tagName,
			XmlAttributeGroup attributeGroup) 
	{
		EElementRule status = EElementRule.accept;
		ExtractionSummary summary = new ExtractionSummary(attributeGroup);
		
		if ("importSummary".equals(tagName)) {
			int summaryStackSize = m_summaryStack.size();
			if (summaryStackSize == 0) {
				// Each new top-level summary replaces the root, so consecutive top-level summaries
				// are each reported at their own close.
				m_summaryRoot = summary;
			} else {
				ImportSummary parentSummary = m_summaryStack.get(summaryStackSize - 1);
				parentSummary.addChildImportSummary(summary);
			}
			m_summaryStack.add(summary);
		} else 
			status = super.elementBegin(tagName, attributeGroup);
		return status;
	}
}
