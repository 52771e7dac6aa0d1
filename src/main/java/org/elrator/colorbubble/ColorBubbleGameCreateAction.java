package org.elrator.colorbubble;

/**
 * Action for creating one block of the given color in cell x, y.
 */
public class ColorBubbleGameCreateAction extends ColorBubbleGameAction {
    private int x;
    private int y;
    private int color;

    public ColorBubbleGameCreateAction(int id, int x, int y, int color) {
        super(id);
        this.x = x;
        this.y = y;
        this.color = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getColor() {
        return color;
    }
}
