/*
 * Reads one element by passing each child element to the first registered handler whose advisor
 * accepts it, and skipping the children that no advisor accepts. Registrations keep insertion
 * order, so when two advisors match, the earlier one wins. Each delegate is also added as a
 * sub-handler, so reset and release on this handler reach every delegate. The consumed flag shows
 * that consume has run since the last reset.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DelegatingComponentHandler 
    extends ComponentHandlerBase
{

    /**
     * Optional expected name of the element at the cursor. The namespace is used only when a local
     * name is also set.
     */
    private String requiredNamespaceURI = null;
    private String requiredLocalName = null;
    private final List<DelegateRegistration> registrations = new ArrayList<DelegateRegistration>();
    private boolean consumed = false;
    
    public DelegatingComponentHandler()
    { }
    
    public boolean hasConsumed()
    {
        return consumed;
    }
    
    public String getRequiredNamespaceURI()
    {
        return requiredNamespaceURI;
    }
    
    public void setRequiredNamespaceURI(String theRequiredNamespaceURI)
    {
        this.requiredNamespaceURI = theRequiredNamespaceURI;
    }
    
    public String getRequiredLocalName()
    {
        return requiredLocalName;
    }
    
    public void setRequiredLocalName(String theRequiredLocalName)
    {
        this.requiredLocalName = theRequiredLocalName;
    }
    
    /**
     * Both arguments must be non-null. Registering the same handler twice adds two registrations
     * but only one sub-handler entry, because the sub-handlers are kept in a set.
     */
    public void registerDelegate(ComponentHandlerBase theHandler, 
        IDelegationAdvisor theAdvisor)
    {
        if(null== theHandler)
            throw new IllegalArgumentException("theHandler was null");
        if (null == theAdvisor)
            throw new IllegalArgumentException("theAdvisor was null");
        
        registrations.add(new DelegateRegistration(theHandler, theAdvisor));
        registerSubHandler(theHandler);
    }
    
    /**
     * Handlers are compared with equals, and only the first matching registration is removed
     * before the handler is dropped from the sub-handlers.
     */
    public void unregisterDelegate(ComponentHandlerBase theHandler)
    {
        for (Iterator<DelegateRegistration> it = registrations.iterator(); it.hasNext(); )
        {
            DelegateRegistration reg = it.next();
            if (reg.getHandler().equals(theHandler))
            {
                it.remove();
                break;
            }
        }
        
        unregisterSubHandler(theHandler);
    }
    
    protected void releaseImpl()
    {
        // The base release has already released every delegate before it calls this, so only the
        // list itself is left to clear.
        registrations.clear();
    }
    
    protected void resetImpl()
    {
        consumed = false;
    }
    
    public void consume(XMLStreamReader cursor)
        throws XMLStreamException
    {
        // make sure the current event is a start element and, if a required
        // name has been specified, it matches it correctly
        if (null != requiredLocalName)
        {
            if (null != requiredNamespaceURI)
            {
                QName expectedName = new QName(requiredNamespaceURI, requiredLocalName);
                assertAtStartElement(cursor, expectedName);
            }
            else
                assertAtStartElement(cursor, requiredLocalName);
        }
        else
            assertAtStartElement(cursor);
        
        // Set before any child is read, so it is already true if a delegate throws partway
        // through.
        consumed = true;
        
        ChildElementIterator childIter = new ChildElementIterator(cursor);
        while (childIter.next())
        {
            boolean handled = false;
            
            // Advisors are asked in registration order and the first one that accepts gets the
            // child, so a narrower advisor must be registered before a broader one that also
            // matches.
            for (DelegateRegistration registration : registrations)
            {
                if (registration.getAdvisor().canDelegate(cursor))
                {
                    handled = true;
                    registration.getHandler().consume(cursor);
                    break;
                }
            }
            
            // A child that no advisor accepts is skipped as a whole, so the loop moves on to the
            // next sibling.
            if (!handled)
                StaxUtil.skipElement(cursor);
        }
        
        
    }
    
    /**
     * Ties a handler to the advisor that decides which children it receives. Both fields are
     * final.
     */
    private final static class DelegateRegistration
    {
        private final ComponentHandlerBase handler;
        private final IDelegationAdvisor advisor;
        
        DelegateRegistration(ComponentHandlerBase theHandler, IDelegationAdvisor theAdvisor)
        {
            this.handler = theHandler;
            this.advisor = theAdvisor;
        }
        
        public ComponentHandlerBase getHandler()
        {
            return handler;
        }
        
        public IDelegationAdvisor getAdvisor()
        {
            return advisor;
        }
    }

}
