package f1;

import c3.d_2;
import c3.i_2;

import com.belrebex.framework.firebase.FeralCloudMessagingService;

/**
 * Completion listener of the token task: a successful task's token goes on to the engine.
 */
public final class a_2 implements d_2<String>
{
    public static final a_2 a = new a_2();

    @Override
    public void a(i_2<String> task)
    {
        if (task.p())
        {
            FeralCloudMessagingService.nativeTokenObtained(task.l());
        }
    }
}
