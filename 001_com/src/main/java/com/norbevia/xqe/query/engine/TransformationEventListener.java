package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqeqte.QTEEventListener;
import com.norbevia.xqeqte.QTEPassTransformations;
import com.norbevia.xqeqte.QTETransformationLibrary;
import com.norbevia.xqeqte.QTETransformationLibraryManager;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Receives query-transformation events and turns them into trace output; the bit masks read from
 * the trace level are 1 for general transformation tracing, 4 for tracing every attempted
 * transformation, and 8 for dumping the tree after each transformation.
 */
public class TransformationEventListener implements
		QTEEventListener<IXQEQueryNode, IPlanningEnvironment>
{
	private QTETransformationLibraryManager<IXQEQueryNode, IPlanningEnvironment>	libraryManager;

	public TransformationEventListener(
			QTETransformationLibraryManager<IXQEQueryNode, IPlanningEnvironment> libMgr)
	{
		this.libraryManager = libMgr;
	}

	/**
	 * Opens "queryTransformations" whenever any of the bits in 7 is set; endQueryTransformations
	 * closes it under the same test, so both tests must stay identical or the element is left open
	 * or closed twice.
	 */
	public void beginQueryTransformations(IPlanningEnvironment environment,
			IXQEQueryNode root)
	{
		XQETrace trace = environment.getTrace();
		
		if (isAnyTrackingEnabled(trace))
		{
			trace.beginElement("queryTransformations");
			
			// The seed is recorded only when randomization is on, so a randomized planning run can
			// be reproduced from the trace.
			if (environment.getRandomizeTransformations())
			{
				trace.attribute("randomSeed", environment.getRandomSeed());
			}
		}
		
		// Runs outside the tracking test because it checks bit 1 itself; bit 1 is part of 7, so
		// this dump always lands inside "queryTransformations".
		traceInitialQuery(root, trace);
	}
	
	public void endQueryTransformations(IPlanningEnvironment environment,
			IXQEQueryNode root)
	{
		XQETrace trace = environment.getTrace();

		if (isAnyTrackingEnabled(trace))
		{
			// The final query goes before endElement so it is nested inside
			// "queryTransformations".
			traceFinalQuery(root, trace);
			trace.endElement(); // queryTransformations
		}
	}

	public void beginTransformationPasses(IPlanningEnvironment environment, IXQEQueryNode root)
	{
		// Remember the planning trace writer; each pass may trace to its own writer
		environment.saveCurrentTraceWriter();
	}
	
	/**
	 * Only when a saved writer exists is the current pass writer closed and the saved one
	 * reattached; with no saved writer the current one is left in place.
	 */
	public void endTransformationPasses(IPlanningEnvironment environment, IXQEQueryNode root)
	{
		// Restore the planning trace writer
        XQETrace trace = environment.getTrace();
		Writer planningTraceWriter = environment.getSavedTraceWriter();
		
		if (planningTraceWriter != null && planningTraceWriter != environment.getCurrentTraceWriter())
		{
			closeCurrentTraceWriter(environment);
			setCurrentTraceWriter(trace, environment, planningTraceWriter);
		}
	}

	public void beginPassNumber(IPlanningEnvironment environment,
			IXQEQueryNode root, int passNumber)
	{
        XQETrace trace = environment.getTrace();
		
		if (isAnyTrackingEnabled(trace))
		{
			// Pass 1 still has the planning writer attached, which must stay open for restoration
			// later; from pass 2 on, the previous pass's writer is closed before the new one
			// replaces it.
			if (passNumber > 1)
			{
				closeCurrentTraceWriter(environment);
			}
			
			setCurrentTraceWriter(trace, environment, getPassLogWriter(environment, passNumber));
		}

		// Opened whatever the tracking bits are; the level argument 1 presumably lets the trace
		// decide whether to emit it, and endPassNumber closes it with the same level.
		trace.beginElement(1, "pass");
		trace.attribute(1, "passNumber", passNumber);
	}

	public void endPassNumber(IPlanningEnvironment environment,
			IXQEQueryNode root, int passNumber, 
			int numTransformsAppliedPerPass,
			QTEPassTransformations<IXQEQueryNode, IPlanningEnvironment> passTransformations)
	{
		XQETrace trace = environment.getTrace();

		trace.property(1, "nTransformsApplied",
				numTransformsAppliedPerPass);
		trace.endElement(1); // pass
		trace.flush();
		
		// With no transformations for this pass, any statements still deferred from it are dropped
		// so they cannot leak into the next pass.
		if (passTransformations == null)
		{
			trace.deleteDeferredTraceStatements(); // Remove any that may have been deferred
		}
	}

	public void beginPassIteration(IPlanningEnvironment environment,
			IXQEQueryNode root, int passNumber, int iteration)
	{
		XQETrace trace = environment.getTrace();

		// The libraries list is written once per pass, on iteration 0 only; the early return skips
		// opening "passIteration" only when bit 1 is off, where level 1 elements are not emitted.
		if (iteration == 0)
		{
			if ((trace.getTraceLevel() & 1) == 0)
			{
				return;
			}
			
			List<QTETransformationLibrary<IXQEQueryNode, IPlanningEnvironment>> libraries = libraryManager.getPassLibraryMap(passNumber);
			if (libraries != null && libraries.size() != 0)
			{
				trace.beginElement("libraries");
				
				for (QTETransformationLibrary<IXQEQueryNode, IPlanningEnvironment> library : libraries)
				{
					trace.beginElement("library");
					trace.attribute("name", library.getLibraryName());
					trace.attribute("passName", library.getPassName(passNumber));
					trace.endElement();
				}
				
				trace.endElement(); // Libraries
			}
		}
		
		trace.beginElement(1, "passIteration");
		trace.attribute(1, "iteration", iteration);		
	}

	public void endPassIteration(IPlanningEnvironment environment,
			IXQEQueryNode root, int passNumber, int iteration,
			int numTransformsAppliedPerIteration)
	{
		XQETrace trace = environment.getTrace();

		if ((trace.getTraceLevel() & 1) != 0)
		{
			trace.property(1, "nTransformsApplied",
					numTransformsAppliedPerIteration);

			// No need to dump resulting tree here if pass exits on this iteration
			//
			if (0 != numTransformsAppliedPerIteration)
			{
				trace.beginElement("query");
				root.dump(trace);
				trace.endElement(); // For query
			}
		}
		
		trace.endElement(1); // For passIteration
	}

	public void beginTransformationGroup(IPlanningEnvironment environment,
			int lockNodeType)
	{
		XQETrace trace = environment.getTrace();
		trace.beginElement(1, "transformationGroup");
		trace.attribute(1, "nodeType", lockNodeType);
	}

	public void endTransformationGroup(IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		trace.endElement(1);
	}

	public void beginApplyTransformation(IPlanningEnvironment environment,
			QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation,
			IXQEQueryNode node)
	{
		XQETrace trace = environment.getTrace();
		
		if ((trace.getTraceLevel() & 1) != 0)
		{
			// If not tracing transformations, then defer log trace calls 
			// until they are actually made to be applied to the query tree.
			//
			if ((trace.getTraceLevel() & 4) == 0)
			{
				trace.deferTracing();
			}
			
			trace.beginElement("transformation");
			trace.attribute("name", transformation.getName());
			trace.attribute("nodeType", node.getType());
			trace.attribute("nodeId", node.getId());
			trace.attribute("className", transformation.getClass().getName());
			
			((Transformation)transformation).dumpSpecificationReferences(trace);
		}
	}

	public void endApplyTransformation(IPlanningEnvironment environment,
			IXQEQueryNode node, boolean applied)
	{
		XQETrace trace = environment.getTrace();
		
		// Statements are deleted only when bit 4 is off, which is exactly when
		// beginApplyTransformation deferred them; with bit 4 on, pending ones are flushed before
		// the element closes.
		if (!applied)
		{
			// The transformation wasn't applied; unless transformations are traced,
			// its statements must be removed
			//
			if ((trace.getTraceLevel() & 4) == 0)
			{
				trace.deleteDeferredTraceStatements();
				return; // Nothing to log
			}

			trace.traceDeferredStatements();
		}

		// Must match the bit-1 test that opened "transformation"; the early return above skips
		// this close because the deferred open was discarded with the rest.
		if ((trace.getTraceLevel() & 1) != 0)
		{
			trace.endElement();
		}
	}
		
	public void beginTreeOperations(IPlanningEnvironment environment,
			QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation,
			IXQEQueryNode node)
	{
		XQETrace trace = environment.getTrace();
		
		// Flush the query and transformation "transformation" elements. We're about to 
		// start logging things, and having these elements in the buffer may lead to them 
		// spanning across a "flush" call of the trace (which will lead to the log file
		// appearing truncated upon exceptions). The transformation element may be empty,
		// in the case where no specific actions have been taken (in XQE specific code), 
		// so the start element and attributes (in the case of the transformations element) 
		// and the start element (in the case of libraries) are deferred for just such an 
		// occasion.
		//
		trace.traceDeferredStatements();
		
		trace.beginElement(256, "treeOperations");
	}

	public void endTreeOperations(IPlanningEnvironment environment,
			QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation,
			IXQEQueryNode node)
	{
		XQETrace trace = environment.getTrace();
		boolean traceEnabled = (trace.getTraceLevel() & 1) != 0;
		boolean traceTreeAfterTrans = (trace.getTraceLevel() & 8) != 0;
		
		// Closed before the dump so the tree follows "treeOperations" rather than being nested
		// inside it; the dump needs both bit 1 and bit 8.
		trace.endElement(256);
		
		if (traceEnabled && traceTreeAfterTrans)
		{
			environment.getRoot().dump(trace);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	
    private void traceInitialQuery(IXQEQueryNode root, XQETrace trace)
    {
    	if ((trace.getTraceLevel() & 1) != 0)
    	{
            trace.beginElement("initialQuery");
            root.dump(trace);
            trace.endElement();
    	}
    }
    
    private void traceFinalQuery(IXQEQueryNode root, XQETrace trace)
    {
    	if ((trace.getTraceLevel() & 1) != 0)
    	{
            trace.beginElement("finalQuery");
            root.dump(trace);
            trace.endElement();
    	}
    }
    
    private boolean isAnyTrackingEnabled(XQETrace trace)
    {
    	// Mask 7 covers bits 1, 2 and 4, so any of them turns on pass log writers and the outer
    	// element.
    	return ((trace.getTraceLevel() & 7) != 0);
    }
    
	private Writer getPassLogWriter(IPlanningEnvironment environment, int passNumber)
	{
		return TraceLogManager.getInstance().createPlanningPassTraceWriter(environment.getRequestEnvironment(), passNumber);
	}
	
	private void setCurrentTraceWriter(XQETrace trace, IPlanningEnvironment environment, Writer writer)
	{
		// Detach the old writer from the trace before attaching the new one, so output never goes
		// to both writers at once.
		trace.removeStream(environment.getCurrentTraceWriter());
		trace.addStream(writer);
		environment.setCurrentTraceWriter(writer);
	}
	
	/**
	 * Converts an IOException on close into an unchecked XQERuntimeException because the listener
	 * callbacks declare no checked exceptions.
	 */
	private void closeCurrentTraceWriter(IPlanningEnvironment environment)
	{
		Writer currentWriter = environment.getCurrentTraceWriter();
		try
		{
			currentWriter.close();
		}
		catch (IOException ioe)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ioe);
		}
	}
}
