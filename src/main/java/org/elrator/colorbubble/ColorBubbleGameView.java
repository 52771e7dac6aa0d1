/*
 * Renders a grid-based bubble game on a SurfaceView and turns taps into cell coordinates for
 * registered listeners. The game side hands in a block grid through setBlocks, which is mirrored
 * as id-keyed Bubble objects holding pixel positions and radii. Later moves come through setMove,
 * which rewrites both the grid and the bubbles and raises animation flags. A background
 * DrawThread, started and stopped with the surface, steps those animations and repaints score,
 * record and field. Taps are ignored while any animation flag is set, so a move is accepted only
 * after the previous one has finished animating.
 */
package org.elrator.colorbubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ColorBubbleGameView extends SurfaceView implements SurfaceHolder.Callback, IColorBubbleGameView {

    public interface OnMoveListener {
        void onMove(int x, int y);
    }

    /**
     * Owns the render loop, which runs from surfaceCreated until surfaceDestroyed clears running
     * and joins the thread.
     */
    class DrawThread extends Thread {

        private volatile boolean running = false;
        private SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            Canvas canvas;
            // At 100 FPS this rounds to 10 ms, and the minimum sleep is also 10 ms, so with these
            // constants each frame sleeps 10 ms after drawing whatever the draw cost.
            long tickTime = Math.round(1000.0f / DRAW_FPS);
            while (running) {
                canvas = null;
                long lastTime = System.currentTimeMillis();

                // setMove runs under the same lock, so a move's flags are never reset unseen.
                synchronized (ColorBubbleGameView.this) {
                    update();
                }

                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    if (canvas == null) {
                        // A surface that cannot be locked yields null; the loop then retries at
                        // once, skipping the sleep, and the finally block has nothing to unlock.
                        continue;
                    }
                    draw(canvas);
                } finally {
                    // в любом случае разблокируем канвас
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

                long timeDelta = System.currentTimeMillis() - lastTime;
                long timeSleep = Math.max(tickTime - timeDelta, DRAW_MIN_FRAME_SLEEP);
                try {
                    sleep(timeSleep);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Advances the animations one tick in phases. Removed bubbles shrink first; only in a tick
         * where no radius changed do bubbles move down and right toward their grid cells. Once
         * nothing moves, every flag is cleared and touches are accepted again.
         */
        private void update() {
            boolean changed = false;
            if (clearAnimation) {
                // обновляем состояние анимации шариков
                List<Integer> toRemove = new ArrayList<>();
                for (Map.Entry<Integer, Bubble> entry : bubbles.entrySet()) {
                    Bubble bubble = entry.getValue();
                    // Only bubbles marked by setMove with targetRadius 0 shrink. Each tick takes
                    // clearAnimationStep off realRadius, clamped at 0, and a bubble that reaches 0
                    // is removed from the map.
                    if (bubble.realRadius != bubble.targetRadius && bubble.targetRadius < bubble.realRadius) {
                        if (bubble.realRadius != 0) {
                            bubble.realRadius = Math.max(bubble.realRadius - clearAnimationStep, 0);
                            changed = true;
                        }
                        if (bubble.realRadius == 0)
                            toRemove.add(entry.getKey()); // удаляем те шарики, у которых радиус 0
                    }
                }
                for (Integer key : toRemove) {
                    bubbles.remove(key);
                }
            }
            if (!changed) {
                // обновляем состояние анимации сдвига шариков, если не обновляли состояние анимации удаление
                clearAnimation = false;
                if (dropAnimation || createAnimation) {
                    for (Map.Entry<Integer, Bubble> entry : bubbles.entrySet()) {
                        Bubble bubble = entry.getValue();
                        if (bubble.fieldY != bubbleY(bubble.blockY) && bubbleY(bubble.blockY) > bubble.fieldY) {
                            // All operands are ints, so the factor is a whole number from 1 to 4.
                            // With blockSize 100 and 500 px still to fall, 500/100/2 gives 2,
                            // doubling the step so long falls catch up.
                            float factor = Math.min(Math.max((bubbleY(bubble.blockY) - bubble.fieldY) / blockSize / 2, 1), 4);
                            bubble.fieldY = Math.min(bubble.fieldY + (int)(translateAnimationStep * factor), bubbleY(bubble.blockY));
                            changed = true;
                        }
                    }
                }
                if (shiftAnimation || createAnimation) {
                    for (Map.Entry<Integer, Bubble> entry : bubbles.entrySet()) {
                        Bubble bubble = entry.getValue();
                        // Only targets to the right of the current x are approached; a bubble
                        // whose target lies at or left of fieldX stays where it is.
                        if (bubble.fieldX != bubbleX(bubble.blockX) && bubbleX(bubble.blockX) > bubble.fieldX) {
                            bubble.fieldX = Math.min(bubble.fieldX + translateAnimationStep, bubbleX(bubble.blockX));
                            changed = true;
                        }
                    }
                }
                if (!changed) {
                    dropAnimation = false;
                    shiftAnimation = false;
                    createAnimation = false;
                }
            }
        }

        private void draw(Canvas canvas) {
            // заполняем фон
            canvas.drawColor(getResources().getColor(R.color.backgroundColor));
            drawText(canvas);
            drawField(canvas);
        }

        private void drawText(Canvas canvas) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setColor(getResources().getColor(R.color.scoreColor));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getResources().getString(R.string.scoreTitle) + Integer.toString(score), marginSize, marginSize + textSize, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(getResources().getString(R.string.recordTitle) + Integer.toString(record), getMeasuredWidth() - marginSize, marginSize + textSize, paint);
        }

        public void drawField(Canvas canvas) {
            if (fieldWidth == 0 || fieldHeight == 0)
                return; // значит игра неактивна и ничего не рисуем
            Paint bubblePaint = new Paint();
            // Drawing happens in field coordinates, and the clip hides newly created bubbles that
            // start above row 0 until they fall into the field.
            canvas.translate(getFieldMarginLeft(), getFieldMarginTop());
            canvas.clipRect(0, 0, getFieldWidth(), getFieldHeight());
            // рисуем шарики по-одному
            for (Map.Entry<Integer, Bubble> entry : bubbles.entrySet()) {
                // Colors are 1-based indexes into the fieldColors resource array.
                bubblePaint.setColor(bubbleColors[entry.getValue().color - 1]);
                canvas.drawCircle(entry.getValue().fieldX, entry.getValue().fieldY, entry.getValue().realRadius, bubblePaint);
            }
        }
    }

    /**
     * Holds a grid cell (blockX, blockY), a drawn centre in field pixels (fieldX, fieldY), and a
     * drawn radius that shrinks toward targetRadius.
     */
    private class Bubble {

        private int blockX;
        private int blockY;
        private int fieldX;
        private int fieldY;
        private int targetRadius;
        private int realRadius;
        private int color;

        public Bubble(int blockX, int blockY, int fieldX, int fieldY, int radius, int color) {
            this.blockX = blockX;
            this.blockY = blockY;
            this.fieldX = fieldX;
            this.fieldY = fieldY;
            this.targetRadius = radius;
            this.realRadius = radius;
            this.color = color;
        }
    }

    private static final long DRAW_FPS = 100;
    private static final long DRAW_MIN_FRAME_SLEEP = 10;
    private DrawThread drawThread;
    private int score;
    private int record;
    private ColorBubbleGame.Block[][] blocks;
    /**
     * Keyed by the block id from the game; blocksToBubbles replaces the whole map.
     */
    private Map<Integer, Bubble> bubbles;
    /**
     * Copy-on-write, so listeners added from another thread do not disturb the loop in
     * onTouchEvent.
     */
    private CopyOnWriteArrayList<OnMoveListener> onMoveListeners;
    /**
     * Field size in cells; zero means no game, and drawField paints nothing.
     */
    private int fieldWidth;
    private int fieldHeight;
    private int textSize;
    private int marginSize;
    private int blockSize;
    private int blockSpace;
    private int[] bubbleColors;
    private boolean clearAnimation;
    private boolean dropAnimation;
    private boolean shiftAnimation;
    private boolean createAnimation;
    private int clearAnimationStep;
    private int translateAnimationStep;

    public ColorBubbleGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
        init();
    }

    public ColorBubbleGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        init();
    }

    public ColorBubbleGameView(Context context) {
        super(context);
        getHolder().addCallback(this);
        init();
    }

    private void init() {
        bubbles = new ConcurrentHashMap<>();
        bubbleColors = getResources().getIntArray(R.array.fieldColors);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Scale relative to 160 dpi. With xdpi 320 the factor is 2, giving 32 px margins and text,
        // 4 px gaps, a 4 px shrink step and a 16 px move step.
        float dpi = dm.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        marginSize = Math.round(16 * dpi);
        textSize = marginSize;
        blockSpace = Math.round(2 * dpi);
        clearAnimation = false;
        dropAnimation = false;
        shiftAnimation = false;
        createAnimation = false;
        clearAnimationStep = Math.round(2 * dpi);
        translateAnimationStep = Math.round(8 * dpi);
        onMoveListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawThread = new DrawThread(getHolder());
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Before setBlocks the grid size is unknown, so there is nothing to lay out.
        if (blocks == null || fieldWidth == 0 || fieldHeight == 0)
            return;
        // Cells are square, so their size is the smaller of the per-column and per-row fits; the
        // bubbles are then rebuilt at the new scale.
        blockSize = Math.min(getFieldWidth() / fieldWidth, getFieldHeight() / fieldHeight);
        blocksToBubbles();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Joins until the thread has ended, retrying after interrupts, so no frame locks the
        // surface after this returns.
        boolean retry = true;
        drawThread.setRunning(false);
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isAnimation() && event.getAction() == MotionEvent.ACTION_DOWN) {
            // координаты касания относительно поля; отрицательные - касание вне поля
            int touchX = (int) event.getX() - getFieldMarginLeft();
            int touchY = (int) event.getY() - getFieldMarginTop();
            int x = touchX / blockSize;
            int y = touchY / blockSize;
            // The touchX and touchY checks are needed because integer division truncates toward
            // zero: a touch at -30 px with blockSize 100 would otherwise land in column 0.
            if (touchX >= 0 && touchY >= 0 && x >= 0 && x < fieldWidth && y >= 0 && y < fieldHeight) {
                for (OnMoveListener listener : onMoveListeners) {
                    listener.onMove(x, y);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnMoveListener(OnMoveListener listener) {
        onMoveListeners.add(listener);
    }

    @Override
    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public void setRecord(int record) {
        this.record = record;
    }

    @Override
    public int getFieldWidth() {
        // Gives the pixels inside the margins plus one blockSpace. For example, width 1080 with 32
        // px side margins and a 4 px gap gives 1080 + 4 - 64 = 1020.
        return getMeasuredWidth() + blockSpace - (getFieldMarginLeft() + getFieldMarginRight());
    }

    @Override
    public int getFieldHeight() {
        return getMeasuredHeight() + blockSpace - (getFieldMarginTop() + getFieldMarginBottom());
    }

    @Override
    public void setBlocks(int width, int height, ColorBubbleGame.Block[][] blocks) {
        fieldWidth = width;
        fieldHeight = height;
        this.blocks = blocks;
        blocksToBubbles();
    }

    @Override
    public synchronized void setMove(ColorBubbleGameMove move) {
        for (ColorBubbleGameClearAction action : move.getClearActions()) {
            Bubble bubble = bubbles.get(action.getId());
            // Убираем шарики - помечем, чтобы рисовать не полный радиус
            bubble.targetRadius = 0;
            blocks[bubble.blockY][bubble.blockX] = null;
        }
        clearAnimation = true;
        // Сдвигаем вниз
        for (ColorBubbleGameTranslateAction action : move.getDropActions()) {
            Bubble bubble = bubbles.get(action.getId());
            // Moves the grid entry down by the action's value, overwriting whatever the target
            // cell held.
            blocks[bubble.blockY + action.getValue()][bubble.blockX] = blocks[bubble.blockY][bubble.blockX];
            blocks[bubble.blockY][bubble.blockX] = null;
            bubble.blockY += action.getValue();
        }
        dropAnimation = true;
        // Сдвигаем по горизонтали
        for (ColorBubbleGameTranslateAction action : move.getShiftActions()) {
            Bubble bubble = bubbles.get(action.getId());
            blocks[bubble.blockY][bubble.blockX + action.getValue()] = blocks[bubble.blockY][bubble.blockX];
            blocks[bubble.blockY][bubble.blockX] = null;
            bubble.blockX += action.getValue();
        }
        shiftAnimation = true;
        // Создаём новые шарики
        int[] dy = new int[fieldWidth];
        for (ColorBubbleGameCreateAction action : move.getCreateActions()) {
            dy[action.getX()] = Math.max(dy[action.getX()], action.getY());
        }
        for (ColorBubbleGameCreateAction action : move.getCreateActions()) {
            bubbles.put(action.getId(), new Bubble(action.getX(), action.getY(), bubbleX(action.getX()),
                    bubbleY(action.getY()), bubbleRadius(), action.getColor()));
            bubbles.get(action.getId()).fieldY -= (dy[action.getX()] + 1) * blockSize;
            blocks[action.getY()][action.getX()] = new ColorBubbleGame.Block(action.getId(), action.getColor());
        }
        createAnimation = true;
    }

    private int getFieldMarginTop() {
        return marginSize * 2 + textSize;
    }

    private int getFieldMarginRight() {
        return marginSize;
    }

    private int getFieldMarginBottom() {
        return marginSize;
    }

    private int getFieldMarginLeft() {
        return marginSize;
    }

    private int bubbleX(int x) {
        // Gives the centre of a cell: with blockSize 100, cell 3 maps to 350.
        return blockSize * x + blockSize / 2;
    }

    private int bubbleY(int y) {
        return blockSize * y + blockSize / 2;
    }

    private int bubbleRadius() {
        // Leaves blockSpace between neighbouring bubbles.
        return (blockSize - blockSpace) / 2;
    }

    private boolean isAnimation() {
        // onTouchEvent uses this to ignore taps while any phase is still running.
        return clearAnimation || dropAnimation || shiftAnimation || createAnimation;
    }

    private void blocksToBubbles() {
        // The map is built in full and then swapped into bubbles, so the draw thread never
        // iterates a half-built map; any animation state is reset to the cell positions.
        Map<Integer, Bubble> newBubbles = new ConcurrentHashMap<>();
        for (int y = 0; y < fieldHeight; y++) {
            for (int x = 0; x < fieldWidth; x++) {
                if (blocks[y][x] != null) {
                    newBubbles.put(blocks[y][x].getId(), new Bubble(x, y, bubbleX(x), bubbleY(y), bubbleRadius(), blocks[y][x].getColor()));
                }
            }
        }
        bubbles = newBubbles;
    }
}
