/*
 * Defines the ROLAP provider's error message keys as typed constants. Each constant is a
 * MessageKey carrying only its name, and the bundle file and key prefix are fixed for all of them,
 * so every key resolves within the same bundle. The subclass a constant is built from sets which
 * IMessageKey.ParamN interface it has. That static type limits where it can be passed, such as to
 * the Param0 and Param1 constructors of ROLAPRuntimeException.
 */
package com.norbevia.xqe.data.providers.olap.rolap;

import com.norbevia.xqe.exception.IMessageKey;

public class ROLAPMessageKeys 
{	
    /**
     * Param0 keys take no arguments and can be thrown as new ROLAPRuntimeException(key).
     */
    public static final IMessageKey.Param0 ERR_EXECUTE_ERROR = new MessageKey0Param("ERR_EXECUTE_ERROR");
    public static final IMessageKey.Param0 ERR_CONNECT_FAILURE = new MessageKey0Param("ERR_CONNECT_FAILURE");

    /**
     * Param1 keys go with one string argument, matching ROLAPRuntimeException(Param1, String).
     */
    public static final IMessageKey.Param1 ERR_INVALID_CATALOG_NAME = new MessageKey1Param("ERR_INVALID_CATALOG_NAME");
    public static final IMessageKey.Param1 ERR_INVALID_CUBE_NAME = new MessageKey1Param("ERR_INVALID_CUBE_NAME");    
    public static final IMessageKey.Param1 ERR_INVALID_DIMENSION_NAME = new MessageKey1Param("ERR_INVALID_DIMENSION_NAME");
    /**
     * Typed Param2, unlike its neighbours, so neither ROLAPRuntimeException constructor accepts
     * it.
     */
    public static final IMessageKey.Param2 ERR_INVALID_HIERARCHY_NAME = new MessageKey2Param("ERR_INVALID_HIERARCHY_NAME");
    public static final IMessageKey.Param1 ERR_INVALID_MEMBER_NAME = new MessageKey1Param("ERR_INVALID_MEMBER_NAME");
    public static final IMessageKey.Param0 ERR_INVALID_CUBE_OBJECT = new MessageKey0Param("ERR_INVALID_CUBE_OBJECT");
    public static final IMessageKey.Param1 ERR_INVALID_TREE_OP = new MessageKey1Param("ERR_INVALID_TREE_OP");
    public static final IMessageKey.Param1 ERR_INVALID_NAMEDSET_NAME = new MessageKey1Param("ERR_INVALID_NAMEDSET_NAME");
    
    public static final IMessageKey.Param1 ERR_PROPERTY_VALUE_ERROR = new MessageKey1Param("ERR_PROPERTY_VALUE_ERROR");
    
    public static final IMessageKey.Param1 ERR_RELATED_MEMBERS_ERROR = new MessageKey1Param("ERR_RELATED_MEMBERS_ERROR");
    public static final IMessageKey.Param0 ERR_UNSUPPORTED_RESTRICTION_COMBINATION = new MessageKey0Param("ERR_UNSUPPORTED_RESTRICTION_COMBINATION");
    
    /**
     * The name is set once in the constructor and returned by both toString and getName, so a key
     * prints as its bare name.
     */
    private static class MessageKey implements IMessageKey
    {
        private String name;
        
        public MessageKey(String nam)
        {
            this.name = nam;
        }

        @Override
        public String toString()
        {
            return this.name;
        }

        /**
         * @see com.norbevia.xqe.exception.IMessageKey#getName()
         */
        public String getName()
        {
            return this.name;
        }

        /**
         * @see com.norbevia.xqe.exception.IMessageKey#getBundleFileName()
         */
        public String getBundleFileName()
        {
            // The same bundle file name is returned for every key in this class.
            return "xqeodpROLAPmsgs";
        }

        /**
         * @see com.norbevia.xqe.exception.IMessageKey#getBundleKeyPrefix()
         */
        public String getBundleKeyPrefix()
        {
            return "XRP";
        }
    }

	/**
	 * The ParamN subclasses add no code; they exist only to give each constant its ParamN type,
	 * which the compiler checks wherever the key is passed.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{
		public MessageKey0Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{					
		public MessageKey1Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{
		public MessageKey2Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
	{
		public MessageKey3Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
	{
		public MessageKey4Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{
		public MessageKey5Param(String name)
		{
			super(name);
		}
	}

	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param(String name)
		{
			super(name);
		}
	}
}
