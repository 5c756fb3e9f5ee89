// Stand-in for androidx.core's ViewCompat: hands on to androidx.core.view.ViewCompat.
package f0;

import android.view.View;

import androidx.core.view.ViewCompat;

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
            ViewCompat.setOnApplyWindowInsetsListener(view, listener == null ? null :
                (v, insets) -> listener.b(v, new v_2(insets)).a);
        }
    }
}
