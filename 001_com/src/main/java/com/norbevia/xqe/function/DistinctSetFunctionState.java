/*
 * Base for set-function state that can drop duplicate inputs before aggregating them. When the
 * state is not distinct, iterate passes each input straight to iterateImpl. When it is distinct,
 * iterate buffers inputs in a DuplicateValueEliminator, and getResult replays the values that
 * eliminator yields through iterateImpl before calling getResultImpl. getResult and terminate both
 * release the eliminator, so a caller should end each group with one of them.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.util.DuplicateValueEliminator;

public abstract class DistinctSetFunctionState implements ISetFunctionState
{
	/**
	 * False unless the three-argument constructor sets it, so states built with the no-argument
	 * constructor aggregate every input directly.
	 */
	private boolean distinct;
    protected DuplicateValueEliminator dupe;
    
    public DistinctSetFunctionState()
    {
    	
    }

	public DistinctSetFunctionState(XDataContext context, IDataType type,
			boolean isDistinct) {
		this.distinct = isDistinct;
	}

	public void iterate(XDataContext context, IParameterEvaluator pEvaluator) 
    {
        IValue input = pEvaluator.getParameter(context, 0);
        if (!this.distinct)
        {
            this.iterateImpl(context, input);
            return;
        }

        // Created lazily on the first input, so a group with no inputs never allocates one and
        // getResult skips the replay.
        if (this.dupe==null)
        {
            this.dupe = new DuplicateValueEliminator(context);
        }
        
        this.dupe.write(input);
    }
    
    protected abstract void iterateImpl(XDataContext context, IValue value);
    
    public void getResult(XDataContext context, IValue value)
    {
        if (!this.distinct)
        {
            this.getResultImpl(context, value);
            return;
        }
        
        if (dupe != null)
        {
            // Reads from the eliminator until next returns null, passing each value to iterateImpl
            // so the aggregate is built only at result time.
            while (true)
            {
                IValue input = dupe.next();
                if (input == null)
                    break;

                this.iterateImpl(context, input);
            }

            this.dupe.release();
            // Clearing the field after release keeps terminate from releasing the same eliminator
            // a second time.
            this.dupe = null;
        }

        this.getResultImpl(context, value);
    }

    protected abstract void getResultImpl(XDataContext context, IValue value);

    public void terminate(XDataContext context) 
    {
        if (this.dupe != null)
        {
            this.dupe.release();
           this.dupe = null;
        }
    }
}
