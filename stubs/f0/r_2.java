// Stand-in for androidx.core's ViewCompat. ViewCompat itself can't load here (the build has no
// androidx.core R class), so this hands the listener to the platform view as ViewCompat does,
// wrapping each WindowInsets in androidx.core's WindowInsetsCompat.
package f0;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import java.util.WeakHashMap;

public class r_2
{
    /** The view property animators by view (sViewPropertyAnimatorMap). */
    public static WeakHashMap<View, u_2> a = null;

    /** ViewCompat's Api21Impl. */
    public static class g_2
    {
        /** setOnApplyWindowInsetsListener. */
        public static void u(View view, final l_2 listener)
        {
            view.setOnApplyWindowInsetsListener(listener == null ? null :
                (v, insets) -> listener.b(v, new v_2(WindowInsetsCompat.toWindowInsetsCompat(insets))).a.toWindowInsets());
        }
    }
}
