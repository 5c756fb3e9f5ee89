// Stand-in for androidx.core's OnApplyWindowInsetsListener (androidx.core.view), under the name the code uses.
package f0;

import android.view.View;

public interface l_2
{
    v_2 b(View v, v_2 insets);
}
