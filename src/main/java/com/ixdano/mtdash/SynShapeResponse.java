/*
 * Wraps the array of shape points that make up one shape.
 */
package com.ixdano.mtdash;

class SynShapeResponse
{
    SynShapePoint[] shape_points;
}
