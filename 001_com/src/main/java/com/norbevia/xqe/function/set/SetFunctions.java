package com.norbevia.xqe.function.set;

/**
 * Class that defines all the set functions.
 */
public abstract class SetFunctions
{


    /** List of the set function classes **/
    public static final Class<?> CLASSES[] =
        { Any.class,
          ApproxCountDistinct.class,
          ArrayAgg.class,
          Avg.class,
          Count.class,
          Collect.class,
          CountStar.class,
          CumeDist.class,
          CumeDistH.class,
          DenseRank.class,
          Difference.class,
          Every.class,
          FirstValue.class,
          Lag.class,
          LastValue.class,
          Lead.class,
          Max.class,
          Min.class,
          NthValue.class,
          Ntile.class,
          PercentileCont.class,
          PercentileDisc.class,
          PercentRank.class,
          Rank.class,
          RatioToReport.class,
          RowNumber.class,
          StdDevPop.class,
          StdDevSamp.class,
          Sum.class,
          Tertile.class,
          VarPop.class,
          VarSamp.class,
          XMLAgg.class
        };

}
