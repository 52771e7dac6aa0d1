package org.elrator.colorbubble;

/**
 * Action for moving one block: rows down for a drop, columns right for a shift.
 */
public class ColorBubbleGameTranslateAction extends ColorBubbleGameAction {
    private int value;

    public ColorBubbleGameTranslateAction(int id, int value) {
        super(id);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
