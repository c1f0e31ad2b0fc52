package cz.alravel.loading;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Cosmetic startup screen that fills a bar one step every 10 ms, then hands over to MainActivity.
 */
public class SplashScreen extends AppCompatActivity {

    private final Handler autoHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide status bar (sets fullscreen to the activity)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        //simple progress bar which, when loaded, will open main activity (app ui)
        autoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.incrementProgressBy(1);
                final TextView loadingText = findViewById(R.id.loadText);
                // Shows raw progress as the percent, which is only accurate while the layout's bar
                // maximum is 100.
                loadingText.setText("Loading " + progressBar.getProgress() + "%");
                // Needs exact equality with max; each step adds 1, so it reaches max exactly, and
                // the loop then stops rescheduling.
                if(progressBar.getProgress() == progressBar.getMax()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the splash from the back stack so back from MainActivity
                    // does not return here.
                    finish();
                } else {
                    autoHandler.postDelayed(this, 10);
                }
            }
        }, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //stops the loop of a splash left by back or rotation, so only the running one opens main activity
        autoHandler.removeCallbacksAndMessages(null);
    }
}
