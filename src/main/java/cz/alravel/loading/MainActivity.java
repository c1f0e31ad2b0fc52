/*
 * An idle "loading" game: taps on the screen and a timed auto tick fill a progress bar, and
 * filling it earns money that buys bigger tap and auto increments. All game state lives in public
 * static fields shared by the listeners and runnables; loadSavedData fills them from
 * SharedPreferences and repaints every view through updateComponents. A 10 ms loop copies the bar
 * into CURRENT_PROGRESS, shows the percentage, saves the state and calls checkNextLevel. That
 * method pays out and enlarges the bar when it is full. onDestroy stops both loops.
 */
package cz.alravel.loading;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the preference file that holds every key below.
     */
    public static final String SHARED_PREFS = "LoadingGamePrefs";

    /**
     * One key per static state field; renaming a key makes the saved value unreachable, because
     * loading then falls back to the field's current value.
     */
    public static final String LEVEL_KEY = "LoadingGamePrefsLevel";
    public static final String PROGRESS_MAX_KEY = "LoadingGamePrefsProgress";
    public static final String CURRENT_PROGRESS_KEY = "LoadingGamePrefsCurrentProgress";
    public static final String MONEY_KEY = "LoadingGamePrefsMoney";
    public static final String AUTO_INCREMENT_KEY = "LoadingGamePrefsAutoIncrement";
    public static final String AUTO_INCREMENT_PRICE_KEY = "LoadingGamePrefsAutoIncrementPrice";
    public static final String CLICK_INCREMENT_KEY = "LoadingGamePrefsClickIncrement";
    public static final String CLICK_INCREMENT_PRICE_KEY = "LoadingGamePrefsClickIncrementPrice";

    /**
     * These starting values are also the fallbacks in loadSavedData, and the reset dialog repeats
     * the same numbers, so both places must change together.
     */
    public static int LEVEL = 1;
    public static int PROGRESS_MAX = 10;
    public static int CURRENT_PROGRESS = 0;
    public static int MONEY = 0;
    public static int AUTO_INCREMENT = 0;
    public static int AUTO_INCREMENT_PRICE = 10;
    public static int CLICK_INCREMENT = 1;
    public static int CLICK_INCREMENT_PRICE = 5;

    /**
     * Both handlers are static, so removeCallbacksAndMessages(null) in onDestroy clears every
     * runnable posted on them, whichever instance posted it.
     */
    public final static Handler autoHandler = new Handler();
    public final static Handler nextLevelHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide status bar (sets fullscreen to the activity)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //click increases the progress bar this way
                final ProgressBar progressBar = findViewById(R.id.progressBar);
                // ProgressBar clamps progress to its max, so overshoot is lost rather than carried
                // over: with max 10, progress 9 and an increment of 3, the bar ends at 10.
                progressBar.incrementProgressBy(CLICK_INCREMENT);
            }
        });

        final Button resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ask user using simple popup if they are sure that they want to reset data
                new AlertDialog.Builder(view.getContext())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Reset data")
                        .setMessage("Are you sure you want to reset all progress?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            //if they confirm then reset everything
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same values as the field initializers, so a reset equals a fresh
                                // install.
                                LEVEL = 1;
                                PROGRESS_MAX = 10;
                                CURRENT_PROGRESS = 0;
                                MONEY = 0;
                                AUTO_INCREMENT = 0;
                                AUTO_INCREMENT_PRICE = 10;
                                CLICK_INCREMENT = 1;
                                CLICK_INCREMENT_PRICE = 5;

                                // Saving first matters because loadSavedData reads from
                                // preferences; it then repaints every label, button and the bar
                                // through updateComponents.
                                saveData(); //then save reseted data
                                loadSavedData(); //and load it back into the components

                                //show toast for confirmation of data reset
                                Toast.makeText(getApplicationContext(), "Data reset completed!", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // Runs before the loops are posted, so the bar already has its saved max and progress when
        // the first 10 ms tick reads it.
        loadSavedData();

        final Button autoIncrementBuyButton = findViewById(R.id.autoIncrementBuyButton);
        autoIncrementBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if player has more or equal money than the price then allow him to buy auto increment upgrade and update all required fields
                if(MONEY >= AUTO_INCREMENT_PRICE) {
                    final TextView autoIncrementText = findViewById(R.id.autoIncrementText);

                    // The purchase is not saved here; the next 10 ms tick saves it once the bar is
                    // below its max.
                    MONEY = MONEY - AUTO_INCREMENT_PRICE;
                    AUTO_INCREMENT = AUTO_INCREMENT + 1;
                    // The price grows by 1.5 and is truncated to an int: 10, 15, 22, 33.
                    AUTO_INCREMENT_PRICE = (int)(AUTO_INCREMENT_PRICE * 1.5);

                    autoIncrementText.setText("Current Auto Increment: " + AUTO_INCREMENT);
                    autoIncrementBuyButton.setText("Buy Auto Increment for " + AUTO_INCREMENT_PRICE + "$");

                    final TextView moneyText = findViewById(R.id.moneyText);
                    moneyText.setText("Money: " + MONEY + "$");
                } else {
                    //if not then show a toast message that he does not have enough money
                    Toast.makeText(getApplicationContext(), "Not enough money!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Button clickBuyButton = findViewById(R.id.clickBuyButton);
        clickBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if player has more or equal money than the price then allow him to buy click increment upgrade and update all required fields
                if(MONEY >= CLICK_INCREMENT_PRICE) {
                    final TextView clickIncrementText = findViewById(R.id.clickIncrementText);

                    MONEY = MONEY - CLICK_INCREMENT_PRICE;
                    CLICK_INCREMENT = CLICK_INCREMENT + 1;
                    // The same 1.5 growth with truncation: 5, 7, 10, 15.
                    CLICK_INCREMENT_PRICE = (int)(CLICK_INCREMENT_PRICE * 1.5);

                    clickIncrementText.setText("Current Click Increment: " + CLICK_INCREMENT);
                    clickBuyButton.setText("Buy Click Increment for " + CLICK_INCREMENT_PRICE + "$");

                    final TextView moneyText = findViewById(R.id.moneyText);
                    moneyText.setText("Money: " + MONEY + "$");
                } else {
                    //if not then show a toast message that he does not have enough money
                    Toast.makeText(getApplicationContext(), "Not enough money!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //this handler updates the loading text, saves progress and checks if progress bar has reached its maximum, if so, then it will add money and increase the maximum and reset bar
        nextLevelHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ProgressBar progressBar = findViewById(R.id.progressBar);

                // Percentage uses integer division, so progress 7 of max 10 gives 7 * 100 / 10 =
                // 70. A full bar is not shown or saved here; checkNextLevel resets it just below,
                // and the next tick saves the new level.
                if(progressBar.getProgress() < progressBar.getMax()) {
                    final TextView loadText = findViewById(R.id.loadText);
                    loadText.setText("Loading " + (progressBar.getProgress() * 100 / progressBar.getMax()) + "%");
                    CURRENT_PROGRESS = progressBar.getProgress();
                    saveData();
                }

                // The loop reposts itself every 10 ms until onDestroy removes it, so state is
                // saved about a hundred times a second while the bar is filling.
                checkNextLevel();
                nextLevelHandler.postDelayed(this, 10);
            }
        }, 10);

        //this handler is for auto increment feature, the delay between two ticks is 500ms (half a second)
        autoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ProgressBar progressBar = findViewById(R.id.progressBar);
                if(progressBar.getProgress() < progressBar.getMax()) {
                    // With AUTO_INCREMENT still 0, the tick adds nothing. The max check stops the
                    // tick once the bar is full, until checkNextLevel resets it.
                    progressBar.incrementProgressBy(AUTO_INCREMENT);
                }

                autoHandler.postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * Each getInt uses the field's current value as its default, so a key that was never saved
     * keeps the initializer value. It must run after setContentView, because updateComponents
     * looks up views.
     */
    private void loadSavedData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        LEVEL = sharedPreferences.getInt(LEVEL_KEY, LEVEL);
        CURRENT_PROGRESS = sharedPreferences.getInt(CURRENT_PROGRESS_KEY, CURRENT_PROGRESS);
        PROGRESS_MAX = sharedPreferences.getInt(PROGRESS_MAX_KEY, PROGRESS_MAX);
        MONEY = sharedPreferences.getInt(MONEY_KEY, MONEY);
        AUTO_INCREMENT = sharedPreferences.getInt(AUTO_INCREMENT_KEY, AUTO_INCREMENT);
        AUTO_INCREMENT_PRICE = sharedPreferences.getInt(AUTO_INCREMENT_PRICE_KEY, AUTO_INCREMENT_PRICE);
        CLICK_INCREMENT = sharedPreferences.getInt(CLICK_INCREMENT_KEY, CLICK_INCREMENT);
        CLICK_INCREMENT_PRICE = sharedPreferences.getInt(CLICK_INCREMENT_PRICE_KEY, CLICK_INCREMENT_PRICE);
        updateComponents();
    }

    private void checkNextLevel() {
        //checking and updating progress bar, level and money
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final TextView levelText = findViewById(R.id.levelText);
        final TextView moneyText = findViewById(R.id.moneyText);
        // Runs on every 10 ms tick but only acts on an exactly full bar, which the clamping in
        // ProgressBar makes reachable.
        if(progressBar.getMax() == progressBar.getProgress()) {
            // The reward equals the old max, then the max grows by 1.3 and is truncated: max 10
            // pays 10 and becomes 13, then pays 13 and becomes 16, then 20.
            MONEY = MONEY + PROGRESS_MAX;
            PROGRESS_MAX = (int)(PROGRESS_MAX * 1.3);
            // CURRENT_PROGRESS is not changed here; the next tick sees progress 0 below the new
            // max and saves it.
            progressBar.setProgress(0);
            progressBar.setMax(PROGRESS_MAX);
            LEVEL = LEVEL + 1;
            levelText.setText("Level " + LEVEL);
            moneyText.setText("Money: " + MONEY + "$");
        }
    }

    /**
     * Called from the 10 ms loop and after a reset; apply() queues the write without blocking the
     * UI thread.
     */
    private void saveData() {
        //saving most of the important data like money, level, etc
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LEVEL_KEY, LEVEL);
        editor.putInt(PROGRESS_MAX_KEY, PROGRESS_MAX);
        editor.putInt(CURRENT_PROGRESS_KEY, CURRENT_PROGRESS);
        editor.putInt(MONEY_KEY, MONEY);
        editor.putInt(AUTO_INCREMENT_KEY, AUTO_INCREMENT);
        editor.putInt(AUTO_INCREMENT_PRICE_KEY, AUTO_INCREMENT_PRICE);
        editor.putInt(CLICK_INCREMENT_KEY, CLICK_INCREMENT);
        editor.putInt(CLICK_INCREMENT_PRICE_KEY, CLICK_INCREMENT_PRICE);
        // All eight values go into one editor so they are committed together.
        editor.apply();
    }

    private void updateComponents() {
        //updating all components with required text and values
        final Button autoIncrementBuyButton = findViewById(R.id.autoIncrementBuyButton);
        autoIncrementBuyButton.setText("Buy Auto Increment for " + AUTO_INCREMENT_PRICE + "$");
        final Button clickIncrementBuyButton = findViewById(R.id.clickBuyButton);
        clickIncrementBuyButton.setText("Buy Click Increment for " + CLICK_INCREMENT_PRICE + "$");
        final TextView autoIncrementText = findViewById(R.id.autoIncrementText);
        autoIncrementText.setText("Current Auto Increment: " + AUTO_INCREMENT);
        final TextView clickIncrementText = findViewById(R.id.clickIncrementText);
        clickIncrementText.setText("Current Click Increment: " + CLICK_INCREMENT);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // setMax must come before setProgress; otherwise a saved progress such as 12 out of 13
        // would be clamped to the layout's old max first.
        progressBar.setMax(PROGRESS_MAX);
        progressBar.setProgress(CURRENT_PROGRESS);
        final TextView levelText = findViewById(R.id.levelText);
        levelText.setText("Level " + LEVEL);
        final TextView moneyText = findViewById(R.id.moneyText);
        moneyText.setText("Money: " + MONEY + "$");
        final TextView loadingText = findViewById(R.id.loadText);
        // Same percentage formula as the 10 ms loop, so the text is correct right after loading,
        // before the first tick.
        loadingText.setText("Loading " + (progressBar.getProgress() * 100 / progressBar.getMax()) + "%");
    }

    @Override
    public void onBackPressed() {
        //when player presses the back button on this activity he gets a popup asking if he wants to exit, if so then finish the activity
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing the activity leads to onDestroy, which stops both loops.
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //disabling all handlers
        autoHandler.removeCallbacksAndMessages(null);
        nextLevelHandler.removeCallbacksAndMessages(null);
    }
}
