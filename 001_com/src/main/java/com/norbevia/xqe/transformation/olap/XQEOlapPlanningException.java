package com.norbevia.xqe.transformation.olap;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * The base class of XQE Planning exceptions.
 */
public abstract class XQEOlapPlanningException extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;

    /** 
     * Creates a new XQEOlapPlanningException exception with the specified detail*
     *  
     * @param cause_in The exception that caused this exception to be thrown
     */
    public XQEOlapPlanningException(Throwable cause_in)
    {
        super(cause_in);
    }
    
    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in the message key of the exception
     */
    public XQEOlapPlanningException(IMessageKey.Param0 xqeMsg_in)
    {
        super(xqeMsg_in);
    }

    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in the message key of the exception
     * @param arg0_in the first argument to insert into the message template
     */
    public XQEOlapPlanningException(IMessageKey.Param1 xqeMsg_in, 
                                         String arg0_in)
    {
        super(xqeMsg_in, arg0_in);
    }


    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail*
     *  
     * @param xqeMsg_in the message key of the exception
     * @param cause_in The exception that caused this exception to be thrown
     * @param arg0_in The insert to the message template
     */
    public XQEOlapPlanningException(IMessageKey.Param1 xqeMsg_in, 
                                         Throwable cause_in, 
                                         String arg0_in)
    {
        super(xqeMsg_in, cause_in, arg0_in);
    }

    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in      The typesafe exception message key
     * @param arg0_in      String, The contents of the first message parameter
     * @param arg1_in      String, The contents of the second message parameter
     */
    public XQEOlapPlanningException(IMessageKey.Param2 xqeMsg_in,
                                          String arg0_in,
                                          String arg1_in)
    {
        super(xqeMsg_in, arg0_in, arg1_in);
    }

    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail*
     *  
     * @param xqeMsg_in The typesafe exception message key
     * @param cause_in The exception that caused this exception to be thrown
     * @param arg0_in Object, The contents of the first mesage parameter
     * @param arg1_in Object, The contents of the second mesage parameter
     */
    public XQEOlapPlanningException(IMessageKey.Param2 xqeMsg_in, 
                                         Throwable cause_in,
                                         Object arg0_in,
                                         Object arg1_in)
    {
        super(xqeMsg_in, cause_in, arg0_in, arg1_in);
    }   
    
    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in The typesafe exception message key
     * @param arg0_in Object, The contents of the first mesage parameter
     * @param arg1_in Object, The contents of the second mesage parameter
     * @param arg2_in Object, The contents of the third message parameter
     */
    public XQEOlapPlanningException(IMessageKey.Param3 xqeMsg_in,
                                          Object arg0_in,
                                          Object arg1_in,
                                          Object arg2_in)
     {
         super(xqeMsg_in, arg0_in, arg1_in, arg2_in);
     }


    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in The typesafe exception message key
     * @param arg0_in Object, The contents of the first mesage parameter
     * @param arg1_in Object, The contents of the second mesage parameter
     * @param arg2_in Object, The contents of the third message parameter
     * @param arg3_in Object, The contents of the fourth message parameter
     */
    public XQEOlapPlanningException(IMessageKey.Param4 xqeMsg_in,
                                          Object arg0_in,
                                          Object arg1_in,
                                          Object arg2_in,
                                          Object arg3_in)
        {
        super(xqeMsg_in, arg0_in, arg1_in, arg2_in, arg3_in);
        }

    /**
     * Creates a new XQEOlapPlanningException exception with the specified detail
     *
     * @param xqeMsg_in The typesafe exception message key
     * @param arg0_in Object, The contents of the first mesage parameter
     * @param arg1_in Object, The contents of the second mesage parameter
     * @param arg2_in Object, The contents of the third message parameter
     * @param arg3_in Object, The contents of the fourth message parameter
     * @param arg4_in Object, The contents of the fifth message parameter
     */
    public XQEOlapPlanningException(IMessageKey.Param5 xqeMsg_in,
                                          Object arg0_in,
                                          Object arg1_in,
                                          Object arg2_in,
                                          Object arg3_in,
                                          Object arg4_in)
        {
        super(xqeMsg_in, arg0_in, arg1_in, arg2_in, arg3_in, arg4_in);
        }
    
    /**
     * @param cause     - The message of this exception
     */
	public XQEOlapPlanningException(XQEMessage cause)
	{
		super (cause);
	}

}
