/*
 * Defines message keys for the common OLAP code. Each key carries a name, the resource bundle
 * "xqeodpCommonmsgs" and the prefix "XCM". The IMessageKey.ParamN interface a key implements
 * declares how many message arguments it expects. Only one key is declared, and it takes one
 * argument.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.exception.IMessageKey;

/** A collection of the exception keys used by the common code for OLAP datasources. */
public class CommonMessageKeys
{
    
    /**
     * This key implements Param1, so it fits the CommonRuntimeException constructors that take a
     * single message argument.
     */
    public static final IMessageKey.Param1 GEN_INTERNAL_ERROR =
        new MessageKey1Param("GEN_INTERNAL_ERROR");
    
    /**
     * The base key type: toString and getName both return the name given at construction, and the
     * bundle name and prefix are the same for every key.
     */
    private static class MessageKey implements IMessageKey
    {
        
        private String name;
        
        public MessageKey(String nam)
        {
            this.name = nam;
        }
        
        /** {@inheritDoc} */
        @Override
        public String toString()
        {
            return this.name;
        }
        
        /** {@inheritDoc} */
        public String getName()
        {
            return this.name;
        }
        
        /** {@inheritDoc} */
        public String getBundleFileName()
        {
            return "xqeodpCommonmsgs"; //$NON-NLS-1$
        }
        
        /** {@inheritDoc} */
        public String getBundleKeyPrefix()
        {
            return "XCM";
        }
        
    }
    
    /**
     * The subclasses add no behaviour; each one exists only to attach a different ParamN
     * interface, so the argument count is fixed by the key's type.
     */
    private static class MessageKey0Param extends MessageKey implements
        IMessageKey.Param0
    {
        public MessageKey0Param(final String name)
        {
            super(name);
        }
    }
    
    private static class MessageKey1Param extends MessageKey implements
        IMessageKey.Param1
    {
        public MessageKey1Param(final String name)
        {
            super(name);
        }
    }
    

    /**
     * Nothing here creates a key with two or more parameters, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("unused") 
    private static class MessageKey2Param extends MessageKey implements
        IMessageKey.Param2
    {
        public MessageKey2Param(final String name)
        {
            super(name);
        }
    }
    
    @SuppressWarnings("unused") 
    private static class MessageKey3Param extends MessageKey implements
    IMessageKey.Param3
    {
        public MessageKey3Param(final String name)
        {
            super(name);
        }
    }

    @SuppressWarnings("unused") 
    private static class MessageKey4Param extends MessageKey implements
    IMessageKey.Param4
    {
        public MessageKey4Param(final String name)
        {
            super(name);
        }
    }
    
    @SuppressWarnings("unused") 
    private static class MessageKey5Param extends MessageKey implements
    IMessageKey.Param5
    {
        public MessageKey5Param(final String name)
        {
            super(name);
        }
    }
    
    @SuppressWarnings("unused") 
    private static class MessageKey6Param extends MessageKey implements
    IMessageKey.Param6
    {
        public MessageKey6Param(final String name)
        {
            super(name);
        }
    }
    
}
