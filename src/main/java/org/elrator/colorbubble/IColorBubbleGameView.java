/*
 * Contract between the game logic and its board view: listener registration, score and record
 * display, field size, grid and move updates.
 */
package org.elrator.colorbubble;

public interface IColorBubbleGameView {

    void setOnMoveListener(ColorBubbleGameView.OnMoveListener listener);

    void setScore(int score);

    void setRecord(int record);

    int getFieldWidth();

    int getFieldHeight();

    void setBlocks(int fieldWidth, int fieldHeight, ColorBubbleGame.Block[][] blocks);

    void setMove(ColorBubbleGameMove move);
}
