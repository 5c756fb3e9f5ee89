// Stand-in for Firebase's FirebaseApp (obfuscated x3.c_2): the process's one default app.
package x3;

public class c_2
{
    private static c_2 defaultApp;

    public static synchronized c_2 b()
    {
        // Made on first call here; FirebaseApp.getInstance throws IllegalStateException when no
        // default app was initialized.
        if (defaultApp == null)
            defaultApp = new c_2();
        return defaultApp;
    }
}
