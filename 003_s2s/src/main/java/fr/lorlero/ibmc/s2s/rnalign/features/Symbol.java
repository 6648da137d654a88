package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;

import java.awt.Color;

/**
 * Symbole dans une séquence.
 */
public class Symbol {

    /**
     * The symbol
     */
    protected char symbol;
    /**
     * The position in the sequence
     */
    protected int positionInSequence = -1;
    /**
     * A
     */
    public final static Symbol A = new Symbol('A');
    /**
     * U
     */
    public final static Symbol U = new Symbol('U');
    /**
     * T
     */
    public final static Symbol T = new Symbol('T');
    /**
     * G
     */
    public final static Symbol G = new Symbol('G');
    /**
     * C
     */
    public final static Symbol C = new Symbol('C');
    /**
     * a
     */
    public final static Symbol a = new Symbol('a');
    /**
     * u
     */
    public final static Symbol u = new Symbol('u');
    /**
     * t
     */
    public final static Symbol t = new Symbol('t');
    /**
     * g
     */
    public final static Symbol g = new Symbol('g');
    /**
     * c
     */
    public final static Symbol c = new Symbol('c');
    /**
     * N
     */
    public final static Symbol Any = new Symbol('N');
    /**
     * -
     */
    public final static Symbol Gap = new Symbol('-');
    /**
     * Locked -
     */
    public final static Symbol LockedGap = new Symbol('-', true);
    /**
     * ?
     */
    public final static Symbol Unknown = new Symbol('?');
    /**
     * (
     */
    public final static Symbol rightH = new Symbol('(');
    /**
     * )
     */
    public final static Symbol leftH = new Symbol(')');
    /**
     * {
     */
    public final static Symbol rightInterH = new Symbol('{');
    /**
     * }
     */
    public final static Symbol leftInterH = new Symbol('}');
    /**
     * &lt;
     */
    public final static Symbol rightCanonical = new Symbol('<');
    /**
     * >
     */
    public final static Symbol leftCanonical = new Symbol('>');
    /**
     * [
     */
    public final static Symbol rightPKnot = new Symbol('[');
    /**
     * ]
     */
    public final static Symbol leftPKnot = new Symbol(']');
    /**
     * .
     */
    public final static Symbol dot = new Symbol('.');
    /**
     * True si le symbole est verrouillé et ne peut plus être modifié.
     */
    private boolean locked;


    /**
     *
     * Construits un symbole inconnu
     */
    protected Symbol() {
        // An unknown symbol is '?', unplaced (position -1) and unlocked.
        this('?');
    }


    /**
     * Position -1 means the symbol is not placed in any sequence yet. New symbols start unlocked.
     */
    public Symbol(char symbol) {
        this.symbol = symbol;
        this.positionInSequence = -1;
    }


    /**
     * Lets a symbol be locked from construction, as LockedGap is.
     */
    protected Symbol(char s, boolean locked) {
        this(s);
        this.locked = locked;
    }


    /**
     *
     * @return the shared gap symbol
     */
    public static Symbol createGap() {
        // Returns the shared Gap instance, not a copy. Setting its position or lock changes every
        // holder of Gap.
        return Gap;
    }


    /**
     *
     * @return true if the symbol is a gap
     */
    public boolean isGap() {
        // Compares characters, not instances, so LockedGap and any other '-' symbol also count as
        // gaps.
        return this.getSymbol() == Gap.getSymbol();
    }


    /**
     * @return the position of the symbol in the sequence
     */
    public int getPositionInSequence() {
        return this.positionInSequence;
    }


    public void setPositionInSequence(int positionInSequence) {
        this.positionInSequence = positionInSequence;
    }


    /**
     * 
     * @return the symbol as a char
     */
    public char getSymbol() {
        return this.symbol;
    }


    /**
     *
     * @param symbol
     * @return instance of the Symbol object
     */
    public static Symbol getSymbol(char symbol) {
        // Bases A, T, U, C, G and N get fresh instances, so each can hold its own position and
        // lock. Gap and structure characters return shared singletons. Lowercase and other
        // characters fall to default and get a new instance, not the static a, u, t, g, c fields.
        switch (symbol) {
            case 'A':
                return new Symbol('A');
            case 'T':
                return new Symbol('T');
            case 'U':
                return new Symbol('U');
            case 'C':
                return new Symbol('C');
            case 'G':
                return new Symbol('G');
            case 'N':
                return new Symbol('N');
            case '-':
                return Symbol.createGap();
            case '(':
                return Symbol.rightH;
            case ')':
                return Symbol.leftH;
            case '<':
                return Symbol.rightCanonical;
            case '>':
                return Symbol.leftCanonical;
            case '{':
                return Symbol.rightInterH;
            case '}':
                return Symbol.leftInterH;
            case '[':
                return Symbol.rightPKnot;
            case ']':
                return Symbol.leftPKnot;
            case '.':
                return Symbol.dot;
            default:
                return new Symbol(symbol);
        }
    }


    /**
     * Does nothing for a plain Symbol.
     */
    public void nextLetter() {}


    /**
     * @return true if the Sybol is locked and cannot be edited
     */
    public boolean isLocked() {
        return this.locked;
    }


    /**
     * @param locked
     *            true if the Sybol is locked and cannot be edited
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    /**
     * @return the color of the base Symbol
     */
    public Color getColor() {
        // Only uppercase A, C, G and U have base colours. T, lowercase letters, N, gaps and
        // structure characters draw black.
        switch (symbol) {
            case 'A':
                return AlignmentCanvas.A_Color;
            case 'C':
                return AlignmentCanvas.C_Color;
            case 'G':
                return AlignmentCanvas.G_Color;
            case 'U':
                return AlignmentCanvas.U_Color;
        }
        return Color.BLACK;
    }

}
