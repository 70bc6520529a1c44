/*
 * A pipeline stage that hands each execution to a new RenderExecutor, passing the stage context
 * unchanged and letting any PipelineException from it propagate.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.RenderExecutor;

public class RenderUI extends Stage {
   public RenderUI(ServiceLogger logger) {
      super(logger);
   }

   @Override
   protected void executeImpl(StageContext context) throws PipelineException
   {
      RenderExecutor render = new RenderExecutor();
      render.execute(context);
   }

   @Override
   public boolean canShare() {
      // Always reports false to the Stage framework's sharing check.
      return false;
   }
}
