/*
 * Holds the id of the block an action applies to.
 */
package org.elrator.colorbubble;

public class ColorBubbleGameAction {
    private int id;

    public ColorBubbleGameAction(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
