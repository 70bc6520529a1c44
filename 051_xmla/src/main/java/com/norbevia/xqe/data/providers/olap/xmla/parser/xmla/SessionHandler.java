/*
 * Parses an XMLA Session element and applies it to the session object passed to the constructor.
 * consume reads the SessionId attribute, requires the session to be in state BEGIN, then marks it
 * ESTABLISHED and stores the ID. The handler keeps no parse state of its own, so release and reset
 * do nothing.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.data.providers.olap.xmla.XMLASession;
import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.data.providers.olap.xmla.parser.DelegatingComponentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.SimpleQNameAdvisor;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class SessionHandler extends ComponentHandlerBase 
{
  
  /**
   * A qualified name, so the handler matches Session only in this namespace, not by local name
   * alone.
   */
  private static final QName SESSION = new QName("urn:schemas-microsoft-com:xml-analysis", "Session");  //$NON-NLS-1$//$NON-NLS-2$
  
  private final XMLASession session;
  
  public SessionHandler(final XMLASession theSession) {
    this.session = theSession;  
  }
  
  // Registers this handler for the XMLA Session element.
  public void registerAsDelegate(final DelegatingComponentHandler handler) {
    handler.registerDelegate(this, new SimpleQNameAdvisor(SESSION));
  }

  
  public XMLASession getSession() {
    return session; 
  }
  
  
  @Override
  public void consume(final XMLStreamReader reader) throws XMLStreamException {
    assertAtStartElement(reader, SESSION);
    
    final String sessionId = reader.getAttributeValue(null, "SessionId");      //$NON-NLS-1$
    // A missing SessionId is reported before the state is checked.
    if (null == sessionId) {
      throwMissingAttributeException("Session", "SessionId");        //$NON-NLS-1$//$NON-NLS-2$
    }
    
    // Only BEGIN is accepted, so a second Session element after the session is ESTABLISHED fails
    // here.
    if (XMLASession.SessionState.BEGIN != session.getState()) {
      throw new XMLAException(XMLAMessageKeys.GEN_INTERNAL_ERROR, 
          "Session state was not BEGIN");    //$NON-NLS-1$
    }
    
    session.setState(XMLASession.SessionState.ESTABLISHED);
    session.setSessionId(sessionId);
    
    // The attribute is read before this skip because StAX exposes attributes only while the reader
    // is on the start tag.
    StaxUtil.skipElement(reader);
  }

  @Override
  protected void releaseImpl() {
    // No state to release.
  }

  @Override
  protected void resetImpl() {
    // No state to reset.
  }

}
