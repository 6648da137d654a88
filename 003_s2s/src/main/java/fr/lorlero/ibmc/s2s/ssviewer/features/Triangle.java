package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;
import fr.lorlero.ibmc.s2s.ssviewer.utils.DrawingUtils;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Models a triangle from a starting point to a specific point in 2D view
 */
class Triangle extends Symbol {

	private Point2D[] startPoints;
	
	private Point2D endPoint;
	
	/**
	 * Constructs a Triangle from starting to ending point for the triangle to point to
	 * The base of the triangle is built around the starting point, perpendicular to the line joining the 5' and 3' bases
	 * @param startPoint the starting point
	 * @param endPoint the ending point of the triangle
	 * @param base5 the 5' end base of the strand
	 * @param base3 the 3' end base of the strand
	 * @param strandLength the length used to compute the width of the triangle base
	 * @param orientation the orientation ('C' fills the SVG polygon, 'T' draws only the outline on screen)
	 * @param gc the graphic context for the strand
	 */
	Triangle(Point2D startPoint, Point2D endPoint, Residue2D base5, Residue2D base3, double strandLength, char orientation, GraphicContext gc) {
		super(orientation, gc);
		// The path must be built here because Symbol's draw and contains read shape directly.
		shape = new GeneralPath();
		this.endPoint = endPoint;
		// Both base corners come from this call, using strandLength / 6 as the base size (60 gives
		// 10). The path runs corner 0, corner 1, tip and back to corner 0.
		startPoints = DrawingUtils.getPerpendicular(startPoint, base5.getRealCoordinates(), base3.getRealCoordinates(), strandLength / 6);
	    ((GeneralPath)shape).moveTo((float)startPoints[0].getX(), (float)startPoints[0].getY());
	    ((GeneralPath)shape).lineTo((float)startPoints[1].getX(), (float)startPoints[1].getY());
	    ((GeneralPath)shape).lineTo((float)endPoint.getX(), (float)endPoint.getY());
	    ((GeneralPath)shape).lineTo((float)startPoints[0].getX(), (float)startPoints[0].getY());
	    ((GeneralPath)shape).closePath();
	}
	
	@Override
	public String toSVG() {
		StringBuffer svg = new StringBuffer();
	    // Maps screen coordinates back to drawing space by subtracting the view offset, then
	    // dividing by the zoom (x 150, viewX 50, zoom 2 gives 50). The points start at corner 1
	    // but outline the same triangle.
	    svg.append("<polygon "
	    		+ super.getSVGStyle(getSVGColor()) + 
	    		" points=\"" +
				(startPoints[1].getX() - gc.getViewX())/gc.getFinalZoomLevel() + "," + (startPoints[1].getY() - gc.getViewY())/gc.getFinalZoomLevel() + " " +
				(endPoint.getX() - gc.getViewX())/gc.getFinalZoomLevel() + "," + (endPoint.getY() - gc.getViewY())/gc.getFinalZoomLevel()+ " " +
				(startPoints[0].getX() - gc.getViewX())/gc.getFinalZoomLevel() + "," +	(startPoints[0].getY() - gc.getViewY())/gc.getFinalZoomLevel() + "\"/>\n");
		return svg.toString();
	}

	@Override
	public String toString() {
		return "Triangle";
	}
}
