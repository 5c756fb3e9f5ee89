// Stand-in for NativeActivity's loading of the engine library: Robolectric cannot load native
// code, so onCreate runs Activity.onCreate and then, as the engine does once it is up, makes the
// boot call onStartupDialog on the UI thread.
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        Engine.record("loadNativeCode", realActivity.getClass().getName());
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        if (Engine.bootOnCreate && realActivity instanceof FeralGameActivity)
        {
            final FeralGameActivity activity = (FeralGameActivity)realActivity;
            final boolean[] args = Engine.bootArgs;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Engine.record("boot: onStartupDialog", args[0], args[1], args[2], args[3]);
                    activity.onStartupDialog(args[0], args[1], args[2], args[3]);
                }
            });
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
