package com.ibm.cognos.internal.relmd.xmlapi;

import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.SAXException;

/**
 * Reads a document with SAX and reports its elements to an XmlContentHandler. Tag names lose their
 * namespace prefix; attributes are kept when they carry the element's prefix or none. When the
 * handler rejects an element, its content is skipped and its end is not reported.
 */
public class XmlReader
{
	private final XmlContentHandler m_contentHandler;

	public XmlReader(XmlContentHandler contentHandler)
	{
		m_contentHandler = contentHandler;
	}

	public void read(InputStream is) throws SAXException, IOException, ParserConfigurationException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness, qName keeps its prefix and localName may be empty, so names
		// are split by hand below.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// Secure processing makes the parser cap entity expansion and similar resource use.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// A fresh adapter is made for every call, so skip depth and buffered text never carry over
		// from an earlier or failed parse.
		factory.newSAXParser().parse(new InputSource(is), new SaxAdapter());
	}

	private class SaxAdapter extends DefaultHandler
	{
		/** depth inside a rejected element; 0 while reading */
		private int m_skipDepth = 0;
		/**
		 * SAX may split one run of text over several characters calls; the pieces gather here
		 * until the next tag.
		 */
		private final StringBuilder m_text = new StringBuilder();

		/**
		 * An empty source lets parsing continue, with external content resolving to nothing.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			// no external entities or DTDs are read
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			// Inside a rejected element only nesting is counted. Rejecting <a><b/></a> takes the
			// depth 1, 2, 1, 0, and the end of a is swallowed too.
			if (m_skipDepth > 0)
			{
				m_skipDepth++;
				return;
			}
			// Text before this tag belongs to the element still open, so it is handed over before
			// the new element begins.
			flushText();
			// A leading colon (colon == 0) is not taken as a prefix, so the whole name is kept.
			int colon = qName.indexOf(':');
			String prefix = colon > 0 ? qName.substring(0, colon) : null;
			String tagName = colon > 0 ? qName.substring(colon + 1) : qName;
			XmlAttributeGroup attributeGroup = new RelmdAttributeGroup(attributes, prefix, true);
			XmlContentHandler.EElementRule rule = m_contentHandler.elementBegin(tagName, attributeGroup);
			// The element's preceding text was flushed above, so nothing of a rejected element
			// reaches the handler.
			if (XmlContentHandler.EElementRule.reject.equals(rule))
				m_skipDepth = 1;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (m_skipDepth > 0)
			{
				m_skipDepth--;
				return;
			}
			// Flushed first, so an element's last piece of text arrives before its elementEnd.
			flushText();
			int colon = qName.indexOf(':');
			m_contentHandler.elementEnd(colon > 0 ? qName.substring(colon + 1) : qName);
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (m_skipDepth == 0)
				m_text.append(ch, start, length);
		}

		private void flushText()
		{
			if (m_text.length() > 0)
			{
				m_contentHandler.elementText(m_text.toString());
				m_text.setLength(0);
			}
		}
	}
}
