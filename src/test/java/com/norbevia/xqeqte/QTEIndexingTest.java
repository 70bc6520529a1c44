/*
 * Checks three parts of the transformation engine's node handling: a node collection read over a
 * sparse dynamic array, the array's refusal of an index far past its size, and how a library
 * manager merges a rule registered for every pass into the rule list of one pass. The nodes are
 * bare proxies compared by identity. The rules do nothing when applied, since only indexing and
 * registration are under test.
 */
package com.norbevia.xqeqte;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class QTEIndexingTest {

  private static QTEQueryNode node() {
    // Each node is a JDK proxy whose equals is identity and whose other methods return null, so
    // two calls to node() give unequal nodes.
    return (QTEQueryNode) Proxy.newProxyInstance(QTEQueryNode.class.getClassLoader(),
        new Class<?>[] { QTEQueryNode.class }, (p, m, a) -> m.getName().equals("equals") ? (Object) (p == a[0]) : null);
  }

  private static QTENodeCollection<QTEQueryNode> collection(QTEQueryNode first, QTEQueryNode second) {
    QTEDynamicNodeArray<QTEQueryNode> array = new QTEDynamicNodeArray<QTEQueryNode>(0);
    // Only slots 3 and 5 are filled, and the tests expect the collection to present them as
    // positions 0 and 1, skipping the empty slots.
    array.set(3, first);
    array.set(5, second);
    return new QTENodeCollection<QTEQueryNode>(array);
  }

  @Test
  void getReadsTheSameIndexTwice() {
    QTEQueryNode first = node();
    QTENodeCollection<QTEQueryNode> nodes = collection(first, node());
    assertSame(first, nodes.get(0));
    assertSame(first, nodes.get(0));
  }

  @Test
  void toArrayAllocatesWhenGivenAnEmptyArray() {
    QTEQueryNode first = node();
    QTEQueryNode second = node();
    assertArrayEquals(new Object[] { first, second }, collection(first, second).toArray(new QTEQueryNode[0]));
  }

  @Test
  void arrayIsCappedBelowItsDefaultSize() {
    QTEDynamicNodeArray<QTEQueryNode> array = new QTEDynamicNodeArray<QTEQueryNode>(10);
    // An index of 20000 must make set throw rather than grow the array.
    assertThrows(IndexOutOfBoundsException.class, () -> array.set(20000, node()));
  }

  private static class Rule extends QTEAbstractTransformation<QTEQueryNode, QTEPlanningEnvironment<QTEQueryNode>> {
    Rule(int pass) {
      // One pass and node type 7, with an empty apply, because only the rule's registration is
      // checked.
      mPassNumbers = new int[] { pass };
      mTypes = new int[] { 7 };
    }

    @Override
    public void apply(QTEQueryNode root, QTEPlanningEnvironment<QTEQueryNode> env) {
    }
  }

  @Test
  void allPassesRuleJoinsThePassRuleOfTheSameType() {
    Rule passRule = new Rule(0);
    Rule allPassesRule = new Rule(QTETransformationLibraryManager.ALL_PASSES);
    QTETransformationLibrary<QTEQueryNode, QTEPlanningEnvironment<QTEQueryNode>> library =
        new QTETransformationLibrary<QTEQueryNode, QTEPlanningEnvironment<QTEQueryNode>>(0, 0) {
          @Override
          protected void buildTransformationLibrary() {
            transformations.add(passRule);
            transformations.add(allPassesRule);
          }
        };
    QTETransformationLibraryManager<QTEQueryNode, QTEPlanningEnvironment<QTEQueryNode>> manager =
        new QTETransformationLibraryManager<QTEQueryNode, QTEPlanningEnvironment<QTEQueryNode>>() {
          @Override
          protected void loadTransformationLibraries() {
            addTransformationLibraryToList(library);
            transformationLibraries = getLibraryList();
          }
        };
    List<?> expected = Arrays.asList(passRule, allPassesRule);
    // Pass 0's list for type 7 must hold the pass-specific rule first and the all-passes rule
    // after it, and the map and the by-type lookup must agree.
    assertEquals(expected, manager.getTransformations(0).getTransformationMap().get(7));
    assertEquals(expected, manager.getTransformations(0).getTransformationsForNodeType(7));
  }
}
