// Stand-in for androidx.appcompat's AppCompatEditText: a plain EditText.
package k;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class f_2 extends EditText
{
    public f_2(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }
}
