// Stand-in for the in-app broadcast registry Play Billing registers on (a local broadcast manager): filters by receiver, registrations by action.
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalReceiverRegistry
{
    private static LocalReceiverRegistry instance;

    public final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers = new HashMap<>();
    public final HashMap<String, ArrayList<Registration>> actions = new HashMap<>();

    /**
     * The context argument is ignored here, unlike LocalBroadcastManager, which keeps the
     * application context to dispatch broadcasts.
     */
    public static synchronized LocalReceiverRegistry getInstance(Context context)
    {
        if (instance == null)
            instance = new LocalReceiverRegistry();
        return instance;
    }

    public static class Registration
    {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;

        public Registration(IntentFilter filter, BroadcastReceiver receiver)
        {
            this.filter = filter;
            this.receiver = receiver;
        }
    }
}
