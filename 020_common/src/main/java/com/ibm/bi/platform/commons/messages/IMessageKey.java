/*
 * Declares the contract for message keys: a key names its bundle entry, bundle file and error
 * code, and nested subinterfaces add a buildMessage method whose fixed parameter count sets how
 * many arguments that key's message takes, from zero to ten.
 */
package com.ibm.bi.platform.commons.messages;

/**
 * A message's key: its name in the resource bundle named by getBundleFileName, and the error code
 * shown before its text (empty for none). A key of type ParamN builds messages of N arguments.
 */
public interface IMessageKey {

    String getName();

    String getBundleFileName();

    String getErrorCode();

    /**
     * Because each subinterface declares exactly one buildMessage arity, a caller holding a key
     * typed as ParamN can only pass N arguments, so the count is checked at compile time.
     */
    interface Param0 extends IMessageKey {
        Message buildMessage();
    }

    interface Param1 extends IMessageKey {
        Message buildMessage(Object arg1);
    }

    interface Param2 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2);
    }

    interface Param3 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3);
    }

    interface Param4 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4);
    }

    interface Param5 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5);
    }

    interface Param6 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6);
    }

    interface Param7 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7);
    }

    interface Param8 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8);
    }

    interface Param9 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9);
    }

    /**
     * Ten is the highest arity declared here, so a message needing eleven or more arguments has no
     * matching subinterface.
     */
    interface Param10 extends IMessageKey {
        Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10);
    }
}
