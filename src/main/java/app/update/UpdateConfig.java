/*
 * Reads a rollout entry's URL, percentage and program version from JSON and checks them, logging
 * each problem. A missing item stops the reading at that point and leaves the later fields at
 * their defaults. The percentage and version defaults fail the checks that follow. Each failed
 * check clears valid and logs its own reason, so one bad file can log several times.
 */
package app.update;

import kotlin.jvm.functions.Function0;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.EventLogger;
import player.core.app.Utils;

public final class UpdateConfig
{
    public final EventLogger logging;
    public final Function0<Double> randomSource;
    public String url = "";
    public int percentage = -1;
    public String programVersion = "";
    public boolean valid = true;
    
    // Bit 4 of defaults selects RandomSource as the random source
    public UpdateConfig(JSONObject jsonConfig, EventLogger logging, Function0 randomSource, int defaults)
    {
        // When the bit is clear, the passed source is used; the rollout task passes null with
        // defaults 4.
        if( ( defaults & 4 ) != 0 )
        {
            randomSource = RandomSource.instance;
        }
        this.logging = logging;
        this.randomSource = randomSource;
        try
        {
            JSONObject urls = jsonConfig.getJSONObject("urls");
            this.url = urls.getString( "play-store" );
            this.percentage = jsonConfig.getInt("pct");
            this.programVersion = jsonConfig.getString("programVersion");
        }
        catch( JSONException error )
        {
            logging.log(
                "E999999999", 
                "Missing configuration item",
                Utils.getDebugInfoJsonObjectFor( error ).toString()
            );
            error.printStackTrace();
        }
        if( this.percentage < 0 || this.percentage > 100 )
        {
            this.valid = false;
            reportError( "Invalid percentage" );
        }
        // Requires three dot-separated digit groups: 4.8.10 passes, while 4.8 and 4.8.x fail.
        Pattern nativePattern = Pattern.compile( "^\\d+\\.\\d+\\.\\d+$" );
        if( ! nativePattern.matcher( this.programVersion ).matches() )
        {
            this.valid = false;
            reportError( "Invalid version" );
        }
        // The url is blank when empty or made of whitespace only
        boolean blank = true;
        // Testing both methods counts more characters as blank: U+00A0 is a space char but not
        // whitespace, and tab is whitespace but not a space char.
        for( int index = 0; index < this.url.length(); index++ )
        {
            char character = this.url.charAt( index );
            if( ! Character.isWhitespace( character ) && ! Character.isSpaceChar( character ) )
            {
                blank = false;
                break;
            }
        }
        if(
            blank
            && "play-store".equals( "apk-manual" )
            )
        {
            this.valid = false;
            reportError( "Missing url" );
        }
    }

    /**
     * Logs the reason as plain text under the shared configuration error code.
     */
    public final void reportError( String reason )
    {
        logging.log(
            "E999999999",
            "Invalid configuration value",
            reason );
    }
    
    
}
