// Stand-in for the expansion-file (OBB) downloader (obfuscated d1.a_2).
package d1;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belrebex.framework.SyncService;

// a() asks Play's licensing service for the game's expansion files; no such service answers here, so the download is
// refused (state 7, unlicensed), as the licence check is. Nothing is downloaded.
public class a_2 implements ServiceConnection
{
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_FAILED_UNLICENSED = 7;

    public final Context context;
    public int state = STATE_IDLE;

    public a_2(Context context)
    {
        this.context = context;
    }

    public synchronized void a()
    {
        state = STATE_CONNECTING;
        if (!SyncService.bindLicensing(context, this))
            refuse();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Without the service's signed list of expansion files there is nothing to download.
        context.unbindService(this);
        refuse();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

    private synchronized void refuse()
    {
        state = STATE_FAILED_UNLICENSED;
        Log.w("Downloader", "Expansion files: no licensed answer, download refused");
    }
}
