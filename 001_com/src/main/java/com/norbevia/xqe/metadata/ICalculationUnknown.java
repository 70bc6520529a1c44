/*
 * Adds no methods to the calculation contract and acts only as a marker type.
 */
package com.norbevia.xqe.metadata;

public interface ICalculationUnknown extends ICalculation {

}
