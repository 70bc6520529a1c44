/*
 * Runs one pass of per-cube tasks on a thread pool and waits for every task before returning.
 * Subclasses register cubes and their tasks in the shared concurrent map through handleCubeStart,
 * and handleCubeStop cancels and removes them. Each run() takes a snapshot of that map, submits
 * the snapshot's tasks to a new fixed pool, waits on their futures in submission order, and then
 * shuts the pool down and drops the snapshot. A failing or cancelled cube task is logged and does
 * not stop the wait for the others.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AutonomicAggregateServerTask implements Runnable
{     
   protected static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");    
    
   /**
    * Shared between the cube start/stop callers and run(); the concurrent map lets a run iterate
    * it while cubes are added or removed.
    */
   protected Map<ROLAPBaseCube, AutonomicAggregateCubeTask> cubeToCubeTaskMap = 
      new ConcurrentHashMap<ROLAPBaseCube, AutonomicAggregateCubeTask>();
   
   /**
    * Created fresh in setUpRun for each run and shut down in tearDownRun, so it is null between
    * runs.
    */
   private ExecutorService executorService;   
   
   /**
    * These three lists are parallel by index: cubeTasks.get(i) was submitted to produce
    * cubeTaskFutures.get(i), and both belong to cubes.get(i).
    */
   private List<ROLAPBaseCube> cubes;
   private List<AutonomicAggregateCubeTask> cubeTasks;
   private List<Future<?>> cubeTaskFutures;   

   /**
    * Pool size for the current run, derived from the configured limit and the number of tasks in
    * the snapshot.
    */
   private int maxConcurrentCubeTasks;
   
   public AutonomicAggregateServerTask()
   {
      super();
   }
   
   /**
    * Implementations decide whether and how a cube gets a task in cubeToCubeTaskMap; a cube added
    * while a run is in progress is only picked up by the next run.
    */
   public abstract void handleCubeStart(ROLAPBaseCube cube);
   
   /**
    * Cancels the cube's task and forgets it; a run already in progress still holds the task in its
    * snapshot list and still waits on its future.
    */
   public void handleCubeStop(ROLAPBaseCube cube)
   {
      AutonomicAggregateCubeTask cubeTask = cubeToCubeTaskMap.get(cube);
      if (cubeTask != null) 
      {
         cubeTask.cancel();
         cubeToCubeTaskMap.remove(cube);
         LOGGER.log(String.format("Removed the %s from the %s", cubeTask,  this));
      }
   }

   /**
    * Every exception, including an interrupt during the wait, is logged rather than propagated,
    * and tearDownRun always runs, so the pool is never left running after run() returns.
    */
   @Override
   public void run() 
   {
      LOGGER.log(String.format("The %s started.", this));

      try 
      {   
         // Order matters: setUpRun builds the lists and pool that submitCubeTasks and
         // waitForCubeTasksToComplete read.
         setUpRun();

         submitCubeTasks();
         waitForCubeTasksToComplete();

         LOGGER.log(String.format("The %s stopped.", this));      
      } 
      catch (Throwable t) 
      {
         LOGGER.log(LogLevel.ERROR, String.format("The %s encountered an unexpected exception.", this), t);         
      }
      finally
      {
         try 
         {                           
            tearDownRun();
         } 
         catch (Throwable t) 
         {
            LOGGER.log(LogLevel.ERROR, String.format("The %s encountered an unexpected exception while releasing resources.", this), t);                     
         }      
      }       
   }   
   
   /**
    * Copies the map into the two parallel lists so the run works on a fixed set even if the map
    * changes during execution.
    */
   private void setUpRun() 
   {      
      cubes = new ArrayList<ROLAPBaseCube>();
      cubeTasks = new ArrayList<AutonomicAggregateCubeTask>();    
      
      Set<Map.Entry<ROLAPBaseCube, AutonomicAggregateCubeTask>> entrySet = cubeToCubeTaskMap.entrySet();
      for (Map.Entry<ROLAPBaseCube, AutonomicAggregateCubeTask> entry : entrySet) 
      {
         ROLAPBaseCube cube = entry.getKey();
         AutonomicAggregateCubeTask cubeTask = entry.getValue();
   
         cubes.add(cube);
         cubeTasks.add(cubeTask);
      }
      
      cubeTaskFutures = new ArrayList<Future<?>>();

      // The pool size depends on the snapshot size, so it can only be computed after the copy
      // above.
      maxConcurrentCubeTasks = getNumberOfThreadsToCreate(cubeTasks.size());
      executorService = Executors.newFixedThreadPool(maxConcurrentCubeTasks);      
   }
   
   /**
    * shutdownNow interrupts any cube tasks still executing, e.g. when the wait was interrupted;
    * each field is null-checked because setUpRun may have failed partway.
    */
   private void tearDownRun() 
   {
      if (executorService != null) 
      {
         executorService.shutdownNow();
         executorService = null;
      }
      
      if (cubeTaskFutures != null) 
      {
         cubeTaskFutures.clear();
         cubeTaskFutures = null;
      }
            
      if (cubeTasks != null) 
      {
         cubeTasks.clear();
         cubeTasks = null;
      }

      if (cubes != null) 
      {
         cubes.clear();
         cubes = null;
      }
   }
 
   /**
    * Submission order defines the index used later to pair each future with its task.
    */
   private void submitCubeTasks()
   {
      int cubeTaskCount = cubeTasks.size();  

      LOGGER.log(String.format("Submitting %d autonomic cube tasks for execution", cubeTaskCount));
      
      for (AutonomicAggregateCubeTask cubeTask : cubeTasks) 
      {
         Future<?> cubeTaskFuture = executorService.submit(cubeTask);
         cubeTaskFutures.add(cubeTaskFuture);
      }
      
      LOGGER.log
      (
         String.format
         (
            "Submitted %d autonomic cube tasks for execution with a maximum of %d tasks executing concurrently", 
            cubeTaskCount, maxConcurrentCubeTasks
         )
      );
   }   
   
   /**
    * Waits sequentially by index; a later task that finishes first is simply collected when its
    * turn comes.
    */
   private void waitForCubeTasksToComplete() throws InterruptedException 
   {
      int cubeTaskCount = cubeTasks.size();
      
      for (int cubeTaskIndex = 0; cubeTaskIndex < cubeTaskCount; cubeTaskIndex++) 
      {
         waitForCubeTaskToComplete(cubeTaskIndex);
      }        
   }

   private void waitForCubeTaskToComplete(int cubeTaskIndex) throws InterruptedException 
   {
      // The get() call on the Future will cause the current thread to wait until the task is complete.

      AutonomicAggregateCubeTask cubeTask = cubeTasks.get(cubeTaskIndex);

      LOGGER.log
      (
         String.format
         (
            "Waiting for the %s to complete execution (task index = %d, task count = %d)", 
            cubeTask, 
            cubeTaskIndex, 
            cubeTasks.size()
         )
      );
            
      Future<?> cubeTaskFuture = cubeTaskFutures.get(cubeTaskIndex);
      try 
      {
         // Rethrows the task's failure as ExecutionException or CancellationException, handled
         // below; InterruptedException propagates to run().
         cubeTaskFuture.get();
         LOGGER.log(String.format("The %s completed.", cubeTask));      
      } 
      catch (CancellationException ex) 
      {
         LOGGER.log(LogLevel.ERROR, String.format("The %s was cancelled.", cubeTask), ex);        
      } 
      catch (ExecutionException ex) 
      {
         LOGGER.log(LogLevel.ERROR, String.format("The %s threw an exception.", cubeTask), ex.getCause());
      }
   }
   
   /**
    * Clamps the configured limit to at least 1 and at most the task count, e.g. limit 4 with 10
    * tasks gives 4, limit 4 with 2 tasks gives 2, limit 0 gives 1, and 0 tasks gives 1 because a
    * fixed thread pool needs a positive size.
    */
   private static int getNumberOfThreadsToCreate(int cubeTaskCount)
   {
      ROLAPConfiguration rolapConfiguration = new ROLAPConfiguration();
      int threadCount = rolapConfiguration.getAutomaticAggregateOptimizationMaxConcurrentCubeTasks();
      
      if (threadCount <= 0)
      {
         threadCount = 1;
      }
      
      if (cubeTaskCount <= 0)
      {
         threadCount = 1;
      }
      else if (cubeTaskCount < threadCount)
      {
         threadCount = cubeTaskCount;
      }
      
      return threadCount;
   }   
}
