/*
 * Holds an AWT shape for a pairing edge, which subclasses such as Circle and Line build, and
 * paints it. Orientation 'C' adds a brighter fill before the one-pixel outline.
 */
package fr.lorlero.ibmc.s2s.rnalign.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Represent a paired edge between two bases.
 */
public class BaseEdgeShape {

    Shape shape;
    private char orientation = '?';

    public BaseEdgeShape() {}


    public BaseEdgeShape(char orientation) {
        this.orientation = orientation;
    }


    /**
     * Draws the edge
     * 
     * @param g2
     */
    public void draw(Graphics2D g2) {
        // The caller's color is restored after the fill so the outline keeps the original color.
        if (this.orientation == 'C') {
            g2.setStroke(new BasicStroke(0));
            Color c = g2.getColor();
            g2.setColor(c.brighter());
            g2.fill(this.shape);
            g2.setColor(c);
        }
        g2.setStroke(new BasicStroke(1));
        g2.draw(this.shape);
    }

}
