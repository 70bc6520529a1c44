/*
 * Checks that a tuple's dimensionality keeps dimension indexes above 127. The mock cube is widened
 * to 201 dimensions so that index 200 exists. Members taken from dimensions 1 and 200 must give
 * the indexes 1 and 200, in member order.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyCube;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyMember;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.RandomMetadata;

/** Mends of Tuple. */
class TupleMendsTest
{
  @Test
  void keepsDimensionIndexesAbove127() throws Exception
  {
    NoddyCube cube = new NoddyCube("Wide", "Catalog", new RandomMetadata() {
      @Override
      public int getDimensionCount()
      {
        return 201;
      }
    });
    IMember[] members = { new NoddyMember("a", (Level) cube.getDimension(1).getLevel(0)),
        new NoddyMember("b", (Level) cube.getDimension(200).getLevel(0)) };

    assertArrayEquals(new int[] { 1, 200 }, new Tuple(members).getDimensionality());
  }
}
