package fr.lorlero.ibmc.s2s.rnalign.graphics;

import fr.lorlero.ibmc.s2s.rnalign.utils.DrawingUtils;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Represent a circular edge between two bases.
 */
public class Circle extends BaseEdgeShape {

    private Point2D firstPoint;
    private Point2D centerPoint;
    // 30 steps for 360 degrees
    private static int steps = 30;


    /**
     * 
     * @param firstPoint
     * @param centerPoint
     * @param orientation
     */
    Circle(Point2D firstPoint, Point2D centerPoint, char orientation) {
        super(orientation);
        this.firstPoint = firstPoint;
        this.centerPoint = centerPoint;
        this.shape = new GeneralPath();

        // créé la liste de points formant le cercle;
        List<Double> points = new ArrayList<Double>(1);
        for (int i = 1; i <= steps; i++) {
            // Each step rotates firstPoint around the centre by 2π/30, which is 12°. i runs from 1
            // to 30, so the last point comes back to firstPoint at 360°.
            Point2D point = DrawingUtils.getRotatedPoint(this.firstPoint, ((2 * Math.PI) / steps) * i, this.centerPoint);
            points.add(point.getX());
            points.add(point.getY());
        }
        // convertit la liste en tableau;
        Double[] coordinates = points.toArray(new Double[0]);
        // ajoute le 1er point
        ((GeneralPath)this.shape).moveTo((float) firstPoint.getX(), (float) firstPoint.getY());
        // Steps by 2 because entry i is an x and entry i+1 is its y.
        for (int i = 0; i < coordinates.length; i += 2) {
            // ajoute les autres points
            ((GeneralPath)this.shape).lineTo(coordinates[i].floatValue(), coordinates[i + 1].floatValue());
        }
        // ferme le chemin
        ((GeneralPath)this.shape).closePath();
    }

}
