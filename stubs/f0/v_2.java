// Stand-in for androidx.core's WindowInsetsCompat: hands on to androidx.core.view.WindowInsetsCompat.
package f0;

import androidx.core.view.WindowInsetsCompat;

public class v_2
{
    public final WindowInsetsCompat a;

    public v_2(WindowInsetsCompat insets)
    {
        a = insets;
    }

    /** isVisible(typeMask). */
    public boolean f(int typeMask)
    {
        return a.isVisible(typeMask);
    }
}
