package com.sellenia.engine.sdk;

import java.awt.geom.Point2D;

/** 
 * Zone of a map of a site model. 
 */
public class ModelZone {

    private final int mId;
    private final String mName;
    /**
     * Stored as passed. When the zone is built by PositioningEngine.parsePolygon, it holds at
     * least three points.
     */
    private final Point2D.Double[] mPolygon;

    ModelZone(final int id, final String name, final Point2D.Double[] polygon) {
        mId = id;
        mName = name;
        mPolygon = polygon;
    }

    /** Returns zone id. */
    public int getId() {
        return mId;
    }

    /** Returns zone name. */
    public String getName() {
        return mName;
    }

    /** Returns a copy of the zone polygon.*/
    public Point2D.Double[] getPolygon() {
        // Each point is cloned, so changing the returned array or its points never alters the
        // zone's stored shape.
        Point2D.Double[] pol = new Point2D.Double[mPolygon.length];
        for (int i = 0; i < mPolygon.length; i++) {
            pol[i] = (Point2D.Double)mPolygon[i].clone();
        }
        return pol;
    }
    
}
