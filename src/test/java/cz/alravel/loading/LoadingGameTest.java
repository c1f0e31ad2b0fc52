/*
 * Drives the loading game through Robolectric. Each test seeds SharedPreferences as an earlier run
 * would, builds an activity, acts on it through clicks, back presses or dialog buttons, and
 * advances the main looper's clock with idle. It then checks the view texts, the progress bar and
 * the stored values. freshProcess resets MainActivity's static fields before each test, and one
 * test calls it mid-run to model a restart. The helpers share the preferences file named by
 * MainActivity.SHARED_PREFS.
 */
package cz.alravel.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The game's jobs as a player meets them, with Robolectric as the host that starts the activities
 * from the manifest. The start of the README runs launcherFillsItsBarThenMainActivityShowsANewGame.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingGameTest {

    /** MainActivity keeps the game in static fields, which outlive a test; a new process starts from these. */
    @Before
    public void freshProcess() {
        // These values match the new-game screen that assertNewGame checks: level 1, bar max 10,
        // auto increment 0 at price 10, and click increment 1 at price 5.
        MainActivity.LEVEL = 1;
        MainActivity.PROGRESS_MAX = 10;
        MainActivity.CURRENT_PROGRESS = 0;
        MainActivity.MONEY = 0;
        MainActivity.AUTO_INCREMENT = 0;
        MainActivity.AUTO_INCREMENT_PRICE = 10;
        MainActivity.CLICK_INCREMENT = 1;
        MainActivity.CLICK_INCREMENT_PRICE = 5;
    }

    @Test
    public void launcherFillsItsBarThenMainActivityShowsANewGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the test never names the
        // splash class; start turns the intent's component into a class.
        Activity splash = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        idle(500);
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        // After 500 ms the bar must be partway, strictly between 0 and 100, with the label quoting
        // the same number and no activity started yet.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
        assertEquals("Loading " + bar.getProgress() + "%", text(splash, R.id.loadText));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 10 s of looper time brings the label to 100% and finishes the splash.
        // Robolectric only records the intent the splash started, so start launches it by hand.
        idle(10_000);
        assertEquals("Loading 100%", text(splash, R.id.loadText));
        assertTrue(splash.isFinishing());
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        assertTrue(main instanceof MainActivity);
        assertNewGame(main);
    }

    @Test
    public void splashLeftByBackOrRotatedStartsMainActivityOnce() {
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        idle(500);
        // The first splash is torn down midway, as leaving by Back does, and the second is
        // recreated midway, as a rotation does.
        left.pause().stop().destroy();
        ActivityController<SplashScreen> rotated = Robolectric.buildActivity(SplashScreen.class).setup();
        idle(500);
        rotated.recreate();
        idle(10_000);
        int started = 0;
        // getNextStartedActivity removes each intent it returns, so the loop counts every start
        // recorded on the application; a count of 1 means MainActivity was not launched twice.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            started++;
        }
        assertEquals(1, started);
    }

    @Test
    public void tapGrowsTheBarByTheClickIncrement() {
        // The stored value overrides the default click increment of 1, so one tap shows 3 of 10.
        store(MainActivity.CLICK_INCREMENT_KEY, 3);
        Activity main = startMain().get();
        tap(main, 1);
        assertBar(main, 3, 10);
    }

    @Test
    public void barGrowsByTheAutoIncrementEvery500ms() {
        store(MainActivity.AUTO_INCREMENT_KEY, 2);
        Activity main = startMain().get();
        idle(500);
        // With auto increment 2, each 500 ms step adds 2: 2 after the first step, 4 after the
        // second.
        assertBar(main, 2, 10);
        idle(500);
        assertBar(main, 4, 10);
    }

    @Test
    public void loopShowsAndSavesProgressAndAFullBarRaisesTheLevel() {
        Activity main = startMain().get();
        tap(main, 7);
        // Seven taps at increment 1 give 7 of max 10. The short idle lets the label update to 70%
        // and the value get saved.
        idle(50);
        assertEquals("Loading 70%", text(main, R.id.loadText));
        assertEquals(7, prefs().getInt(MainActivity.CURRENT_PROGRESS_KEY, -1));

        // Three more taps reach the max of 10, so the level goes to 2, money gains the old max of
        // 10, the bar empties and the max rises from 10 to 13.
        tap(main, 3);
        idle(100);
        assertScreen(main, "Level 2", "Money: 10$");
        assertBar(main, 0, 13);
        assertEquals(2, prefs().getInt(MainActivity.LEVEL_KEY, -1));
        assertEquals(13, prefs().getInt(MainActivity.PROGRESS_MAX_KEY, -1));
        assertEquals(10, prefs().getInt(MainActivity.MONEY_KEY, -1));
    }

    @Test
    public void incrementPastTheGapFillsTheBarAndPaysItsMaximumOnce() {
        // At 12 of 13 with click increment 5, one tap overshoots to 17, yet money gains the max of
        // 13 only once (4+13=17). The bar resets and the max goes from 13 to 16.
        store(MainActivity.PROGRESS_MAX_KEY, 13, MainActivity.CURRENT_PROGRESS_KEY, 12,
                MainActivity.CLICK_INCREMENT_KEY, 5, MainActivity.MONEY_KEY, 4);
        Activity main = startMain().get();
        tap(main, 1);
        idle(100);
        assertScreen(main, "Level 2", "Money: 17$");
        assertBar(main, 0, 16);
    }

    @Test
    public void buyingAutoIncrementTakesThePriceAndRaisesItByHalfTruncated() {
        store(MainActivity.MONEY_KEY, 26);
        Activity main = startMain().get();
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        // Worked prices: 26-10=16 and the next price is 10+10/2=15; then 16-15=1 and the next
        // price is 15+15/2=22, with 7.5 truncated to 7.
        assertScreen(main, "Level 1", "Money: 16$", "Loading 0%", "Current Auto Increment: 1", "Buy Auto Increment for 15$");
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        assertScreen(main, "Level 1", "Money: 1$", "Loading 0%", "Current Auto Increment: 2", "Buy Auto Increment for 22$");
    }

    @Test
    public void buyingClickIncrementTakesThePriceAndRaisesIt() {
        store(MainActivity.MONEY_KEY, 12);
        Activity main = startMain().get();
        main.findViewById(R.id.clickBuyButton).performClick();
        // 12-5 leaves 7, and the click price rises from 5 to 7; the new increment of 2 shows on
        // the next tap.
        assertScreen(main, "Level 1", "Money: 7$", "Loading 0%", "Current Auto Increment: 0",
                "Buy Auto Increment for 10$", "Current Click Increment: 2", "Buy Click Increment for 7$");
        tap(main, 1);
        assertBar(main, 2, 10);
    }

    @Test
    public void withoutEnoughMoneyNeitherUpgradeIsBought() {
        store(MainActivity.MONEY_KEY, 4);
        Activity main = startMain().get();
        // Money 4 is below both prices, 10 and 5. The reset between presses stops the second check
        // from passing on the first toast.
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        assertEquals("Not enough money!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.clickBuyButton).performClick();
        assertEquals("Not enough money!", ShadowToast.getTextOfLatestToast());
        assertScreen(main, "Level 1", "Money: 4$", "Loading 0%", "Current Auto Increment: 0",
                "Buy Auto Increment for 10$", "Current Click Increment: 1", "Buy Click Increment for 5$");
        // Both increments are unchanged, so after a tap and 500 ms the bar is still 1: click 1,
        // auto 0.
        tap(main, 1);
        idle(500);
        assertBar(main, 1, 10);
    }

    @Test
    public void resetYesPutsEveryValueBackAndSavesIt() {
        // Six keys are seeded with non-default values; Yes must restore every default both on
        // screen and in storage.
        store(MainActivity.LEVEL_KEY, 3, MainActivity.PROGRESS_MAX_KEY, 16, MainActivity.CURRENT_PROGRESS_KEY, 5,
                MainActivity.MONEY_KEY, 40, MainActivity.AUTO_INCREMENT_KEY, 2, MainActivity.CLICK_INCREMENT_PRICE_KEY, 7);
        Activity main = startMain().get();
        answerDialogOf(main.findViewById(R.id.resetButton)::performClick, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Data reset completed!", ShadowToast.getTextOfLatestToast());
        assertNewGame(main);
        assertEquals(1, prefs().getInt(MainActivity.LEVEL_KEY, -1));
        assertEquals(10, prefs().getInt(MainActivity.PROGRESS_MAX_KEY, -1));
        assertEquals(0, prefs().getInt(MainActivity.MONEY_KEY, -1));
        assertEquals(5, prefs().getInt(MainActivity.CLICK_INCREMENT_PRICE_KEY, -1));
    }

    @Test
    public void resetNoChangesNothing() {
        store(MainActivity.LEVEL_KEY, 3, MainActivity.MONEY_KEY, 40);
        Activity main = startMain().get();
        answerDialogOf(main.findViewById(R.id.resetButton)::performClick, DialogInterface.BUTTON_NEGATIVE);
        // No shows no toast and leaves both the screen and the stored money as seeded.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertScreen(main, "Level 3", "Money: 40$");
        assertEquals(40, prefs().getInt(MainActivity.MONEY_KEY, -1));
    }

    @Test
    public void storedStateSurvivesARestartOverTheDefaults() {
        store(MainActivity.MONEY_KEY, 26);
        ActivityController<MainActivity> first = startMain();
        // Ten taps fill the bar, giving level 2, money 36 and max 13. The click upgrade leaves 31
        // and the auto upgrade 21. One tap at increment 2 then shows 2 of 13, which reads 15%
        // (200/13 truncated).
        tap(first.get(), 10);
        idle(100);
        first.get().findViewById(R.id.clickBuyButton).performClick();
        first.get().findViewById(R.id.autoIncrementBuyButton).performClick();
        tap(first.get(), 1);
        idle(50);
        // The 50 ms idle lets the last values be saved before destroy; freshProcess clears the
        // statics, so the second start reads only what was stored.
        first.pause().stop().destroy();
        freshProcess();

        Activity main = startMain().get();
        assertBar(main, 2, 13);
        assertScreen(main, "Level 2", "Money: 21$", "Loading 15%", "Current Auto Increment: 1",
                "Buy Auto Increment for 15$", "Current Click Increment: 2", "Buy Click Increment for 7$");
    }

    @Test
    public void backAsksFirstAndYesFinishesAndStopsTheLoops() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // No keeps the activity open; only Yes finishes it.
        answerDialogOf(main::onBackPressed, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        answerDialogOf(main::onBackPressed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        controller.pause().stop().destroy();
        // The preferences are cleared after destroy, so any loop still running would write values
        // back within the next second; an empty file after that shows the loops stopped.
        prefs().edit().clear().commit();
        idle(1000);
        assertTrue(prefs().getAll().isEmpty());
    }

    private static void assertNewGame(Activity main) {
        assertBar(main, 0, 10);
        assertScreen(main, "Level 1", "Money: 0$", "Loading 0%", "Current Auto Increment: 0",
                "Buy Auto Increment for 10$", "Current Click Increment: 1", "Buy Click Increment for 5$");
    }

    /** Checks the main screen's texts, top to bottom, as far as given. */
    private static void assertScreen(Activity main, String... texts) {
        // The id order decides which text each argument is compared with. Fewer texts check only
        // the top of the screen; more than seven would run past the array.
        int[] ids = {R.id.levelText, R.id.moneyText, R.id.loadText, R.id.autoIncrementText,
                R.id.autoIncrementBuyButton, R.id.clickIncrementText, R.id.clickBuyButton};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], text(main, ids[i]));
        }
    }

    /** Stores game values as an earlier run would have, given as key, value, key, value. */
    private static void store(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs().edit();
        // Keys sit at even indices and values at odd ones. An odd-length argument list throws at
        // i+1, and every value must be an Integer for the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        }
        // commit writes synchronously, so the activity built next already reads these values.
        editor.commit();
    }

    private static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must carry an explicit component; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void answerDialogOf(Runnable action, int button) {
        action.run();
        // This is the latest dialog shown, expected to be the one the action opened. idle(0) runs
        // the posted dismissal before the test checks the dialog closed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    private static void tap(Activity main, int times) {
        for (int i = 0; i < times; i++) {
            // Taps go to the root layout, which the game treats as the tap target.
            main.findViewById(R.id.mainLayout).performClick();
        }
    }

    private static void assertBar(Activity activity, int progress, int max) {
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        assertEquals(max, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs each task due by then, which is
        // how the timed loops advance in tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
