// Stand-in for Play services' Logger (obfuscated w1.r_2): a writes a debug line under its tag.
package w1;

import android.util.Log;

public class r_2
{
    public final String tag;

    public r_2(String tag)
    {
        this.tag = tag;
    }

    public void a(String message)
    {
        Log.d(tag, message);
    }
}
