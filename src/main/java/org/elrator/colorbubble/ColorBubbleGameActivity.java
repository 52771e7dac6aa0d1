/*
 * Hosts a block-field game on a portrait screen: taps from the view go to ColorBubbleGame.doMove,
 * and the resulting move, score and end state flow back to the view. The game is restored in
 * onCreate from the retained configuration instance or the saved preference string, started once
 * the view has been laid out, and saved with its play time on every pause. startGame either
 * redraws a kept game or, when refreshing, closes out the old one by updating the record, sending
 * analytics and perhaps showing an interstitial ad, then builds a new one. A repeating timer keeps
 * an ad requested, and analytics events record sessions, durations, starts and dialog choices.
 */
package org.elrator.colorbubble;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ColorBubbleGameActivity extends AppCompatActivity {
    /**
     * Keys in the activity's private preferences; the save string, record, rated flag, start count
     * and accumulated duration persist across launches.
     */
    private static final String GAME_SAVE_PREFERENCE = "gameSave";
    private static final String GAME_RECORD_PREFERENCE = "gameRecord";
    private static final String APP_RATED_PREFERENCE = "appRated";
    private static final String GAME_STARTED_PREFERENCE = "gameStarted";
    private static final String GAME_DURATION_PREFERENCE = "gameDuration";
    private ColorBubbleGame game;
    private IColorBubbleGameView view;
    private InterstitialAd ad;
    /**
     * All three hold wall-clock seconds from getTime; onResume resets them, so session, game and
     * ad intervals count only from the latest resume.
     */
    private long sessionStartTime, gameStartTime, adLastTime;
    /**
     * Seconds of play for the current game, added to on each pause and on refresh, and stored so
     * it survives restarts.
     */
    private int gameDuration;
    private SharedPreferences preferences;
    private Tracker tracker;
    private Timer adTimer;

    /**
     * A null move means doMove changed nothing, so nothing is redrawn; otherwise the new score and
     * the move's actions go to the view, and the end dialog opens if the game has finished.
     */
    private ColorBubbleGameView.OnMoveListener viewOnMove = new ColorBubbleGameView.OnMoveListener() {
        @Override
        public void onMove(int x, int y) {
            ColorBubbleGameMove move = game.doMove(x, y);
            if (move != null) {
                view.setScore(game.getScore());
                view.setMove(move);
                if (game.isEnd()) {
                    showEndDialog();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_union_game);
        preferences = getPreferences(MODE_PRIVATE);
        tracker = ((ColorBubbleGameApplication) getApplication()).getTracker();
        // loadGame must run before the layout callback, since startGame decides from game being
        // null whether to build a new game.
        loadGame();
        view = (IColorBubbleGameView) findViewById(R.id.view);
        view.setOnMoveListener(viewOnMove);
        // The interstitial must exist before the timer starts, because the first tick runs at once
        // and calls loadAd on it.
        initAd();
        adTimer = new Timer();
        // The Handler is created on the main thread; Timer tasks run on a background thread, so
        // each tick posts loadAd back to the main thread. The period is adTimerInterval seconds
        // converted to milliseconds.
        final Handler adHandler = new Handler();
        adTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                adHandler.post(new Runnable() {
                    public void run() {
                        loadAd();
                    }
                });
            }
        }, 0, getResources().getInteger(R.integer.adTimerInterval) * 1000);
        // Start the game once the view has been measured
        findViewById(R.id.view).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes startGame run once; startGame needs
                        // the measured view size to work out how many rows fit.
                        findViewById(R.id.view).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        startGame(false);
                    }
                }
        );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the live game to the next instance after a configuration change, where loadGame
        // takes it before trying the saved string.
        return game;
    }

    @Override
    protected void onResume() {
        sessionStartTime = getTime();
        gameStartTime = getTime();
        adLastTime = getTime();
        trackerSendScreen("Home");
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving also adds the time since the last resume to gameDuration.
        saveGame();
        long sessionDuration = getTime() - sessionStartTime;
        trackerSendValue("Session", sessionDuration);
        int[] trackerSessionIntervals = getResources().getIntArray(R.array.trackerTimeIntervals);
        // Reports only the first threshold, in array order, that the session reached; with a
        // descending array that is the largest one. For example 3725 seconds against a 3600 entry
        // gives Session 01:00:00.
        for (int i = 0; i < trackerSessionIntervals.length; i++) {
            if (sessionDuration >= trackerSessionIntervals[i]) {
                trackerSendAction(String.format(Locale.ENGLISH, "Session %02d:%02d:%02d",
                        trackerSessionIntervals[i] / 60 / 60,
                        (trackerSessionIntervals[i] / 60) % 60,
                        trackerSessionIntervals[i] % 60
                ));
                break;
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The ad timer would otherwise keep running for a destroyed activity.
        adTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refreshButton) {
            refreshGame();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When goBack returns true the score and the whole block field are redrawn from the game;
        // otherwise the default back handling runs.
        if (game.goBack()) {
            view.setScore(game.getScore());
            view.setBlocks(game.getFieldWidth(), game.getFieldHeight(), game.getBlocks());
            trackerSendAction("Back");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wall-clock time in whole seconds since the epoch; every duration in this class uses these
     * units.
     */
    private long getTime() {
        return new Date().getTime() / 1000;
    }

    /**
     * With refresh false and a game already present, only the view is redrawn; a new game is built
     * when refresh is true or no game exists. In both cases gameStartTime restarts at now.
     */
    private void startGame(boolean refresh) {
        long currentTime = getTime();
        int record = preferences.getInt(GAME_RECORD_PREFERENCE, 0);
        if (refresh || game == null) {
            int fieldWidth = getResources().getInteger(R.integer.fieldWidth);
            // Columns come from resources and rows from how many square blocks fit the view
            // height: a 1080 by 1500 view with 10 columns gives 108-pixel blocks and 1500 / 108 =
            // 13 rows.
            int blockSize = view.getFieldWidth() / fieldWidth;
            int fieldHeight = view.getFieldHeight() / blockSize;
            int fieldColors = getResources().getInteger(R.integer.colorCount);
            // The record is updated from the old game's score at the moment that game is replaced.
            if (game != null && game.getScore() > record) {
                    record = game.getScore();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(GAME_RECORD_PREFERENCE, record);
                    editor.commit();
            }
            // Replacing an unfinished game counts as Refresh; a finished or absent one counts as
            // Start.
            if (game != null && !game.isEnd()) {
                    trackerSendAction("Refresh");
            } else {
                    trackerSendAction("Start");
            }
            if (game != null) {
                // Adds play since the last resume or start to the old game's total before it is
                // reported.
                gameDuration += (int) (currentTime - gameStartTime);
                trackerSendValue("Score", game.getScore());
                trackerSendValue("Moves", game.getMoves());
                trackerSendValue("Duration", gameDuration);
                int[] trackerDurationIntervals = getResources().getIntArray(R.array.trackerTimeIntervals);
                for (int i = 0; i < trackerDurationIntervals.length; i++) {
                    if (gameDuration >= trackerDurationIntervals[i]) {
                        trackerSendAction(String.format(Locale.ENGLISH, "Duration %02d:%02d:%02d",
                                trackerDurationIntervals[i] / 60 / 60,
                                (trackerDurationIntervals[i] / 60) % 60,
                                trackerDurationIntervals[i] % 60
                        ));
                        break;
                    }
                }
                // The ad shows only when it is loaded and more than adShowInterval seconds have
                // passed since the last show or resume; otherwise the reason it was skipped is
                // reported.
                if (ad.isLoaded() && getTime() - adLastTime > getResources().getInteger(R.integer.adShowInterval)) {
                        ad.show();
                        adLastTime = getTime();
                        trackerSendAction("Ad show");
                } else {
                        trackerSendAction("Ad unshow");
                    if (!ad.isLoaded()) {
                            trackerSendAction("Ad unloaded");
                    } else if (getTime() - adLastTime <= getResources().getInteger(R.integer.adShowInterval)) {
                            trackerSendAction("Ad timelimit");
                    }
                }
            }
            game = new ColorBubbleGame(fieldWidth, fieldHeight, fieldColors);
            game.setMaxStates(getResources().getInteger(R.integer.maxStates));
            gameDuration = 0;
            // Counts every new game across launches; the count drives the milestone event and the
            // rating prompt below.
            int gameStarted = preferences.getInt(GAME_STARTED_PREFERENCE, 0) + 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(GAME_STARTED_PREFERENCE, gameStarted);
            editor.commit();
            int[] trackerStartIntervals = getResources().getIntArray(R.array.trackerStartIntervals);
            for (int i = 0; i < trackerStartIntervals.length; i++) {
                // Milestones fire only on an exact match, for example Start 10 on the tenth new
                // game if 10 is listed.
                if (gameStarted == trackerStartIntervals[i]) {
                    trackerSendAction("Start " + trackerStartIntervals[i]);
                    break;
                }
            }
            // The prompt appears on every appRatedInterval-th start (with 5: the 5th, 10th and so
            // on) until the user answers Yes or No, and only while a network is available.
            if (!preferences.getBoolean(APP_RATED_PREFERENCE, false)
                    && gameStarted % getResources().getInteger(R.integer.appRatedInterval) == 0
                    && isOnline()) {
                    showRateDialog();
            }
        }
        // Restarting the clock here keeps time already added to gameDuration from being counted
        // again.
        gameStartTime = currentTime;
        view.setScore(game.getScore());
        // record already includes the old game's score if that score just became the new best.
        view.setRecord(record);
        view.setBlocks(game.getFieldWidth(), game.getFieldHeight(), game.getBlocks());
    }

    private void refreshGame() {
        // A game in progress needs confirmation before it is discarded; a finished one restarts at
        // once.
        if (!game.isEnd()) {
            showRefreshDialog();
        } else {
            startGame(true);
        }
    }

    /**
     * A connecting network counts as online; no active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void showRefreshDialog() {
        // Not cancelable, so the user must pick a button; No only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.refreshTitle);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGame(true);
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        dialog.show();
    }

    private void showEndDialog() {
        // Shown when a move ends the game; after No the finished game stays until the refresh
        // button starts a new one without asking.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.endDialogTitle);
        dialog.setMessage(getResources().getString(R.string.endDialogMessage));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGame(true);
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        dialog.show();
    }

    private void showRateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.rateDialogTitle);
        // The message resource is a format string that receives the app name.
        dialog.setMessage(String.format(getResources().getString(R.string.rateDialogMessage), getResources().getString(R.string.appName)));
        dialog.setCancelable(false);
        // Yes and No both set the rated flag, so the prompt never returns; Later leaves it unset
        // for the next interval.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(APP_RATED_PREFERENCE, true);
                        editor.commit();
                        trackerSendAction("Rate yes");
                        openMarket();
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackerSendAction("Rate later");
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(APP_RATED_PREFERENCE, true);
                        editor.commit();
                        trackerSendAction("Rate no");
                    }
                }
        );
        dialog.show();
    }

    private void openMarket() {
        // Opens the store listing for this package through a market URI; if no app can handle it,
        // the failure is only reported.
        final String appPackageName = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            trackerSendException(e);
        }
    }

    private void loadGame() {
        // Prefers the instance retained across a configuration change, otherwise parses the saved
        // string. If parsing throws, game stays null and startGame creates a new one.
        game = (ColorBubbleGame) getLastCustomNonConfigurationInstance();
        if (game == null) {
            try {
                game = ColorBubbleGame.loadFromString(preferences.getString(GAME_SAVE_PREFERENCE, ""));
            } catch (Exception e) {
                trackerSendException(e);
            }
        }
        // The stored duration is read in both cases, so a retained game keeps adding to its total.
        gameDuration = preferences.getInt(GAME_DURATION_PREFERENCE, 0);
    }

    private void saveGame() {
        // If saveToString throws, neither the save string nor the duration changes, and commit
        // writes nothing new.
        if (game != null) {
            SharedPreferences.Editor editor = preferences.edit();
            try {
                editor.putString(GAME_SAVE_PREFERENCE, game.saveToString());
                gameDuration += (int) (getTime() - gameStartTime);
                editor.putInt(GAME_DURATION_PREFERENCE, gameDuration);
            } catch (Exception e) {
                trackerSendException(e);
            }
            editor.commit();
        }
    }

    private void initAd() {
        // Closing an ad starts loading the next one right away.
        ad = new InterstitialAd(this);
        ad.setAdUnitId(getResources().getString(R.string.adMobId));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAd();
            }
        });
    }

    private void loadAd() {
        // Skips the request while one is loading or an ad is ready, so the timer and the close
        // listener never start duplicates.
        if (!ad.isLoading() && !ad.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);
        }
    }

    private void trackerSendScreen(String title) {
        tracker.setScreenName(title);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Actions go under the Action category and measured numbers under Values, each sent as one
     * event.
     */
    private void trackerSendAction(String action) {
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Action")
            .setAction(action)
            .build()
        );
    }

    private void trackerSendValue(String name, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Values")
                        .setAction(name)
                        .setValue(value)
                        .build()
        );
    }

    private void trackerSendException(Exception e) {
        // Exceptions are sent as non-fatal and described with the current thread's name.
        tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(new StandardExceptionParser(this, null)
                                        .getDescription(Thread.currentThread().getName(), e)
                        )
                        .setFatal(false)
                        .build()
        );
    }
}
