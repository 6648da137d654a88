/*
 * Base for drawable symbols whose subclasses build `shape`, which then serves hit testing, Area
 * copies and screen drawing. On screen, orientation 'T' draws only the outline and any other value
 * fills the shape. In SVG only 'C' is filled, so the default '?' fills on screen but exports as an
 * outline.
 */
package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;
import fr.lorlero.ibmc.s2s.ssviewer.utils.DrawingUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;

/**
 * Base for symbols modeling
 */
abstract class Symbol {
	
	Shape shape;
	
	private char orientation = '?';
	
	protected GraphicContext gc;
	
	Symbol(GraphicContext gc) {
		this.gc = gc;
	}
	
	Symbol(char orientation, GraphicContext gc) {
		this(gc);
		this.orientation = orientation;
	}

	public boolean contains(double x, double y) {
		// A new Area is built from `shape` on every call, so a subclass must set `shape` before
		// any hit test.
		return getArea().contains(x, y);
	}

	public Area getArea() {
		return new Area(shape);
	}

	public void draw(Graphics2D g2) {
		drawShape(g2);
	}
	
	public void drawShape(Graphics2D g2) {
		if (orientation == 'T')
			g2.draw(shape);
		else
			g2.fill(shape);
	}
	
	public abstract String toSVG();
	
	String getSVGStyle(Color color) {
		if (orientation == 'C')
			return "style=\" fill-rule : nonzero; fill :" + DrawingUtils.colorToString(color) + " ; stroke :" + DrawingUtils.colorToString(color) + "; \"";
		else 
			return "style=\" fill :none ; stroke :" + DrawingUtils.colorToString(color) + "; \"";
	}
	
	Color getSVGColor() {
		return Color.BLACK;
	}

}
