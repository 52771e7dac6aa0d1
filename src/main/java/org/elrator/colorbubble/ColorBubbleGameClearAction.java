package org.elrator.colorbubble;

/**
 * Action for clearing one block. The block id goes to the base action unchanged.
 */
public class ColorBubbleGameClearAction extends ColorBubbleGameAction {
    public ColorBubbleGameClearAction(int id) {
        super(id);
    }
}
