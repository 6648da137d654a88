package fr.lorlero.ibmc.s2s.ssviewer.utils;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Geometry and colour helpers for the 2D view
 */
public class DrawingUtils {

	/**
	 * Returns the color as an SVG color value, e.g. "#ff8000" for orange.
	 */
	public static String colorToString(Color color) {
		// %02x writes each channel as two lowercase hex digits, so the result is always seven
		// characters. Alpha is dropped.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Returns the two points lying at halfWidth from start, on each side, along the perpendicular
	 * to the line from a to b. If a and b are the same point, both points are start.
	 */
	public static Point2D[] getPerpendicular(Point2D start, Point2D a, Point2D b, double halfWidth) {
		double dx = b.getX() - a.getX();
		double dy = b.getY() - a.getY();
		double length = Math.sqrt(dx * dx + dy * dy);
		if (length == 0)
			return new Point2D[] { (Point2D) start.clone(), (Point2D) start.clone() };
		// (dx, dy) turned a quarter turn is (-dy, dx). Dividing by length makes it one unit long,
		// then halfWidth scales it. Example: a=(0,0), b=(3,4), halfWidth 10 gives n=(-8, 6).
		double nx = -dy / length * halfWidth;
		double ny = dx / length * halfWidth;
		return new Point2D[] { new Point2D.Double(start.getX() + nx, start.getY() + ny), new Point2D.Double(start.getX() - nx, start.getY() - ny) };
	}

	/**
	 * Returns the segment from p1 to p2 with cut pixels taken off each end
	 */
	public static Line2D getCutSegment(Point2D p1, Point2D p2, double cut) {
		// t is the cut as a fraction of the length. Example: p1=(0,0), p2=(10,0), cut 2 gives
		// t=0.2 and the segment (2,0)-(8,0).
		double t = cut / p1.distance(p2);
		return new Line2D.Double(p1.getX() + (p2.getX() - p1.getX()) * t, p1.getY() + (p2.getY() - p1.getY()) * t,
				p2.getX() - (p2.getX() - p1.getX()) * t, p2.getY() - (p2.getY() - p1.getY()) * t);
	}
}
