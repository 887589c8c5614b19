package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellelio.androidplayer.ViewerActivity;

import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateChecker
{
    public final ViewerActivity activity;

    public UpdateChecker(ViewerActivity activity)
    {
        this.activity = activity;
        
        // An ISO yyyy-MM-dd string, so string equality means the same calendar day.
        final String today = LocalDate.now().toString();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // "2131623981" holds the day of the last checks, "2131623983" the checks made that day
        String checkDay = preferences.getString("2131623981", "");
        int oldCount;
        if( today.equals( checkDay ) )
        {
            // The first check of a day stores 0, and later checks that day store 1, 2, and so on.
            oldCount = preferences.getInt("2131623983", 0) + 1;
        }
        else
        {
            checkDay = today;
            oldCount = 0;
        }
        preferences.edit()
            .putInt( "2131623983", oldCount )
            .putString( "2131623981", checkDay )
            .apply();
        // Counts 0 through 10 pass, so at most 11 checks a day start a rollout task. Later checks
        // are still counted.
        boolean ready = oldCount <= 10;

        if( ready )
        {
            RolloutTask apkRolloutTask = new RolloutTask(
                this,
                "https://storage.googleapis.com/install-versions.vendor.example/apk/apk-rollout.json?alt=media" );
            // Runs the network fetch on its own thread, away from the thread that creates the
            // checker; the thread ends once the task is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(apkRolloutTask);
            executor.shutdown();
        }
    }

}
