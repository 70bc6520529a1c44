/*
 * Message keys for the formatting exceptions. Each constant's declared type, Param1 or Param2,
 * fixes how many arguments an exception constructor must pass with it. This lets the compiler
 * reject a key given the wrong number of values. Every key reads its text from the same bundle
 * under the same prefix.
 */
package com.ibm.cognos.qls.format.exception;

import com.norbevia.xqe.exception.IMessageKey;

public class QLSFormattingMessageKeys 
{
	 public static final IMessageKey.Param1 GEN_InternalError = new MessageKey1Param("GEN_InternalError");
	 /**
	  * Takes two arguments: AbstractValueFormat passes the format's data type first and the
	  * value's type second.
	  */
	 public static final IMessageKey.Param2 GEN_TypeMismatch = new MessageKey2Param("GEN_TypeMismatch");
	 public static final IMessageKey.Param1 GEN_InvalidPercentFormat = new MessageKey1Param("GEN_InvalidPercentFormat");
	 public static final IMessageKey.Param1 GEN_InvalidSectionsFormat = new MessageKey1Param("GEN_InvalidSectionsFormat");
	 public static final IMessageKey.Param2 GEN_InvalidICUFormat = new MessageKey2Param("GEN_InvalidICUFormat");
	 public static final IMessageKey.Param1 GEN_InvalidPercentCurrencyFormat = new MessageKey1Param("GEN_InvalidPercentCurrencyFormat");
	 public static final IMessageKey.Param1 GEN_InvalidNumberOfSections = new MessageKey1Param("GEN_InvalidNumberOfSections");
	 public static final IMessageKey.Param1 GEN_InvalidPositivePattern = new MessageKey1Param("GEN_InvalidPositivePattern");
	 public static final IMessageKey.Param1 GEN_InvalidCurrencySymbol = new MessageKey1Param("GEN_InvalidCurrencySymbol");
	 public static final IMessageKey.Param1 GEN_InvalidFormatString = new MessageKey1Param("GEN_InvalidFormatString");

	 
	/**
	 * Base key type. The given name is returned by both getName and toString. The bundle file name
	 * and key prefix are fixed here, so every key subclass looks up its text in one bundle.
	 */
	private static class MessageKey implements IMessageKey
	{
		private String name;
		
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
		
		public String getBundleFileName()
	    {
	        return "qls_formattingmsgs";
	    }
		
		public String getBundleKeyPrefix()
	    {
	        return "QFM";
	    }
	}
	
	/**
	 * Each subclass only adds a ParamN marker. A key can then be handed only to constructors
	 * declared for that number of arguments.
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
