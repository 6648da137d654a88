/*
 * Holds the mutable drawing state that the graphics package shares: font, scroll origin, position
 * and color of the symbol being drawn, per-symbol advances, letter size, left margin, drawing area
 * and zoom ratio. Package-private setters let the drawing code update it, and public getters
 * expose the geometry. setViewX and setLeftMarge both read horizontalAdvance, so it must be set
 * first or both results are computed with zero.
 */
package fr.lorlero.ibmc.s2s.rnalign.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * Contains data on the GUI such as window size, first drawn symbol index.
 * 
 */

public class GraphicContext {

    Font font = new Font("Courier", Font.PLAIN, 20);
    int viewX; // Debut d'affichage x
    int viewY; // Debut d'affichage y
    int currentX; // Position x du symbole courant
    int currentY; // Position y du symbole courant
    int currentWidth; // Largeur du symbole courrant
    int horizontalAdvance;
    int verticalAdvance;
    int letterHeight;
    int letterWidth;
    Color currentColor;
    int leftMarge;
    Rectangle drawingArea;
    boolean quickDraw;
    /**
     * Starts at the same floor of 10 that setRatio enforces.
     */
    int ratio = 10;
    boolean tmp;
    int currentLabelSize;


    Font getFont() {
        return this.font;
    }


    public int getCurrentLabelSize() {
        return this.currentLabelSize;
    }


    void setFont(Font font) {
        this.font = font;
    }


    public int getViewX() {
        return this.viewX;
    }


    public int getViewY() {
        return this.viewY;
    }


    /**
     * Converts an alignment column into pixels, e.g. advance 12 and position 5 give viewX 60. A
     * later change to the advance does not update the stored value.
     */
    void setViewX(int positionInAlignment) {
        this.viewX = getHorizontalAdvance() * positionInAlignment;
    }


    void setViewY(int viewY) {
        this.viewY = viewY;
    }


    public int getCurrentX() {
        return this.currentX;
    }


    public int getCurrentY() {
        return this.currentY;
    }


    void setCurrentX(int currentX) {
        this.currentX = currentX;
    }


    void setCurrentY(int currentY) {
        this.currentY = currentY;
    }


    int getHorizontalAdvance() {
        return this.horizontalAdvance;
    }


    public int getVerticalAdvance() {
        return this.verticalAdvance;
    }


    void setHorizontalAdvance(int horizontalAdvance) {
        this.horizontalAdvance = horizontalAdvance;
    }


    void setVerticalAdvance(int verticalAdvance) {
        this.verticalAdvance = verticalAdvance;
    }


    public int getLetterHeight() {
        return this.letterHeight;
    }


    void setLetterHeight(int letterHeight) {
        this.letterHeight = letterHeight;
    }


    public int getLetterWidth() {
        return this.letterWidth;
    }


    void setLetterWidth(int width) {
        this.letterWidth = width;
    }


    Color getCurrentColor() {
        return this.currentColor;
    }


    void setCurrentColor(Color currentColor) {
        this.currentColor = currentColor;
    }


    /**
     * Stores the label size in characters and derives the margin in pixels. With advance 12 and
     * label size 8 the margin is 8*12+20 = 116.
     */
    void setLeftMarge(int labelSize) {
        this.currentLabelSize = labelSize;
        // compute the left margin from the label size
        this.leftMarge = labelSize * getHorizontalAdvance() + 20;
    }


    void setDrawingArea(Rectangle drawingArea) {
        this.drawingArea = drawingArea;
    }


    public int getRatio() {
        return this.ratio;
    }


    /**
     * Values below 10 are raised to 10, so setRatio(4) stores 10 while setRatio(15) keeps 15.
     */
    void setRatio(int ratio) {
        this.ratio = ratio;
        if (this.ratio < 10) {
            this.ratio = 10; // minimum ratio
        }
    }


    boolean isQuickDraw() {
        return this.quickDraw;
    }


    void setQuickDraw(boolean quickDraw) {
        this.quickDraw = quickDraw;
    }
}
