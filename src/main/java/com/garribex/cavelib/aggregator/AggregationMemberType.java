package com.garribex.cavelib.aggregator;

/**
 * Kind of aggregation member: zipped survey, XML survey, map overlay, videos, 3D mesh, point cloud (PLY or CSV).
 */
public enum AggregationMemberType {
    TML, TMLU, KML, MP4, AVI, OBJ, CSV
}
