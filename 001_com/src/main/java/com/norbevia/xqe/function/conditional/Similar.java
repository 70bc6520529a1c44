/*
 * Tests whether a text expression fully matches a Java regular expression compiled with DOTALL,
 * and sets TRUE, FALSE or null. execute picks one of two paths depending on whether the pattern,
 * and any third escape argument, are literals. The literal path compiles once and keeps the
 * Pattern in the instance field regEx for later calls on this instance. The non-literal path
 * compiles on every call. In both paths a null expression or pattern yields a null result.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.regex.Pattern;

public class Similar extends BooleanFunction
{
    private static final int N_ARGS = 3;
    /**
     * Pattern cached by the literal path; once set it is reused without rereading the pattern
     * text.
     */
    private Pattern regEx;
    /**
     * Each of the three positions accepts the same set of type codes.
     */
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{{1, 45, 55, 56}, {1, 45, 55, 56}, {1, 45, 55, 56}};


    public Similar()
    {
        super("Similar", ACCEPTED_TYPES, false, 2);
    }

    public void execute( XDataContext context, IParameterEvaluator pEvaluator, IValue output )
    	throws XQERuntimeException
    {
    	final int nArgs = pEvaluator.getParameterCount(); 
    	
    	// The cached path is taken only when the pattern is a literal and, with three arguments,
    	// the escape is a literal too; any other shape goes to executeNonLiteral.
    	if ( pEvaluator.isParameterLiteral( 1 ) && nArgs == 2 ) {
    		// optimize for literal pattern
    		executeLiteral( context, pEvaluator, output );
    	}
    	else if ( pEvaluator.isParameterLiteral( 1 ) && nArgs == 3 && pEvaluator.isParameterLiteral( 2 ) ) {
    		// optimize for literal pattern and escape char.
    		executeLiteral( context, pEvaluator, output );
    	}
    	else {
    		// we work with non-literal pattern
    		executeNonLiteral( context, pEvaluator, output );
    	}
    	
    }

    private void executeLiteral( XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg ) 
    	throws XQERuntimeException {

    	final int nArgs = pEvaluator.getParameterCount(); 

    	TextValue expression = (TextValue)pEvaluator.getParameter( context, 0 );
    	TextValue pattern    = (TextValue)pEvaluator.getParameter( context, 1 );
    	TextValue escape     = null;
    	
    	// The output is cast to Value to reach its set method.
    	Value output = (Value) outputArg;

    	// The null checks come before compiling, so a null input never sets regEx.
    	if ( expression.isNull() || pattern.isNull() ) {
    		output.setNull();
    		return;
    	}

    	if ( regEx == null ) {
    		// There is no need to synchronize.  If we have multiple threads
    		// in here for the first time, they will create multiple pattern objects
    		if ( nArgs == 3 ) {
    			// The escape is read and null-checked only here, on the call that compiles the
    			// pattern.
    			escape = (VarcharValue)pEvaluator.getParameter( context, 2 );
    			if ( escape.isNull() ) {
    				output.setNull();
    				return;
    			}
    		}

    		try {
    			// DOTALL lets '.' match line terminators; a syntax error in the pattern is wrapped
    			// as an XQERuntimeException.
    			this.regEx = Pattern.compile(  pattern.getString(), Pattern.DOTALL );
    		}
    		catch ( Exception e ) {
    			throw XQERuntimeException.wrap( e );
    		}
    	}

    	String expr = expression.getString();

    	boolean matched = false;
    	
		try {
			// matches() requires the whole expression to match, so pattern 'ab' gives FALSE for
			// 'abc' while 'ab.*' gives TRUE.
			matched = this.regEx.matcher( expr ).matches();
		}
		catch ( Exception e ) {
			throw XQERuntimeException.wrap( e );
		}

    	if ( matched ) {
    		output.set( BooleanValue.TRUE );
    	} else {
    		output.set( BooleanValue.FALSE );
    	}
    } 

    private void executeNonLiteral( XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg )
    	throws XQERuntimeException {

       	final int nArgs = pEvaluator.getParameterCount();

    	// On this path the arguments are cast to VarcharValue rather than TextValue.
    	VarcharValue expression = (VarcharValue)pEvaluator.getParameter( context, 0 );
    	VarcharValue pattern    = (VarcharValue)pEvaluator.getParameter( context, 1 );
    	VarcharValue escape     = null;
    	
    	Value output = (Value) outputArg;

    	if ( expression.isNull() || pattern.isNull() ) {
    		output.setNull();
    		return;    		
    	}

    	if ( nArgs == 3 ) {
    		escape = (VarcharValue)pEvaluator.getParameter( context, 2 );
    		if ( escape.isNull() ) {
    			output.setNull();
    			return;
    		}
    	}
    	
    	// The pattern is compiled afresh on each call here, and a compile error is not wrapped, so
    	// it surfaces as the regex library's PatternSyntaxException.
    	String expr = expression.getString();

    	// TODO: handle escape char.
    	final Pattern p = Pattern.compile(  pattern.getString(), Pattern.DOTALL );

    	boolean matched = p.matcher(expr).matches();

    	if ( matched ) {
    		output.set( BooleanValue.TRUE );
    	} else {
    		output.set( BooleanValue.FALSE );
    	}
    }
}
