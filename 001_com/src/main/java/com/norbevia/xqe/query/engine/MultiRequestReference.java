/*
 * Keeps one value per instance in the id-keyed reference map of the session context behind the
 * execution environment's multi-request context, so parallel requests sharing that session see the
 * same value. The overloads without an environment argument use the thread's current environment,
 * and all of them throw when no environment is available.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * allows to store and retrieve an object across parallel requests.
 */
public final class MultiRequestReference<T>
{
   private static long nextRefId()
   {
      // Ids start at 1 because the counter begins at 0 and is incremented before it is returned;
      // the atomic increment keeps ids distinct across threads.
      return REF_ID_GENERATOR.incrementAndGet();
   }

   private static final AtomicLong REF_ID_GENERATOR = new AtomicLong();

   private final Long refId = nextRefId();

   public T get()
   {
      IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
      return this.get(execEnv);
   }


   @SuppressWarnings("unchecked")
   public T get(IExecutionEnvironment execEnv)
   {
      if (null == execEnv)
      {
         throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
      }

      // Yields null if nothing was stored under this id. The cast is unchecked, so a value of the
      // wrong type fails only where the caller uses it.
      return (T) execEnv.getMultiRequestContext().getReferenceById(refId);
   }

   public void set(T referent)
   {
      IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
      set(execEnv, referent);
   }

   public void set(IExecutionEnvironment execEnv, T referent)
   {
      if (null == execEnv)
      {
         throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
      }

      execEnv.getMultiRequestContext().putReferenceById(refId, referent);
   }

   public void clear()
   {
      IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
      clear(execEnv);
   }

   public void clear(IExecutionEnvironment execEnv)
   {
      if (null == execEnv)
      {
         throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
      }

      execEnv.getMultiRequestContext().removeReferenceById(refId);
   }
}
