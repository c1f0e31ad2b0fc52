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
 * from the manifest. The start of the README runs launcherFillsItsBarThenStartsMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingGameTest {

    /** MainActivity keeps the game in static fields, which outlive a test; a new process starts from these. */
    @Before
    public void freshProcess() {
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
    public void launcherFillsItsBarThenStartsMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        idle(500);
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
        assertEquals("Loading " + bar.getProgress() + "%", text(splash, R.id.loadText));
        assertNull(shadowOf(splash).getNextStartedActivity());

        idle(10_000);
        assertEquals("Loading 100%", text(splash, R.id.loadText));
        assertTrue(splash.isFinishing());
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        assertTrue(main instanceof MainActivity);
        assertEquals("Level 1", text(main, R.id.levelText));
        assertEquals("Loading 0%", text(main, R.id.loadText));
    }

    @Test
    public void freshInstallShowsTheDefaults() {
        Activity main = startMain().get();
        assertEquals("Level 1", text(main, R.id.levelText));
        assertEquals("Money: 0$", text(main, R.id.moneyText));
        assertBar(main, 0, 10);
        assertEquals("Loading 0%", text(main, R.id.loadText));
        assertEquals("Current Auto Increment: 0", text(main, R.id.autoIncrementText));
        assertEquals("Buy Auto Increment for 10$", text(main, R.id.autoIncrementBuyButton));
        assertEquals("Current Click Increment: 1", text(main, R.id.clickIncrementText));
        assertEquals("Buy Click Increment for 5$", text(main, R.id.clickBuyButton));
    }

    @Test
    public void storedStateIsShownOverTheDefaults() {
        prefs().edit().putInt(MainActivity.LEVEL_KEY, 4).putInt(MainActivity.PROGRESS_KEY, 28)
                .putInt(MainActivity.CURRENT_PROGRESS_KEY, 7).putInt(MainActivity.MONEY_KEY, 31)
                .putInt(MainActivity.AUTO_INCREMENT_KEY, 2).putInt(MainActivity.AUTO_INCREMENT_PRICE_KEY, 22)
                .putInt(MainActivity.CLICK_INCREMENT_KEY, 3).putInt(MainActivity.CLICK_INCREMENT_PRICE_KEY, 11).commit();
        Activity main = startMain().get();
        assertEquals("Level 4", text(main, R.id.levelText));
        assertEquals("Money: 31$", text(main, R.id.moneyText));
        assertBar(main, 7, 28);
        assertEquals("Loading 25%", text(main, R.id.loadText));
        assertEquals("Current Auto Increment: 2", text(main, R.id.autoIncrementText));
        assertEquals("Buy Auto Increment for 22$", text(main, R.id.autoIncrementBuyButton));
        assertEquals("Current Click Increment: 3", text(main, R.id.clickIncrementText));
        assertEquals("Buy Click Increment for 11$", text(main, R.id.clickBuyButton));
    }

    @Test
    public void tapGrowsTheBarByTheClickIncrement() {
        prefs().edit().putInt(MainActivity.CLICK_INCREMENT_KEY, 3).commit();
        Activity main = startMain().get();
        main.findViewById(R.id.mainLayout).performClick();
        assertBar(main, 3, 10);
    }

    @Test
    public void barGrowsByTheAutoIncrementEvery500ms() {
        prefs().edit().putInt(MainActivity.AUTO_INCREMENT_KEY, 2).commit();
        Activity main = startMain().get();
        idle(500);
        assertBar(main, 2, 10);
        idle(500);
        assertBar(main, 4, 10);
    }

    @Test
    public void loopShowsAndSavesProgressAndAFullBarRaisesTheLevel() {
        Activity main = startMain().get();
        tap(main, 7);
        idle(50);
        assertEquals("Loading 70%", text(main, R.id.loadText));
        assertEquals(7, prefs().getInt(MainActivity.CURRENT_PROGRESS_KEY, -1));

        tap(main, 3);
        idle(100);
        assertEquals("Level 2", text(main, R.id.levelText));
        assertEquals("Money: 10$", text(main, R.id.moneyText));
        assertBar(main, 0, 13);
        assertEquals(2, prefs().getInt(MainActivity.LEVEL_KEY, -1));
        assertEquals(13, prefs().getInt(MainActivity.PROGRESS_KEY, -1));
        assertEquals(10, prefs().getInt(MainActivity.MONEY_KEY, -1));
    }

    @Test
    public void incrementPastTheGapFillsTheBarAndPaysItsMaximumOnce() {
        prefs().edit().putInt(MainActivity.PROGRESS_KEY, 13).putInt(MainActivity.CURRENT_PROGRESS_KEY, 12)
                .putInt(MainActivity.CLICK_INCREMENT_KEY, 5).putInt(MainActivity.MONEY_KEY, 4).commit();
        Activity main = startMain().get();
        tap(main, 1);
        idle(100);
        assertEquals("Money: 17$", text(main, R.id.moneyText));
        assertEquals("Level 2", text(main, R.id.levelText));
        assertBar(main, 0, 16);
    }

    @Test
    public void buyingAutoIncrementTakesThePriceAndRaisesItByHalfTruncated() {
        prefs().edit().putInt(MainActivity.MONEY_KEY, 26).commit();
        Activity main = startMain().get();
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        assertEquals("Money: 16$", text(main, R.id.moneyText));
        assertEquals("Current Auto Increment: 1", text(main, R.id.autoIncrementText));
        assertEquals("Buy Auto Increment for 15$", text(main, R.id.autoIncrementBuyButton));
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        assertEquals("Money: 1$", text(main, R.id.moneyText));
        assertEquals("Current Auto Increment: 2", text(main, R.id.autoIncrementText));
        assertEquals("Buy Auto Increment for 22$", text(main, R.id.autoIncrementBuyButton));
    }

    @Test
    public void buyingClickIncrementTakesThePriceAndRaisesIt() {
        prefs().edit().putInt(MainActivity.MONEY_KEY, 12).commit();
        Activity main = startMain().get();
        main.findViewById(R.id.clickBuyButton).performClick();
        assertEquals("Money: 7$", text(main, R.id.moneyText));
        assertEquals("Current Click Increment: 2", text(main, R.id.clickIncrementText));
        assertEquals("Buy Click Increment for 7$", text(main, R.id.clickBuyButton));
        main.findViewById(R.id.mainLayout).performClick();
        assertBar(main, 2, 10);
    }

    @Test
    public void withoutEnoughMoneyNeitherUpgradeIsBought() {
        prefs().edit().putInt(MainActivity.MONEY_KEY, 4).commit();
        Activity main = startMain().get();
        main.findViewById(R.id.autoIncrementBuyButton).performClick();
        assertEquals("Not enough money!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.clickBuyButton).performClick();
        assertEquals("Not enough money!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, MainActivity.MONEY);
        assertEquals(0, MainActivity.AUTO_INCREMENT);
        assertEquals(10, MainActivity.AUTO_INCREMENT_PRICE);
        assertEquals(1, MainActivity.CLICK_INCREMENT);
        assertEquals(5, MainActivity.CLICK_INCREMENT_PRICE);
        assertEquals("Money: 4$", text(main, R.id.moneyText));
        assertEquals("Buy Auto Increment for 10$", text(main, R.id.autoIncrementBuyButton));
        assertEquals("Buy Click Increment for 5$", text(main, R.id.clickBuyButton));
    }

    @Test
    public void resetYesPutsEveryValueBackAndSavesIt() {
        prefs().edit().putInt(MainActivity.LEVEL_KEY, 3).putInt(MainActivity.PROGRESS_KEY, 16)
                .putInt(MainActivity.CURRENT_PROGRESS_KEY, 5).putInt(MainActivity.MONEY_KEY, 40)
                .putInt(MainActivity.AUTO_INCREMENT_KEY, 2).putInt(MainActivity.CLICK_INCREMENT_PRICE_KEY, 7).commit();
        Activity main = startMain().get();
        answerDialogOf(main.findViewById(R.id.resetButton)::performClick, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Data reset completed!", ShadowToast.getTextOfLatestToast());
        assertEquals("Level 1", text(main, R.id.levelText));
        assertEquals("Money: 0$", text(main, R.id.moneyText));
        assertBar(main, 0, 10);
        assertEquals("Current Auto Increment: 0", text(main, R.id.autoIncrementText));
        assertEquals("Buy Click Increment for 5$", text(main, R.id.clickBuyButton));
        assertEquals(1, prefs().getInt(MainActivity.LEVEL_KEY, -1));
        assertEquals(10, prefs().getInt(MainActivity.PROGRESS_KEY, -1));
        assertEquals(0, prefs().getInt(MainActivity.MONEY_KEY, -1));
        assertEquals(0, prefs().getInt(MainActivity.AUTO_INCREMENT_KEY, -1));
        assertEquals(5, prefs().getInt(MainActivity.CLICK_INCREMENT_PRICE_KEY, -1));
    }

    @Test
    public void resetNoChangesNothing() {
        prefs().edit().putInt(MainActivity.LEVEL_KEY, 3).putInt(MainActivity.MONEY_KEY, 40).commit();
        Activity main = startMain().get();
        answerDialogOf(main.findViewById(R.id.resetButton)::performClick, DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Level 3", text(main, R.id.levelText));
        assertEquals("Money: 40$", text(main, R.id.moneyText));
        assertEquals(40, prefs().getInt(MainActivity.MONEY_KEY, -1));
    }

    @Test
    public void stateSurvivesARestart() {
        ActivityController<MainActivity> first = startMain();
        tap(first.get(), 10);
        idle(100);
        first.pause().stop().destroy();
        freshProcess();
        Activity main = startMain().get();
        assertEquals("Level 2", text(main, R.id.levelText));
        assertEquals("Money: 10$", text(main, R.id.moneyText));
        assertBar(main, 0, 13);
    }

    @Test
    public void backAsksFirstAndYesFinishesAndStopsTheLoops() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        answerDialogOf(main::onBackPressed, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        answerDialogOf(main::onBackPressed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        controller.pause().stop().destroy();
        prefs().edit().clear().commit();
        idle(1000);
        assertTrue(prefs().getAll().isEmpty());
    }

    private static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void answerDialogOf(Runnable action, int button) {
        action.run();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    private static void tap(Activity main, int times) {
        for (int i = 0; i < times; i++) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
