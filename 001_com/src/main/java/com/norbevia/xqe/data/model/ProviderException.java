package com.norbevia.xqe.data.model;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Represents any exception thrown by a data provider or the data provider infrastructure
 * to indicate a problem which should be reported in the query's warning list (possibly
 * at error level).  If the thrown exception should not be reported on the warning list,
 * then {@link XQERuntimeException} should be used instead.
 * 
 * Exceptions of this type should have a message key, presented to the constructor as an 
 * IMessageKey.ParamN instance, which is used to generate a readable warning message,
 * optionally together with an encapsulated cause.  The ParamN specification allows for
 * up to six elements to be used as tokens in the generation of the warning message.
 */
public abstract class ProviderException extends XQERuntimeException
{

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception without a message key; only available to subclasses.
     */
    protected ProviderException()
    {
        // Leaves the message key unset, so a subclass using this form must make the problem
        // reportable some other way; only the protected access limits it to subclasses.
        super();
    }
    
    /**
     * Constructs the exception, encapsulating the given cause.
     * 
     * @param aError wrapped error/exception thrown
     */
    protected ProviderException ( final Throwable aError )
    {
        // Carries the cause only, with no message key; the readable warning then depends on how
        // the superclass handles a keyless exception.
        super(aError);
    }

    /**
     * Constructs the exception with a {@link IMessageKey.Param0} type.
     * 
     * @param aKey The static, constant text message key for this exception
     */
    protected ProviderException( final IMessageKey.Param0 aKey)
    {
    	// The key type fixes the argument count at compile time, so a Param0 key cannot be paired
    	// with message tokens by mistake.
    	super(aKey);
    }

    /**
     * Constructs the exception with a {@link IMessageKey.Param1} type.
     * 
     * @param aKey The text message template with a single string element
     * @param aMsgArg1 the first string in the message
     */
    protected ProviderException( final IMessageKey.Param1 aKey, 
                                   final String aMsgArg1)
    {
    	// A single String token; passing the wrong key arity is rejected by overload resolution
    	// rather than at message formatting time.
    	super(aKey, aMsgArg1);
    }

    /**
     * Constructs the exception with a {@link IMessageKey.Param2} type.
     * 
     * @param aKey The text message template with two string elements
     * @param aMsgArg1 the first string in the message
     * @param aMsgArg2 the second string in the message
     */
    protected ProviderException( final IMessageKey.Param2 aKey, 
                                   final String aMsgArg1,
                                   final String aMsgArg2)
    {
        // Both tokens are Strings here, unlike the Object tokens of the cause-carrying Param2
        // form.
        super(aKey, aMsgArg1, aMsgArg2);
    }

    /**
     * Constructs the exception with a {@link IMessageKey.Param2} type and three string arguments.
     * 
     * @param aKey The text message template
     * @param aMsgArg1 The first string in the message
     * @param aMsgArg2 The second string in the message
     * @param aMsgArg3 The third string in the message
     */
    protected ProviderException( final IMessageKey.Param2 aKey, 
    							 final String aMsgArg1,
    							 final String aMsgArg2,
    							 final String aMsgArg3)
    {
        // Pairs a Param2 key with three String tokens, so the key's arity and the token count
        // differ; the superclass decides what the third token does for a two-element template.
        super(aKey, aMsgArg1, aMsgArg2, aMsgArg3);
    }
    
    /**
     * Constructs the exception with a {@link IMessageKey.Param3} type.
     * 
     * @param aKey The text message template with three Object elements
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     * @param aMsgArg3 The third argument
     */
    protected ProviderException(final IMessageKey.Param3 aKey,
                                  final Object aMsgArg1,
                                  final Object aMsgArg2,
                                  final Object aMsgArg3)
    {
        // Tokens are Objects, so non-string values reach the superclass unconverted and are turned
        // to text only when the message is built.
        super(aKey, aMsgArg1, aMsgArg2, aMsgArg3);
    }


    /**
     * Constructs the exception with a {@link IMessageKey.Param0} type and an encapsulated cause.
     * 
     * @param aKey The text message template with no arguments
     * @param aCause the encapsulated cause
     */
    protected ProviderException( final IMessageKey.Param0 aKey,
    		                      final Throwable aCause )
    {
        // The cause comes before any message tokens in every cause-carrying form, which keeps it
        // from being mistaken for a token argument.
        super(aKey, aCause);
    }


