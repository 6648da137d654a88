/*
 * Straight-line pairing edge between two base points.
 */
package fr.lorlero.ibmc.s2s.rnalign.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Represent a linear edge between two bases.
 */
class Line extends BaseEdgeShape {

    Line(Point2D p1, Point2D p2) {
        this.shape = new Line2D.Double(p1, p2);
    }


    /**
     * Draws only the outline with the caller's current stroke and never fills.
     */
    @Override
    public void draw(Graphics2D g2) {
        g2.draw(this.shape);
    }

}
