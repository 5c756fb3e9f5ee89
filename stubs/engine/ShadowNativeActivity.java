// Stand-in for NativeActivity's loading of the engine library: Robolectric cannot load native
// code, so onCreate prepares the device storage and keystore the host lacks, runs Activity.onCreate and then,
// as the engine does once it is up, makes the boot call onStartupDialog on the UI thread.
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.FeralGameActivity;

import keystore.AndroidKeyStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        Engine.record("loadNativeCode", realActivity.getClass().getName());
        // The device this host stands for has mounted shared storage, with the app's OBB folder.
        if (realActivity.getObbDir() == null)
        {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.addExternalDir("sdcard");
        }
        // ...and its keystore.
        AndroidKeyStore.install();
        // Only Activity.onCreate runs here, whereas NativeActivity.onCreate would also load the
        // app's native library and start its native code; this shadow records that step instead
        // and posts the boot call itself.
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
