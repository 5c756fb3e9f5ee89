// Stand-in for Play services' status-to-exception mapper (obfuscated x3.a_2).
package x3;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class a_2
{
    public Exception a(Status status)
    {
        // Always a plain ApiException here; the library gives a ResolvableApiException for a
        // status with a resolution.
        return new ApiException(status);
    }
}
