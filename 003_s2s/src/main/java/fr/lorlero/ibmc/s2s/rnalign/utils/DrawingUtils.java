package fr.lorlero.ibmc.s2s.rnalign.utils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Geometry helpers for the alignment drawings.
 */
public class DrawingUtils {

	/**
	 * @return p rotated by angle (radians, clockwise on screen) around center
	 */
	public static Point2D getRotatedPoint(Point2D p, double angle, Point2D center) {
		// Positive angles turn clockwise because screen y grows downwards. For example, (1,0)
		// turned by pi/2 around the origin ends at about (0,1).
		return AffineTransform.getRotateInstance(angle, center.getX(), center.getY()).transform(p, null);
	}

}
