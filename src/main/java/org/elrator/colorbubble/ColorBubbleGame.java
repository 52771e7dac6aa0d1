/*
 * Runs a puzzle on a width-by-height grid of colored blocks and keeps a list of board snapshots so
 * moves can be undone. doMove copies the newest snapshot and clears the tapped same-color region,
 * adding the count squared to the score. It then drops blocks down, shifts columns right past
 * empty ones and refills the leftmost vacated columns, recording each step on the returned
 * ColorBubbleGameMove. nextBlockId rises with every created block and is saved, so ids keep
 * increasing after a reload. saveToString and loadFromString write and read all fields and
 * snapshots as Base64 text.
 */
package org.elrator.colorbubble;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ColorBubbleGame {
    private int fieldWidth;
    private int fieldHeight;
    private int fieldColors;
    private int nextBlockId;
    private int maxStates;
    private int moves;

    /**
     * Snapshots, oldest first, with the last entry the current board; copyBlocks copies
     * references, so snapshots share Block objects, which are only moved between cells and never
     * changed.
     */
    private List<State> states;
    private Random random;

    /**
     * Used only by loadFromString, which sets every field and fills the snapshot list itself.
     */
    private ColorBubbleGame() {
        states = new ArrayList<State>();
        random = new Random();
    }

    public ColorBubbleGame(int width, int height, int colorCount) {
        fieldWidth = width;
        fieldHeight = height;
        fieldColors = colorCount;
        nextBlockId = 1;
        states = new ArrayList<State>();
        random = new Random();
        states.add(new State(width, height));
        // With maxStates 1 no undo history is kept until setMaxStates raises it.
        maxStates = 1;
        moves = 0;
        fillBlocks(states.get(states.size() - 1).blocks);
    }

    /**
     * Values below 1 are ignored so trimming always leaves the current snapshot; a smaller value
     * takes effect at the next doMove.
     */
    public void setMaxStates(int value) {
        if (value >= 1) {
            maxStates = value;
        }
    }

    public int getScore() {
        return states.get(states.size() - 1).score;
    }

    public int getFieldWidth() {
        return fieldWidth;
    }

    public int getFieldHeight() {
        return fieldHeight;
    }

    /**
     * Returns a new array so callers cannot rearrange the current board, though the Block objects
     * inside are shared.
     */
    public Block[][] getBlocks() {
        Block[][] blocks = new Block[fieldHeight][fieldWidth];
        copyBlocks(states.get(states.size() - 1).blocks, blocks);
        return blocks;
    }

    /**
     * x and y must lie inside the grid or the array access throws. Returns null, changing nothing,
     * when the cell is empty or has no same-color orthogonal neighbor; otherwise clearing 4
     * blocks, for example, adds 16 to the score.
     */
    public ColorBubbleGameMove doMove(int x, int y) {
        ColorBubbleGameMove result = new ColorBubbleGameMove();
        State state = states.get(states.size() - 1);
        Block[][] blocks = state.blocks;

        if (blocks[y][x] == null || !checkBlock(blocks, x, y)) {
            result = null;
        } else {
            states.add(new State(fieldWidth, fieldHeight));
            State newState = states.get(states.size() - 1);
            // The move works on a copy so the previous snapshot stays intact for goBack.
            copyState(state, newState);
            blocks = newState.blocks;
            int color = blocks[y][x].color;
            int count = clearBlocks(blocks, x, y, color, result);
            newState.score += count * count;
            translateBlocks(blocks, result);

            // With maxStates 3 and four snapshots, the oldest is dropped, which limits how far
            // goBack can undo.
            while (states.size() > maxStates) {
                states.remove(0);
            }

            ++moves;
        }

        return result;
    }

    /**
     * Removes the newest snapshot; returns false and keeps the board when only one snapshot
     * remains.
     */
    public boolean goBack() {
        boolean result = true;

        if (states.size() < 2) {
            result = false;
        } else {
            states.remove(states.size() - 1);
            --moves;
        }

        return result;
    }

    public int getMoves() {
        return moves;
    }

    /**
     * True when no block has a same-color neighbor, so doMove would reject every cell.
     */
    public boolean isEnd() {
        Block[][] blocks = states.get(states.size() - 1).blocks;
        boolean result = true;

        for (int y = 0; y < fieldHeight; ++y) {
            for (int x = 0; x < fieldWidth; ++x) {
                if (blocks[y][x] != null && checkBlock(blocks, x, y)) {
                    result = false;
                    // This break leaves only the inner loop; the outer loop keeps scanning but
                    // result stays false.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for an empty string. Reads header, width, height, colors, nextBlockId,
     * maxStates, block size, data offset and state count, then for each state a score, a state
     * offset and one id/color record per cell row by row. Out-of-range values throw
     * ColorBubbleGameException.
     */
    public static ColorBubbleGame loadFromString(String string) throws IOException, ColorBubbleGameException {
        ColorBubbleGame game;

        if (string.isEmpty()) {
            game = null;
        } else {
            int index;
            byte[] baseData = Base64.decode(string, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(baseData);
            ObjectInputStream ois = new ObjectInputStream(bais);
            game = new ColorBubbleGame();
            ois.readInt(); // Header
            game.fieldWidth = ois.readInt();
            game.fieldHeight = ois.readInt();
            game.fieldColors = ois.readInt();
            if (game.fieldColors < 1) {
                throw new ColorBubbleGameException();
            }
            game.nextBlockId = ois.readInt();
            if (game.nextBlockId < 1) {
                throw new ColorBubbleGameException();
            }
            game.maxStates = ois.readInt();
            if (game.maxStates < 1) {
                throw new ColorBubbleGameException();
            }
            int blockSize = ois.readInt();
            if (blockSize < 8) {
                throw new ColorBubbleGameException();
            }
            int dataOffset = ois.readInt();
            if (dataOffset < 32) {
                throw new ColorBubbleGameException();
            }
            // The eight ints read so far take 32 bytes, so bytes past that up to the data offset
            // are skipped; an offset of 40 skips 8 bytes.
            for (index = 0; index < (dataOffset - 32); ++index) {
                ois.readByte();
            }
            int stateCount = ois.readInt();
            if (stateCount < 1) {
                throw new ColorBubbleGameException();
            }
            for (int i = 0; i < stateCount; ++i) {
                game.states.add(new State(game.fieldWidth, game.fieldHeight));
                State state = game.states.get(game.states.size() - 1);
                state.score = ois.readInt();
                dataOffset = ois.readInt();
                if (dataOffset < 8) {
                    throw new ColorBubbleGameException();
                }
                // The state offset counts the 8 bytes of score and offset; any extra bytes are
                // skipped.
                for (index = 0; index < (dataOffset - 8); ++index) {
                    ois.readByte();
                }
                for (int y = 0; y < game.fieldHeight; ++y) {
                    for (int x = 0; x < game.fieldWidth; ++x) {
                        int id = ois.readInt();
                        int color = ois.readInt();
                        if (color < 0 || color > game.fieldColors) {
                            throw new ColorBubbleGameException();
                        } else {
                            // An id or color of 0 marks an empty cell; color 0 passes the range
                            // check above for this reason.
                            if (id != 0 && color != 0) {
                                state.blocks[y][x] = new Block(id, color);
                            }
                            // A block record holds 8 bytes of id and color; larger block sizes
                            // leave bytes that are skipped.
                            for (index = 0; index < (blockSize - 8); ++index) {
                                ois.readByte();
                            }
                        }
                    }
                }
            }
            // Saves written before the move count was kept end here; they get the fewest moves
            // their states allow.
            game.moves = ois.available() > 0 ? ois.readInt() : stateCount - 1;
        }

        return game;
    }

    /**
     * Writes the layout loadFromString reads, with no padding: block size 8, data offset 32, state
     * offset 8. Empty cells are written as id 0 and color 0. The move count follows the states.
     */
    public String saveToString() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(1); // Header
        oos.writeInt(fieldWidth);
        oos.writeInt(fieldHeight);
        oos.writeInt(fieldColors);
        oos.writeInt(nextBlockId);
        oos.writeInt(maxStates);
        oos.writeInt(8); // Block size
        oos.writeInt(32); // Data offset
        oos.writeInt(states.size());
        for (State state : states) {
            oos.writeInt(state.score);
            oos.writeInt(8); // State data offset
            for (int y = 0; y < fieldHeight; ++y) {
                for (int x = 0; x < fieldWidth; ++x) {
                    if (state.blocks[y][x] != null) {
                        oos.writeInt(state.blocks[y][x].id);
                        oos.writeInt(state.blocks[y][x].color);
                    } else {
                        oos.writeInt(0);
                        oos.writeInt(0);
                    }
                }
            }
        }
        oos.writeInt(moves);

        // Closing flushes the stream's buffered data so toByteArray holds every written int.
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private void copyState(State from, State to) {
        to.score = from.score;
        copyBlocks(from.blocks, to.blocks);
    }

    /**
     * Copies references only; both grids then point at the same Block objects.
     */
    private void copyBlocks(Block[][] from, Block[][] to) {
        for (int x = 0; x < fieldWidth; ++x) {
            for (int y = 0; y < fieldHeight; ++y) {
                to[y][x] = from[y][x];
            }
        }
    }

    /**
     * Checks the up, right, down and left cells, each only when inside the grid, and returns true
     * on the first one sharing the color.
     */
    private boolean checkBlock(Block[][] blocks, int x, int y) {
        boolean result = false;

        if (blocks[y][x] != null) {
            int color = blocks[y][x].color;
            if (y > 0 && blocks[y - 1][x] != null && blocks[y - 1][x].color == color) {
                result = true;
            } else if (x < (fieldWidth - 1) && blocks[y][x + 1] != null &&
                    blocks[y][x + 1].color == color) {
                result = true;
            } else if (y < (fieldHeight - 1) && blocks[y + 1][x] != null &&
                    blocks[y + 1][x].color == color) {
                result = true;
            } else if (x > 0 && blocks[y][x - 1] != null && blocks[y][x - 1].color == color) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Depth-first flood fill that returns how many cells it cleared. Each cell is nulled before
     * recursing, so a block is counted once and the recursion ends; its depth grows with the
     * region size.
     */
    private int clearBlocks(Block[][] blocks, int x, int y, int color, ColorBubbleGameMove move) {
        int result = 0;

        if (x >= 0 && x < fieldWidth && y >= 0 && y < fieldHeight && blocks[y][x] != null &&
                blocks[y][x].color == color) {
            if (move != null) {
                move.addClearAction(new ColorBubbleGameClearAction(blocks[y][x].id));
            }

            blocks[y][x] = null;
            result += 1 + clearBlocks(blocks, x - 1, y, color, move) +
                    clearBlocks(blocks, x + 1, y, color, move) +
                    clearBlocks(blocks, x, y - 1, color, move) +
                    clearBlocks(blocks, x, y + 1, color, move);
        }

        return result;
    }

    /**
     * xOffset[i] counts empty columns to the right of column i. With width 4 and only column 2
     * empty, offsets are 1,1,0,0: columns 0 and 1 shift right by one and column 0 is refilled.
     */
    private void translateBlocks(Block[][] blocks, ColorBubbleGameMove move) {
        int[] xOffset = new int[fieldWidth];
        boolean fullColumnMoved = false;

        for (int x = 0; x < fieldWidth; ++x) {
            boolean columnEmpty = true;
            int yTarget = fieldHeight - 1;
            // Scans bottom up, moving each block to the lowest free slot yTarget and recording how
            // far it fell.
            for (int y = (fieldHeight - 1); y >= 0; --y) {
                if (blocks[y][x] != null) {
                    columnEmpty = false;
                    if (y < yTarget) {
                        if (move != null) {
                            move.addDropAction(new ColorBubbleGameTranslateAction(blocks[y][x].id,
                                    yTarget - y));
                        }
                        blocks[yTarget][x] = blocks[y][x];
                        blocks[y][x] = null;
                    }
                    --yTarget;
                }
            }
            // An empty column 0 has no columns to its left to shift, so it is flagged for
            // refilling instead.
            if (columnEmpty) {
                if (x != 0) {
                    for (int i = 0; i < x; ++i) {
                        ++xOffset[i];
                    }
                } else {
                    fullColumnMoved = true;
                }
            }
        }

        // Right to left, so each column moves into a slot already emptied rather than over blocks
        // not yet moved.
        for (int x = fieldWidth - 1; x >= 0; --x) {
            if (xOffset[x] != 0) {
                for (int y = 0; y < fieldHeight; ++y) {
                    if (blocks[y][x] != null) {
                        if (move != null) {
                            move.addShiftAction(new ColorBubbleGameTranslateAction(blocks[y][x].id,
                                    xOffset[x]));
                        }
                        blocks[y][x + xOffset[x]] = blocks[y][x];
                        blocks[y][x] = null;
                    }
                }
            }
        }

        // xOffset[0] equals the number of empty columns right of column 0, which is how many
        // leftmost columns were vacated, plus one if column 0 itself emptied. With columns 0 and 2
        // empty, columns 0 and 1 are refilled.
        for (int x = 0; x < xOffset[0] + (fullColumnMoved ? 1 : 0); ++x) {
            fillColumn(blocks, x, move);
        }
    }

    private void fillBlocks(Block[][] blocks) {
        for (int x = 0; x < fieldWidth; ++x) {
            fillColumn(blocks, x, null);
        }
    }

    /**
     * Fills empty cells bottom up with colors 1 to fieldColors; color 0 stays free to mark empty
     * cells in the save format.
     */
    private void fillColumn(Block[][] blocks, int x, ColorBubbleGameMove move) {
        for (int y = (fieldHeight - 1); y >= 0; --y) {
            if (blocks[y][x] == null) {
                blocks[y][x] = new Block(nextBlockId++, random.nextInt(fieldColors) + 1);
                if (move != null) {
                    move.addCreateAction(new ColorBubbleGameCreateAction(blocks[y][x].id, x, y,
                            blocks[y][x].color));
                }
            }
        }
    }

    /**
     * One snapshot: the score so far and a grid indexed [y][x].
     */
    private static class State {
        private int score = 0;
        private Block[][] blocks;

        public State(int width, int height) {
            blocks = new Block[height][width];
        }
    }

    public static class Block {
        private int id;
        private int color;

        public Block(int id, int color) {
            this.id = id;
            this.color = color;
        }

        public int getId() {
            return this.id;
        }

        public int getColor() {
            return this.color;
        }
    }
}
