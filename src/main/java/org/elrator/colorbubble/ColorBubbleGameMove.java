/*
 * Collects the actions of one move in four queues (clears, drops, shifts and creates), filled
 * through the add methods and read back in insertion order through the getters. The getters return
 * the live queues, so clear() also empties any iterable a caller still holds.
 */
package org.elrator.colorbubble;

import java.util.LinkedList;
import java.util.Queue;

public class ColorBubbleGameMove {
    /**
     * LinkedList keeps each kind of action in the order it was added, and that order is what the
     * getters replay.
     */
    private Queue<ColorBubbleGameClearAction> clearActions = new LinkedList<>();
    private Queue<ColorBubbleGameTranslateAction> dropActions = new LinkedList<>();
    private Queue<ColorBubbleGameTranslateAction> shiftActions = new LinkedList<>();
    private Queue<ColorBubbleGameCreateAction> createActions = new LinkedList<>();

    public void addClearAction(ColorBubbleGameClearAction action) {
        clearActions.add(action);
    }

    public void addDropAction(ColorBubbleGameTranslateAction action) {
        dropActions.add(action);
    }

    public void addShiftAction(ColorBubbleGameTranslateAction action) {
        shiftActions.add(action);
    }

    public void addCreateAction(ColorBubbleGameCreateAction action) {
        createActions.add(action);
    }

    public Iterable<ColorBubbleGameClearAction> getClearActions() {
        return clearActions;
    }

    public Iterable<ColorBubbleGameTranslateAction> getDropActions() {
        return dropActions;
    }

    public Iterable<ColorBubbleGameTranslateAction> getShiftActions() {
        return shiftActions;
    }

    public Iterable<ColorBubbleGameCreateAction> getCreateActions() {
        return createActions;
    }

    public void clear() {
        clearActions.clear();
        shiftActions.clear();
        dropActions.clear();
        createActions.clear();
    }
}
