/*
 * Turns a throwable into a JSON object for error reports, capturing the printed stack trace
 * through a StringWriter instead of a stream.
 */
package player.core.app;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils
{
    /**
     * Debug details for an error report: the throwable's class, message and stack trace.
     */
    public static JSONObject getDebugInfoJsonObjectFor(Throwable error)
    {
        StringWriter stackTrace = new StringWriter();
        error.printStackTrace( new PrintWriter( stackTrace ) );
        JSONObject debugInfo = new JSONObject();
        try
        {
            debugInfo.put( "class", error.getClass().getName() );
            // A null message makes put remove the key, so the object then holds only class and
            // stackTrace.
            debugInfo.put( "message", error.getMessage() );
            debugInfo.put( "stackTrace", stackTrace.toString() );
        }
        catch( JSONException jsonError )
        {
            // The keys are literals and the values strings, so the checked exception is not
            // expected here; it is rethrown unchecked.
            throw new IllegalStateException( jsonError );
        }
        return debugInfo;
    }
}
