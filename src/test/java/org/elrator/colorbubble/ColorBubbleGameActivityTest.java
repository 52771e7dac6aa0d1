/*
 * Drives ColorBubbleGameActivity under Robolectric through play, the end and refresh dialogs,
 * back, saving, the rating prompt, ads and analytics. Each test seeds the shared preferences,
 * builds the activity with start(), then acts through tap(), menu clicks and click() on the latest
 * dialog, idling the main looper after each action so that posted work runs. Frames are drawn only
 * when a test asks: draw() runs one frame of the view's DrawThread on a recording canvas and fills
 * score, record and shownColors, and settle() repeats frames until two match. The activity's
 * private fields are read by reflection, and analytics hits are found in the log by sent().
 */
package org.elrator.colorbubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The jobs of shared/JOBS.md, through the activity as Robolectric starts it. The test plays the
 * host's part for the surface: it reports the surface size and lends the view's own draw thread a
 * canvas, one frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorBubbleGameActivityTest {
    /**
     * 3 columns, 3 rows. Tapping the pair of 1s in column 0 scores 4 and leaves no group.
     */
    private static final int[] ENDING_BOARD = {
            1, 3, 4,
            1, 5, 3,
            2, 4, 5};
    /**
     * ENDING_BOARD after that tap: the two 1s are gone and the 2 below them stays, so column 0 is
     * not empty and nothing is shifted in or created; no two neighbours then share a colour.
     */
    private static final int[] ENDED_BOARD = {
            0, 3, 4,
            0, 5, 3,
            2, 4, 5};

    /**
     * The activity's own preference store; tests seed gameSave, gameRecord, gameStarted and
     * appRated here before start() and read them back afterwards.
     */
    private SharedPreferences preferences;
    private ActivityController<ColorBubbleGameActivity> controller;
    private ColorBubbleGameActivity activity;
    private ColorBubbleGameView view;
    /**
     * Set only by draw(): the first and second text of the latest frame.
     */
    private String score;
    private String record;
    /**
     * Colour number per cell of the latest frame, row by row, 0 where no circle was drawn.
     */
    private int[] shownColors;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ColorBubbleGameActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsNewGameSizedFromTheView() {
        start();
        draw();
        int columns = activity.getResources().getInteger(R.integer.fieldWidth);
        // Blocks are square and sized from the field width, so the rows are whatever fits in the
        // height; for example, a 480 by 600 field with 8 columns gives blocks of 60 and 10 rows.
        int rows = view.getFieldHeight() / (view.getFieldWidth() / columns);
        assertEquals(columns * rows, shownColors.length);
        for (int color : shownColors) {
            assertTrue(color >= 1 && color <= activity.getResources().getInteger(R.integer.colorCount));
        }
        assertEquals("Score: 0", score);
        assertEquals("Record: 0", record);
        assertEquals(columns, game().getFieldWidth());
        assertEquals(rows, game().getFieldHeight());
    }

    @Test
    public void tapOnGroupClearsItAndTheViewFollowsTheMove() {
        startWith(ColorBubbleGameTest.save(3, 2, 10,
                3, 1, 4,
                5, 1, 1));
        // Same board and tap as the move test in ColorBubbleGameTest: three 1s clear for 9, the 4
        // drops, columns 0 and 1 shift right, and column 0 is refilled.
        tap(1, 0);
        settle();
        assertEquals("Score: 9", score);
        assertArrayEquals(ColorBubbleGameTest.colors(game()), shownColors);
        // Column 0 holds new random colours, so only columns 1 and 2 are pinned: 3 and 5 shifted
        // from column 0, the top-right cell emptied, and the 4 that dropped.
        assertEquals("[3, 0, 5, 4]", Arrays.toString(new int[] {shownColors[1], shownColors[2],
                shownColors[4], shownColors[5]}));
    }

    @Test
    public void tapOnLoneBubbleOutsideOrDuringAnimationDoesNothing() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, 1, 1, 3, 2, 4, 5, 5, 4, 4));
        // The 3 at (2, 0) has no neighbour of its colour, so this is no move.
        tap(2, 0);
        // Both points lie outside the field: one in the top-left margin, the other on the bottom
        // edge of the view.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, view.getHeight() - 1, 0));
        assertEquals(0, game().getMoves());
        tap(0, 0);
        // The 4s at (1, 1), (1, 2) and (2, 2) still form a group, but no frame has been drawn
        // since the first move, so the tap lands during its animation and is ignored.
        tap(1, 2);
        assertEquals(1, game().getMoves());
        assertEquals(4, game().getScore());
    }

    @Test
    public void endDialogYesStartsNewGameAndNoKeepsBoard() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        // Negative on the end dialog keeps the ended board; settle() lets the clear finish so the
        // two emptied cells read 0.
        click(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertArrayEquals(ENDED_BOARD, shownColors);

        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        assertEquals(activity.getString(R.string.endDialogTitle), shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, game().getScore());
        assertEquals(activity.getResources().getInteger(R.integer.fieldWidth), game().getFieldWidth());
    }

    @Test
    public void backUndoesMovesThenClosesTheActivity() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        settle();
        // With one move made, back undoes it instead of leaving.
        activity.onBackPressed();
        draw();
        assertEquals("Score: 0", score);
        assertArrayEquals(ENDING_BOARD, shownColors);
        assertFalse(activity.isFinishing());
        assertTrue(sent("action=Back}"));

        // With no move left to undo, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuAsksBeforeDroppingAnUnfinishedGame() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        ColorBubbleGame old = game();
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        assertEquals(activity.getString(R.string.refreshTitle), shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        // The same object, not an equal one, shows that declining kept the game untouched.
        assertSame(old, game());
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, game().getScore());
        assertTrue(sent("action=Refresh}"));
    }

    @Test
    public void menuOnEndedGameStartsAtOnceAndKeepsTheRecord() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Clears the end dialog so that the assertion below only sees a dialog raised by the menu.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        draw();
        assertEquals("Score: 0", score);
        assertEquals("Record: 4", record);
        assertEquals(4, preferences.getInt("gameRecord", 0));
    }

    @Test
    public void recordIsShownAndOnlyABetterScoreReplacesIt() {
        // A stored record of 50 beats the game's 4, so it must survive the new game.
        preferences.edit().putInt("gameRecord", 50).commit();
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        draw();
        assertEquals("Record: 50", record);
        assertEquals(50, preferences.getInt("gameRecord", 0));
    }

    @Test
    public void pauseSavesTheGameAndTheNextStartRestoresIt() throws Exception {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        tap(0, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        controller.pause();
        ColorBubbleGame saved = ColorBubbleGame.loadFromString(preferences.getString("gameSave", ""));
        assertArrayEquals(ENDED_BOARD, ColorBubbleGameTest.colors(saved));
        // The save holds the history as well, so the move can still be undone after loading.
        assertTrue(saved.goBack());
        assertArrayEquals(ENDING_BOARD, ColorBubbleGameTest.colors(saved));
        assertTrue(preferences.contains("gameDuration"));

        start();
        assertEquals(4, game().getScore());
        assertEquals(1, game().getMoves());
        assertArrayEquals(ENDED_BOARD, ColorBubbleGameTest.colors(game()));
        ColorBubbleGame kept = game();
        // A recreation, as on a configuration change, must hand over the same game object rather
        // than load it again from the save.
        controller.recreate();
        activity = controller.get();
        assertSame(kept, game());
    }

    @Test
    public void unreadableSaveIsReportedAndANewGameStarts() {
        // A save that cannot be read must not stop the start: it is logged as an exception hit and
        // a game of resource size replaces it.
        startWith("not a save");
        assertTrue(sent("type=exception"));
        assertEquals(activity.getResources().getInteger(R.integer.fieldWidth), game().getFieldWidth());
    }

    @Test
    public void ratePromptYesStopsAskingAndOpensTheStore() {
        // A seeded start count that makes the rating prompt appear on this start.
        preferences.edit().putInt("gameStarted", 4).commit();
        start();
        assertEquals(activity.getString(R.string.rateDialogTitle), shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.getBoolean("appRated", false));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.elrator.colorbubble", market.getDataString());
    }

    @Test
    public void ratePromptLaterNoOfflineAndNoStore() {
        preferences.edit().putInt("gameStarted", 4).commit();
        start();
        // Negative means later: nothing is stored, so the prompt may come again.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(preferences.getBoolean("appRated", false));

        preferences.edit().putInt("gameStarted", 4).commit();
        start();
        // Neutral means never: appRated is set but no store page is opened.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(preferences.getBoolean("appRated", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        preferences.edit().putInt("gameStarted", 9).putBoolean("appRated", false).commit();
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves,
        // so Positive cannot open the store and the failure must reach analytics.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent("type=exception, description=ActivityNotFoundException"));

        preferences.edit().putInt("gameStarted", 14).putBoolean("appRated", false).commit();
        // With no active network the prompt is not shown, though the count would call for it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adLoadsAtStartShowsOnNewGameAndReloadsAfterClosing() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        InterstitialAd ad = (InterstitialAd) field("ad").get(activity);
        // Polls for up to 5 seconds, idling the main looper each time, since the ad is loaded from
        // the activity's timer and not at once.
        for (int i = 0; i < 500 && !ad.isLoaded(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ad.isLoaded());
        // Zeroing the last show time lets the next new game pass the time limit between ads.
        field("adLastTime").setLong(activity, 0);
        newGame();
        assertTrue(sent("action=Ad show}"));
        // The stub closes the ad inside show(), and the activity must load a new one when it
        // closes.
        assertTrue(ad.isLoaded());

        newGame();
        // The ad shown just now sets adLastTime, so this new game falls inside the limit.
        assertTrue(sent("action=Ad timelimit}"));

        // The timer that loads ads ends with the activity.
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-0, Timer-1 and so on; threads present before
            // the start are left out.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        controller.pause().stop().destroy();
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void analyticsReportsScreenGameAndSession() {
        startWith(ColorBubbleGameTest.save(3, 3, 10, ENDING_BOARD));
        assertTrue(sent("screen=Home {type=screenview}"));
        tap(0, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        controller.pause();
        // The game hits are sent on pause, after the new game has ended the old one.
        assertTrue(sent("action=Start}"));
        assertTrue(sent("action=Score, value=4}"));
        assertTrue(sent("action=Moves, value=1}"));
        assertTrue(sent("action=Duration 00:00:00}"));
        assertTrue(sent("action=Start 1}"));
        assertTrue(sent("action=Session 00:00:00}"));
        Tracker tracker = ((ColorBubbleGameApplication) activity.getApplication()).getTracker();
        start();
        // The tracker belongs to the application, so a second activity gets the same one.
        assertSame(tracker, ((ColorBubbleGameApplication) activity.getApplication()).getTracker());
    }

    private void startWith(String save) {
        preferences.edit().putString("gameSave", save).commit();
        start();
    }

    private void start() {
        // setup() runs create, start, resume and visible, so menus and the view exist on return.
        controller = Robolectric.buildActivity(ColorBubbleGameActivity.class).setup();
        activity = controller.get();
        view = (ColorBubbleGameView) activity.findViewById(R.id.view);
        // Reports the surface size to the view as the host would; the game's board size is taken
        // from it.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    private ColorBubbleGame game() {
        try {
            // The activity keeps the current game in a private field named game; this reads it as
            // is.
            return (ColorBubbleGame) field("game").get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        Field field = ColorBubbleGameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private int blockSize() {
        // The smaller of the width-based and height-based sizes, so square blocks fit both ways.
        return Math.min(view.getFieldWidth() / game().getFieldWidth(),
                view.getFieldHeight() / game().getFieldHeight());
    }

    private void tap(int x, int y) {
        // A 16 dp margin in pixels; at 160 dpi it is 16.
        int margin = Math.round(16 * activity.getResources().getDisplayMetrics().xdpi / 160);
        int block = blockSize();
        // Aims at the centre of cell (x, y), with the field one margin from the left and three
        // from the top; at 160 dpi and 100-pixel blocks, tap(1, 0) touches (166, 98).
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                margin + x * block + block / 2, margin * 3 + y * block + block / 2, 0));
        // Runs what the touch posted to the main thread, such as the end dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newGame() {
        shadowOf(activity).clickMenuItem(R.id.refreshButton);
        // Assumes the game is unfinished, so the menu asks first and Positive confirms.
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test at once if no dialog was raised.
        assertNotNull(dialog);
        return dialog;
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the view's draw thread for one frame on a canvas and reads what it drew: the score and
     * record lines and the colour number of each cell (0 where no bubble rests).
     */
    private String draw() {
        final int width = game().getFieldWidth();
        final int block = blockSize();
        final int[] fieldColors = activity.getResources().getIntArray(R.array.fieldColors);
        final List<String> texts = new ArrayList<>();
        final StringBuilder frame = new StringBuilder();
        // A new array of zeros each frame, so cells with no circle read 0.
        shownColors = new int[width * game().getFieldHeight()];
        final Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Texts are kept in draw order; the score is taken to be the first and the record
                // the second.
                texts.add(text);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Every circle's place and size goes into the frame string, so settle() sees any
                // motion, not just colour changes.
                frame.append(' ').append(cx).append(',').append(cy).append(',').append(radius);
                // The cast binds before the division: for blocks of 60, a circle at (90, 150) is
                // row 2, column 1, cell 2 * width + 1.
                int cell = (int) cy / block * width + (int) cx / block;
                // Circles with a negative centre or past the last cell are left out of shownColors
                // but still appear in the frame string.
                if (cy >= 0 && cell < shownColors.length) {
                    // Position in the colour resource plus one, matching the game's colours 1 and
                    // up; a paint colour not in the list gives 0.
                    shownColors[cell] = indexOf(fieldColors, paint.getColor()) + 1;
                }
            }
        };
        // A one-element array, because the holder below must stop the thread before the variable
        // is assigned.
        final ColorBubbleGameView.DrawThread[] thread = new ColorBubbleGameView.DrawThread[1];
        thread[0] = view.new DrawThread(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Stopping here makes run() return after exactly one frame, on the test thread.
                thread[0].setRunning(false);
            }
        });
        thread[0].setRunning(true);
        thread[0].run();
        score = texts.get(0);
        record = texts.get(1);
        return score + record + frame;
    }

    /**
     * Draws frames until one equals the one before, when every animation has ended.
     */
    private void settle() {
        String last = null;
        String frame = draw();
        // Always at least two frames, since last starts null; gives up after 1000 frames.
        for (int i = 0; i < 1000 && !frame.equals(last); i++) {
            last = frame;
            frame = draw();
        }
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether an analytics hit with these fields was written to the log.
     */
    private static boolean sent(String fields) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // A pattern ending in a brace must be the hit's last field, so "action=Start}" does
            // not match "action=Start 1}".
            if (item.msg.contains(fields)) {
                return true;
            }
        }
        return false;
    }
}
