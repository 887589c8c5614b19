/*
 * Fetches the rollout JSON, parses it into an UpdateConfig and decides whether the update applies
 * to this player. Download and parse failures are logged to the activity's event logger with
 * distinct messages and end the task. The decision combines the config's validity, a non-empty
 * URL, a random draw against the rollout percentage and a version check.
 */
package app.update;

import com.mellelio.androidplayer.ViewerActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import player.core.app.Utils;
import app.bridge.WebBridge;

public final class RolloutTask implements Runnable
{
    public final UpdateChecker checker;
    public final String apkRolloutFileUrl;

    public RolloutTask(UpdateChecker checker, String apkRolloutFileUrl)
    {
        this.checker = checker;
        this.apkRolloutFileUrl = apkRolloutFileUrl;
    }

    @Override
    public void run()
    {
        JSONObject configurationJSON;
        try( 
            InputStream inputStream = new URL(apkRolloutFileUrl).openConnection().getInputStream();
            ) 
        {
            // Lines are joined with no separator, so line breaks vanish; a malformed or non-object
            // body raises JSONException.
            configurationJSON = new JSONObject(new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.joining()));
        } 
        catch (JSONException error) 
        {
            // JSONException is caught ahead of the general handler, so bad content is logged apart
            // from network or stream failures.
            String debugInfo = Utils.getDebugInfoJsonObjectFor( error ).toString();
            checker.activity.eventLogger.log( "E999999999", "Invalid APK rollout file content", debugInfo );
            error.printStackTrace();
            return;
        }
        catch (Exception error) 
        {
            // Covers a bad URL and connection or read failures.
            String debugInfo = Utils.getDebugInfoJsonObjectFor( error ).toString();
            checker.activity.eventLogger.log( "E000000011", "APK rollout file download error", debugInfo );
            error.printStackTrace();
            return;
        }

        // defaults 4 selects RandomSource. The draw scales to [0, 100): with pct 30, 0.25 gives 25
        // and passes, while 0.31 gives 31 and does not; pct 0 never passes and pct 100 always
        // does.
        UpdateConfig config = new UpdateConfig( configurationJSON, checker.activity.eventLogger, null, 4 );
        // Offer the update to the configured percentage of players not yet on that version
        if( config.valid
            && config.url.length() > 0
            && config.randomSource.invoke() * 100 < config.percentage
            && ! config.programVersion.equals( "4.8.9" ) )
        {
            if( "play-store".equals( "apk-manual" ) )
            {
                ViewerActivity activity = checker.activity;
                InstallClickHandler handler = new InstallClickHandler( checker, config );
                WebBridge webBridge = activity.webBridge;
                webBridge.setUpdateCallback( handler );
                String showModal = "document.querySelector(\"#player-update-modal\")" + ".style.display = \"block\";";
                String focusButton = "setTimeout(()=>" + "document.querySelector(\"#player-update-modal button\")" + ".focus())";
                webBridge.evaluateOnMainThread( "document.addEventListener(\"DOMContentLoaded\", ()=>{" + showModal + focusButton + "})" );
                webBridge.evaluateOnMainThread( showModal + focusButton );
                webBridge.evaluateOnMainThread( "setTimeout(()=>"
                    + "document.querySelector(\"#player-update-modal\")"
                    + ".style.display = \"none\", "
                    + "20000"
                    + ')' );
            }
            else if( "play-store".equals( "apk-automatic" ) )
            {
                new ApkInstaller( checker.activity, config.url );
            }
        }
    }
    
}
