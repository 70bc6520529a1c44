/*
 * A pipeline Stage that hands each execution to a new RenderQSATExecutor, so no request state
 * carries over between runs. canShare returns false.
 */
package com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

public class RenderQSATUI extends Stage {

	public RenderQSATUI(ServiceLogger logger) {
		super(logger);
	}

	protected void executeImpl(StageContext context) throws PipelineException {
		RenderQSATExecutor render = new RenderQSATExecutor();
		render.execute(context);
	}

	public boolean canShare() {
		return false;
	}

}
