/*
 * Defines message keys that resolve against the xqejavamsgs_not_retranslatable bundle with the key
 * prefix "XQE". One private key class exists per parameter count, so a key's type fixes how many
 * arguments it takes. The only key declared is LOC_KEY_SUFFIX, a zero-parameter key whose name is
 * also "LOC_KEY_SUFFIX".
 */
package com.norbevia.xqe.exception;

/**
 * Message keys of the bundle that is not retranslated.
 * <strong>THIS FILE IS NOT RETRANSLATABLE!</strong>
 */
public class XQEMessageKeys_not_retranslatable
{
    /**
     * A key is identified only by its name. toString and getName both return that name, so usage
     * indicators built from toString and lookups by getName see the same string.
     */
    private static class MessageKey implements IMessageKey
    {
        public MessageKey(String nam)
        {
            name = nam;
        }

        public String toString()
        {
            return name;
        }

        public String getName()
        {
            return name;
        }

        private String name;

        /**
         * Every key of this class points at the same bundle, whatever its name.
         */
        @Override
		public String getBundleFileName() 
        {
        	return "xqejavamsgs_not_retranslatable";
		}

        @Override
		public String getBundleKeyPrefix() 
        {
        	return "XQE";
		}
    }

    /**
     * The subclasses add only the ParamN marker interface, which lets constructors such as those
     * of XQEException accept a key only together with the matching number of arguments.
     */
    private static class MessageKey0Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param0
    {
        public MessageKey0Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey1Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param1
    {
        public MessageKey1Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey2Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param2
    {
        public MessageKey2Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey3Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param3
    {
        public MessageKey3Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey4Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param4
    {
        public MessageKey4Param(String name)
        {
            super(name);
        }
    }

    private static class MessageKey5Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param5
    {
        public MessageKey5Param(String name)
        {
            super(name);
        }
    }
    
    private static class MessageKey6Param extends XQEMessageKeys_not_retranslatable.MessageKey implements IMessageKey.Param6
    {
        public MessageKey6Param(String name)
        {
            super(name);
        }
    }
    
    /* 
     * LOCALE KEY SUFFIX
     */
    public static final IMessageKey.Param0 LOC_KEY_SUFFIX = new XQEMessageKeys_not_retranslatable.MessageKey0Param("LOC_KEY_SUFFIX");    
}
