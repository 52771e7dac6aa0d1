/*
 * Checks ColorBubbleGame's rules directly: a move's score and its clear, drop, shift and create
 * actions, refused moves, the end test, undo bounded by maxStates, and saving and loading. Boards
 * are built by save(), which lays out the save format int by int in ints(), writes the ints with
 * ObjectOutputStream and Base64-encodes them, so each test controls every colour and block id.
 * encode() alone lets a test pad or corrupt that layout. ids() and colors() read the board back
 * row by row for comparison.
 */
package org.elrator.colorbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * The game's rules, on boards of known colours loaded from saves in the game's own format.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorBubbleGameTest {
    /**
     * Two moves: the pair of 2s, then the pair of 5s, each scoring 4.
     */
    private static final int[] BOARD = {
            1, 4, 4,
            1, 2, 2,
            3, 5, 5};

    @Test
    public void moveScoresSquareDropsClosesColumnsAndFillsFromTheLeft() throws Exception {
        ColorBubbleGame game = ColorBubbleGame.loadFromString(save(3, 2, 10,
                3, 1, 4,
                5, 1, 1));
        // Column 1 is fully 1s plus one more in (2, 1): ids 2, 5 and 6 clear and score 3 squared.
        // The 4 (id 3) then drops one row, the now empty column 1 is closed by shifting column 0
        // (ids 1 and 4) one right, and the emptied column 0 gets new blocks 1000 at its bottom and
        // 1001 at its top.
        ColorBubbleGameMove move = game.doMove(1, 0);
        assertEquals(9, game.getScore());
        assertEquals("2 5 6", actions(move.getClearActions()));
        assertEquals("3:1", actions(move.getDropActions()));
        assertEquals("1:1 4:1", actions(move.getShiftActions()));
        assertEquals("1000:0,1 1001:0,0", actions(move.getCreateActions()));
        for (ColorBubbleGameCreateAction action : move.getCreateActions()) {
            assertEquals(action.getColor(), game.getBlocks()[action.getY()][action.getX()].getColor());
            assertTrue(action.getColor() >= 1 && action.getColor() <= 5);
        }
        // Row 0 is 1001, the shifted 1 and the cell the 4 left; row 1 is 1000, the shifted 4 and
        // the dropped 3.
        assertEquals("[1001, 1, 0, 1000, 4, 3]", Arrays.toString(ids(game)));
        assertEquals(1, game.getMoves());
    }

    @Test
    public void loneOrEmptyCellIsNoMove() throws Exception {
        ColorBubbleGame game = ColorBubbleGame.loadFromString(save(2, 2, 10,
                0, 2,
                1, 3));
        // Cell (0, 0) is empty.
        assertNull(game.doMove(0, 0));
        // The 2 has no neighbour of its colour.
        assertNull(game.doMove(1, 0));
        assertEquals(0, game.getMoves());
        // Undo has nothing to restore when no move was made.
        assertFalse(game.goBack());
    }

    @Test
    public void endComesWhenNoTwoNeighboursShareAColour() throws Exception {
        // Equal colours touch only diagonally here, which does not count.
        assertTrue(ColorBubbleGame.loadFromString(save(2, 2, 10, 1, 2, 2, 1)).isEnd());
        // The two 2s in column 1 touch vertically.
        assertFalse(ColorBubbleGame.loadFromString(save(2, 2, 10, 1, 2, 3, 2)).isEnd());
    }

    @Test
    public void goBackRestoresUpToMaxStatesMinusOneMoves() throws Exception {
        // maxStates is 2, so the board keeps at most two states: the current one and the one
        // before it.
        ColorBubbleGame game = ColorBubbleGame.loadFromString(save(3, 3, 2, BOARD));
        game.doMove(1, 1);
        game.doMove(1, 2);
        assertEquals(8, game.getScore());
        assertTrue(game.goBack());
        assertEquals(4, game.getScore());
        // After the first move: the 2s are cleared, and the 4s from row 0 have dropped into row 1.
        assertEquals("[1, 0, 0, 4, 2, 3, 7, 8, 9]", Arrays.toString(ids(game)));
        // The starting state was pushed out by the second move.
        assertFalse(game.goBack());
    }

    @Test
    public void saveRoundTripsEveryState() throws Exception {
        ColorBubbleGame game = ColorBubbleGame.loadFromString(save(3, 3, 10, BOARD));
        game.doMove(1, 1);
        game.doMove(1, 2);
        ColorBubbleGame loaded = ColorBubbleGame.loadFromString(game.saveToString());
        // Three states: after both moves, after the first, and the start; the third goBack fails
        // on both games alike.
        for (int state = 0; state < 3; state++) {
            assertEquals(game.getScore(), loaded.getScore());
            assertEquals(Arrays.toString(ids(game)), Arrays.toString(ids(loaded)));
            assertEquals(Arrays.toString(colors(game)), Arrays.toString(colors(loaded)));
            assertEquals(game.goBack(), loaded.goBack());
        }
        assertFalse(loaded.goBack());
    }

    @Test
    public void loadSkipsPaddingBeyondTheSizesItKnows() throws Exception {
        // Against ints(): block size 12 and data offset 36 in place of 8 and 32, and a -1 after
        // the header, after the state's entry and after each id and colour pair. The loader must
        // skip these to find score 7, ids 1 and 2, and colours 2 and 3.
        ColorBubbleGame game = ColorBubbleGame.loadFromString(encode(1, 1, 2, 5, 10, 3, 12, 36, -1,
                1, 7, 12, -1, 1, 2, -1, 2, 3, -1));
        assertEquals(7, game.getScore());
        assertEquals("[1, 2]", Arrays.toString(ids(game)));
        assertEquals("[2, 3]", Arrays.toString(colors(game)));
    }

    @Test
    public void loadRefusesBadDataAndGivesNullForNothing() throws Exception {
        // An empty string is taken as no save, not as bad data.
        assertNull(ColorBubbleGame.loadFromString(""));
        // Index into the save's ints, and the bad value: colours, next id, max states, block
        // size, data offset, state count, state offset, then a colour above and below the range.
        int[][] faults = {{3, 0}, {4, 0}, {5, 0}, {6, 7}, {7, 31}, {8, 0}, {10, 7}, {12, 6}, {12, -1}};
        // Each fault starts from a fresh valid one-cell save, so only one value is wrong at a
        // time.
        for (int[] fault : faults) {
            int[] ints = ints(1, 1, 10, 1);
            ints[fault[0]] = fault[1];
            try {
                ColorBubbleGame.loadFromString(encode(ints));
                fail("loaded with int " + fault[0] + " = " + fault[1]);
            } catch (ColorBubbleGameException expected) {
            }
        }
    }

    /**
     * A save with one state of score 0, colours given row by row (0 for empty), cells numbered
     * from 1 as block ids, 5 colours, and 1000 as the next block id.
     */
    static String save(int width, int height, int maxStates, int... colors) {
        return encode(ints(width, height, maxStates, colors));
    }

    private static int[] ints(int width, int height, int maxStates, int... colors) {
        // Eleven header ints, then an id and a colour for each cell.
        int[] ints = new int[11 + 2 * colors.length];
        System.arraycopy(new int[] {1, width, height, 5, 1000, maxStates, 8, 32, 1, 0, 8}, 0, ints, 0, 11);
        for (int i = 0; i < colors.length; i++) {
            // An empty cell gets id 0 instead of its number.
            ints[11 + 2 * i] = colors[i] == 0 ? 0 : i + 1;
            ints[12 + 2 * i] = colors[i];
        }
        return ints;
    }

    private static String encode(int... ints) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            for (int value : ints) {
                out.writeInt(value);
            }
            out.close();
            // Android's Base64 DEFAULT inserts line breaks, so the loader is fed the same form a
            // real save would have.
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String actions(Iterable<? extends ColorBubbleGameAction> actions) {
        StringBuilder result = new StringBuilder();
        for (ColorBubbleGameAction action : actions) {
            // Translate actions add their distance and create actions their cell; any other action
            // shows only its id.
            result.append(result.length() == 0 ? "" : " ").append(action.getId());
            if (action instanceof ColorBubbleGameTranslateAction) {
                result.append(':').append(((ColorBubbleGameTranslateAction) action).getValue());
            } else if (action instanceof ColorBubbleGameCreateAction) {
                ColorBubbleGameCreateAction create = (ColorBubbleGameCreateAction) action;
                result.append(':').append(create.getX()).append(',').append(create.getY());
            }
        }
        return result.toString();
    }

    private static int[] ids(ColorBubbleGame game) {
        return cells(game, true);
    }

    static int[] colors(ColorBubbleGame game) {
        return cells(game, false);
    }

    /**
     * The current board row by row: each block's id or colour, 0 where the cell is empty.
     */
    private static int[] cells(ColorBubbleGame game, boolean ids) {
        int[] cells = new int[game.getFieldWidth() * game.getFieldHeight()];
        ColorBubbleGame.Block[][] blocks = game.getBlocks();
        for (int i = 0; i < cells.length; i++) {
            // Row first: index i is row i / width, column i % width.
            ColorBubbleGame.Block block = blocks[i / game.getFieldWidth()][i % game.getFieldWidth()];
            cells[i] = block == null ? 0 : ids ? block.getId() : block.getColor();
        }
        return cells;
    }
}
