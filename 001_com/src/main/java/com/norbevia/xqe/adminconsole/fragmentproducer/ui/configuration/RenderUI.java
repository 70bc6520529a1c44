/*
 * A pipeline stage that renders by passing the stage context to a RenderExecutor, and reports
 * itself as not shareable.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

public class RenderUI extends Stage {
	public RenderUI(ServiceLogger serviceLogger) {
		super(serviceLogger);
	}

	protected void executeImpl(StageContext context) throws PipelineException {
		// A new executor is made per call, so no executor state carries across executions.
		RenderExecutor render = new RenderExecutor();
		render.execute(context);
	}

	public boolean canShare() {
		return false;
	}
}
