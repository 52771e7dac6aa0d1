package org.elrator.colorbubble;

/**
 * Action for clearing one block. The block value goes to the base action unchanged.
 */
public class ColorBubbleGameClearAction extends ColorBubbleGameAction {
    public ColorBubbleGameClearAction(int block) {
        super(block);
    }
}
