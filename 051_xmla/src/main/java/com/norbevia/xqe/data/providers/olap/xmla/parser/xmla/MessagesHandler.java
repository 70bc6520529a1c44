package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessage;
import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.data.providers.olap.xmla.parser.DelegatingComponentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.SimpleLocalNameAdvisor;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A class responsible for handling the <I>Messages</I> portion of an XMLA response.
 * 
 */
public final class MessagesHandler extends ComponentHandlerBase 
{
  /**
   * Flag indicating whether an <I>Messages</I> element has been consumed by this handler.
   */
  private boolean consumedMessages = false;
  
  /**
   * A collection of the messages that represent warnings. Should not be modified directly.
   */
  private List<XMLAMessage> warningMessages = new ArrayList<XMLAMessage>();
  
  /**
   * A collection of the messages that represent errors. Should not be modified directly.
   */
  private List<XMLAMessage> errorMessages = new ArrayList<XMLAMessage>();

  // Registers this handler for elements whose local name is "Messages".
  public void registerAsDelegate(final DelegatingComponentHandler handler) {
    // Matches on local name only, so a Messages element in any namespace is routed here.
    handler.registerDelegate(this, new SimpleLocalNameAdvisor("Messages"));  //$NON-NLS-1$
  }
  
  public boolean hasConsumedMessages() {
    return consumedMessages; 
  }
  
  public int numWarnings() {
    return warningMessages.size(); 
  }
  
  public int numErrors() {
    return errorMessages.size(); 
  }
  
  /**
   * Returns a new array each call, so callers cannot alter the internal list through it; an empty
   * list yields a zero-length array, never null.
   */
  public XMLAMessage[] getWarnings() {
    return warningMessages.toArray(new XMLAMessage[0]); 
  }
  
  public XMLAMessage[] getErrors() {
    return errorMessages.toArray(new XMLAMessage[0]); 
  }

  @Override
  protected void releaseImpl() {
    // Release keeps the consumed flag, unlike reset, which clears it along with both lists.
    warningMessages.clear(); 
    errorMessages.clear(); 
  }

  @Override
  protected void resetImpl() {
    consumedMessages = false; 
    warningMessages.clear();
    errorMessages.clear();
  }

  @Override
  public void consume(XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "Messages");       //$NON-NLS-1$
    // TODO Should this be {urn:schemas-microsoft-com:xml-analysis:root}Messages instead?

    final ChildElementIterator childIter = new ChildElementIterator(reader);
    // Children other than Warning and Error are skipped rather than rejected, so unknown message
    // kinds never fail the parse.
    while (childIter.next()) {
      if (StaxUtil.testOnStartElement(reader, "Warning")) {        //$NON-NLS-1$
        consumeWarning(reader);
      } else if (StaxUtil.testOnStartElement(reader, "Error")) {   //$NON-NLS-1$
        consumeError(reader);
      } else {
        StaxUtil.skipElement(reader);
      }
    }
    
    // Set only after every child is read; if a child throws, the flag stays false.
    consumedMessages = true;
  }
  
  private void consumeWarning(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "Warning");      //$NON-NLS-1$
    // Any of these attributes may be absent, in which case the message carries null for that
    // field.
    final String warningCode = reader.getAttributeValue(null, "WarningCode"); //$NON-NLS-1$
    final String description = reader.getAttributeValue(null, "Description"); //$NON-NLS-1$
    final String source = reader.getAttributeValue(null, "Source");           //$NON-NLS-1$
    final String helpFile = reader.getAttributeValue(null, "HelpFile");       //$NON-NLS-1$

    // Attributes must be read before skipping, because skipping moves the reader off this start
    // element.
    StaxUtil.skipElement(reader);
    final XMLAMessage message = new XMLAMessage(XMLAMessage.MessageTypeEnum.WARNING, warningCode, description, source, helpFile);
    warningMessages.add(message);
  }

  
  private void consumeError(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, "Error");      //$NON-NLS-1$
    final String errorCode = reader.getAttributeValue(null, "ErrorCode"); //$NON-NLS-1$
    final String description = reader.getAttributeValue(null, "Description"); //$NON-NLS-1$
    final String source = reader.getAttributeValue(null, "Source");           //$NON-NLS-1$
    final String helpFile = reader.getAttributeValue(null, "HelpFile");       //$NON-NLS-1$

    StaxUtil.skipElement(reader);
    final XMLAMessage message = new XMLAMessage(XMLAMessage.MessageTypeEnum.ERROR, errorCode, description, source, helpFile);
    errorMessages.add(message);
  }

  
}