    /**
     * Constructs the exception with a {@link IMessageKey.Param1} type and an encapsulated cause.
     * 
     * @param aKey The text message template with a single string element
     * @param aCause the encapsulated cause
     * @param aMsgArg1 the first string in the message
     */
    protected ProviderException( final IMessageKey.Param1 aKey,
    		                      final Throwable aCause,
                                  final String aMsgArg1 )
    {
        // Argument order is key, cause, then token; reordering would silently pick a different
        // overload or fail to compile.
        super(aKey, aCause, aMsgArg1);
    }
    
    /**
     * Constructs the exception with a {@link IMessageKey.Param2} type and an encapsulated cause.
     * 
     * @param aKey The text message template with two Object elements
     * @param aCause the encapsulated cause
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     */
    protected ProviderException(final IMessageKey.Param2 aKey,
	    						      final Throwable aCause,
			                      final Object aMsgArg1,
			                      final Object aMsgArg2)
    {
    	// Object tokens with a cause; a String passed here still binds to this overload only when
    	// a Throwable is also given second.
    	super(aKey, aCause, aMsgArg1, aMsgArg2);
    }
    
    /**
     * Constructs the exception with a {@link IMessageKey.Param3} type and an encapsulated cause.
     * 
     * @param aKey The text message template with three Object elements
     * @param aCause the encapsulated cause
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     * @param aMsgArg3 The third argument
     */
    protected ProviderException(final IMessageKey.Param3 aKey,
		                              final Throwable aCause,
		                              final Object aMsgArg1,
		                              final Object aMsgArg2,
		                              final Object aMsgArg3)
    {
        // Three tokens plus cause is the widest cause-carrying form; keys of four or more elements
        // have no constructor that takes a cause.
        super(aKey, aCause, aMsgArg1, aMsgArg2, aMsgArg3);
    }

    /**
     * Corresponds to the {@link IMessageKey.Param4} type.
     * Constructs the exception when no cause is specified and there are four arguments in the message.
     * 
     * @param aKey The text message template with four Object elements
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     * @param aMsgArg3 The third argument
     * @param aMsgArg4 The fourth argument
     */
    public ProviderException(final IMessageKey.Param4 aKey,
                             final Object aMsgArg1,
                             final Object aMsgArg2,
                             final Object aMsgArg3,
                             final Object aMsgArg4)
    {
        // This and the wider forms are public, unlike the rest, so they can be invoked directly,
        // although the class stays abstract and still needs a subclass.
        super(aKey, aMsgArg1, aMsgArg2, aMsgArg3, aMsgArg4);
    }


    /**
     * Corresponds to the {@link IMessageKey.Param5} type.
     * 
     * @param aKey The text message template with five Object elements
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     * @param aMsgArg3 The third argument
     * @param aMsgArg4 The fourth argument
     * @param aMsgArg5 The fifth argument
     */
    public ProviderException(final IMessageKey.Param5 aKey,
                             final Object aMsgArg1,
                             final Object aMsgArg2,
                             final Object aMsgArg3,
                             final Object aMsgArg4,
                             final Object aMsgArg5)
    {
        // Five Object tokens with no cause.
        super(aKey, aMsgArg1, aMsgArg2, aMsgArg3, aMsgArg4, aMsgArg5);
    }

    /**
     * Constructs the exception with a {@link IMessageKey.Param6} type.
     * 
     * @param aKey The text message template with six Object elements
     * @param aMsgArg1 The first argument
     * @param aMsgArg2 The second argument
     * @param aMsgArg3 The third argument
     * @param aMsgArg4 The fourth argument
     * @param aMsgArg5 The fifth argument
     * @param aMsgArg6 The sixth argument
     */
    public ProviderException(final IMessageKey.Param6 aKey,
                             final Object aMsgArg1,
                             final Object aMsgArg2,
                             final Object aMsgArg3,
                             final Object aMsgArg4,
                             final Object aMsgArg5,
                             final Object aMsgArg6)
    {
        // Six tokens is the widest form, matching the limit stated for the ParamN keys.
        super(aKey, aMsgArg1, aMsgArg2, aMsgArg3, aMsgArg4, aMsgArg5, aMsgArg6);
    }

}
