package com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

/**
 * Pipeline stage that hands each call to a new RenderQSATExecutor.
 */
public class RenderQSATUI extends Stage {
	/**
	 * Creates a new RenderQSATUI object
	 * 
	 * @param logger
	 *            The service logger
	 */
	public RenderQSATUI(ServiceLogger logger) {
		super(logger);
	}

	/**
	 * Executes the pipeline
	 * 
	 * @param context
	 *            The stage context
	 * @exception PipelineException
	 */
	@Override
	protected void executeImpl(StageContext context) throws PipelineException {
		// A new executor per call keeps its per-request context and results separate between
		// requests.
		RenderQSATExecutor render = new RenderQSATExecutor();
		render.execute(context);
	}

	/**
	 * Denotes if this is a shareable object
	 * 
	 * @return The CanShare value
	 */
	@Override
	public boolean canShare() {
		return false;
	}

}
