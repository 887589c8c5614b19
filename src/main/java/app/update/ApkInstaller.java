/*
 * Installs an update of the running app from an APK URL through the platform PackageInstaller,
 * with all the work done in the constructor. It stores the package name and a broadcast action
 * derived from it in static fields, which downloadApk and commitSession then read, so those fields
 * must be set first. The file is streamed into an install session, synced and committed. A failure
 * there is logged, while a failure to create or open the session is thrown on undeclared.
 */
package app.update;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import com.mellelio.androidplayer.ViewerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkInstaller
{
    public final ViewerActivity activity;
    public final String apkUrl;
    public static String packageName;
    public static String installCompleteAction;
    
    
    public ApkInstaller(ViewerActivity activity, String apkInstallFileUrl)
    {
        this.activity = activity;
        this.apkUrl = apkInstallFileUrl;
        
        packageName = activity.getApplicationContext().getPackageName();
        // For example, a package a.b gives the action a.b.INSTALL_COMPLETE.
        installCompleteAction = packageName+".INSTALL_COMPLETE";

        PackageInstaller installer = activity.getApplicationContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        params.setAppPackageName( packageName );
        try
        {
            int sessionId = installer.createSession( params );

            try( PackageInstaller.Session session = installer.openSession(sessionId) )
            {
                try
                {
                    // Commit only after the whole file is written and synced; errors from either
                    // call are logged, not thrown.
                    downloadApk( session );
                    commitSession( session );
                }
                catch( Exception error )
                {
                    reportDownloadError( error );
                }
            }
        }
        catch( IOException error )
        {
            // Session creation failures leave the constructor unchanged
            throw rethrow( error );
        }
    }
    
    /**
     * The receiver is registered before the commit, so the result broadcast, which arrives later
     * and asynchronously, already has a listener.
     */
    public final void commitSession(PackageInstaller.Session session) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override 
            public void onReceive(Context context, Intent intent) {
                // A status missing from the intent reads as STATUS_FAILURE; a null intent gives a
                // null status, which does nothing.
                Integer status = (intent == null) ? null : intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // Only the pending-user-action status starts anything; success and failure end the
                // session, so its receiver is released then.
                if (status != null && status == PackageInstaller.STATUS_PENDING_USER_ACTION )
                {
                    Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if( confirmIntent != null )
                    {
                        // Resolving the target first lets its package and class be checked before
                        // it is started.
                        ComponentName name = confirmIntent.resolveActivity(activity.getPackageManager());
                        // Only start the system's own install confirmation activity
                        if( name.getPackageName().startsWith( "com.google.android")
                            && name.getClassName().startsWith( "com.android" ) )
                        {
                            activity.startActivity(confirmIntent);
                        }
                    }
                } 
                else if( status != null )
                {
                    context.unregisterReceiver(this);
                }
            }
        };
        
        Context applicationContext = activity .getApplicationContext();
        applicationContext.registerReceiver(
            receiver, 
            new IntentFilter(installCompleteAction) );
        
        Intent callbackIntent = new Intent(installCompleteAction);
        PendingIntent callbackPendingIntent =
                PendingIntent.getBroadcast(
                        activity.getApplicationContext(),
                        0,
                        callbackIntent,
                        0);
        session.commit(callbackPendingIntent.getIntentSender());
        session.close();
        
    }

    /**
     * A null message leaves the reason key out, since JSONObject.put with a null value removes the
     * key; a JSONException is rethrown undeclared.
     */
    public final void reportDownloadError(Exception error)
    {
        try
        {
            JSONObject debugInfo = new JSONObject();
            debugInfo.put( "reason", error.getMessage() );
            debugInfo.put( "url", apkUrl );
            activity.eventLogger.log(
                "E000000011", 
                "APK install file download error", 
                debugInfo.toString()
                );
        }
        catch( JSONException jsonError )
        {
            throw rethrow( jsonError );
        }
    }

    public final void downloadApk(PackageInstaller.Session session) throws IOException
    {
        URL downloadUrl = new URL( apkUrl );
        URLConnection connection = downloadUrl.openConnection();

        // Offset 0 and length -1 write the whole entry from its start without a known size.
        try( OutputStream outputStream = session.openWrite(packageName, 0, -1) )
        {
            try( InputStream inputStream = connection.getInputStream() )
            {
                // The copy loop ends when read returns -1; writing only the read count keeps stale
                // bytes from a short last chunk out of the file.
                byte[] buffer = new byte[8192];
                while( true )
                {
                    int read = inputStream.read(buffer);
                    if( read < 0 )
                    {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                session.fsync(outputStream);
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is erased, so the original checked exception is thrown unchanged; T is inferred
        // as RuntimeException at each call, so callers need no throws clause.
        throw (T) thrown;
    }
}
