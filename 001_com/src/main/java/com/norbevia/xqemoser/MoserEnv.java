/*
 * Carries the execution environment and module reader used for module lookups. Each getter fills a
 * null field on first call, from ExecutionEnvironmentContext or MoserModuleManager, and then
 * returns that stored object.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

public class MoserEnv
{
   private IExecutionEnvironment env;
   private IMoserModuleReader reader;
   
   public MoserEnv()
   {
      env = null;
      reader = null;
   }

   public MoserEnv(IExecutionEnvironment e, IMoserModuleReader r)
   {
      env = e;
      reader = r;
   }
   
   public IExecutionEnvironment getExecutionEnvironment()
   {
      if (env == null) {
         env = ExecutionEnvironmentContext.getExecutionEnvironment();
      }
      return env;
   }
   
   public IMoserModuleReader getModuleReader()
   {
      if (reader == null) {
         reader = MoserModuleManager.getMoserModuleReader();
      }
      return reader;
   }
}
