/*
 * Base for translators that write markup into a recording stream writer made at construction and
 * read it back as a string through getStringResults. The constructor calls initialize, then
 * initializeStreamWriter, so subclass overrides of these run before subclass fields are set.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.translator;

import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.StaxBurner;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public abstract class BaseTranslator {
	protected Locale mlocale;
	protected XMLRecorderStreamWriter mxmlWriter = null;

	protected BaseTranslator(Locale locale) throws XMLStreamException {
		initialize(locale);
	}

	protected void initialize(Locale locale) {
		mlocale = locale;
		initializeStreamWriter();
	}

	protected void initializeStreamWriter() {
		mxmlWriter = new XMLRecorderStreamWriter();
	}

	public String getStringResults() {
		String sResults = null;
		try {
			sResults = StaxBurner.asString(mxmlWriter);
			// Output that is only an empty full-width table counts as no result and returns null.
			if ("<table width=\"100%\" />".equals(sResults)) {
				sResults = null;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return sResults;
	}

	public abstract void translate() throws XMLStreamException;

}
