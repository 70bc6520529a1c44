package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

/**
 * The superinterface of all cube tasks used by the
 * autonomic aggregate server tasks.
 */
public interface AutonomicAggregateCubeTask extends Runnable
{

   /**
    * Cancels the running of this cube task.
    */
   void cancel();

}
