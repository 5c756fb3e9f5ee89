// Stand-in for the native game engine that drives the activity through JNI. The engine is not
// rebuilt: this class keeps what the JNI shadows beside it receive, prints each call on one line,
// answers from what it was given, and at boot makes the engine's first call, onStartupDialog.
package engine;

import com.belrebex.framework.Utilities.VariantData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine
{
    /** Every call received, as "name(arg, ...)", in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** Preference values given by nativeSetPreferenceValues, by name. */
    public static final Map<String, VariantData> preferences = new ConcurrentHashMap<>();
    /** Web-view properties, by "group/name". */
    public static final Map<String, String> properties = new ConcurrentHashMap<>();

    /** Whether the activity's creation makes the boot call, and its arguments. */
    public static boolean bootOnCreate = true;
    public static boolean[] bootArgs = { true, true, false, true };
    /** Answer of nativeDialogComplete and nativeDialogCompleteCustom: true keeps the dialog open. */
    public static boolean keepDialogOpen = false;
    /** FeralNet account the engine remembers for auto-login; null when none. */
    public static String feralNetUser = null;

    public static boolean quiet = false;

    private Engine()
    {
    }

    public static void reset()
    {
        calls.clear();
        preferences.clear();
        properties.clear();
        bootOnCreate = true;
        bootArgs = new boolean[]{ true, true, false, true };
        keepDialogOpen = false;
        feralNetUser = null;
    }

    public static void record(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
                line.append(", ");
            Object arg = args[i];
            line.append(arg instanceof Object[] ? Arrays.deepToString((Object[])arg) : String.valueOf(arg));
        }
        String call = line.append(')').toString();
        calls.add(call);
        if (!quiet)
            System.out.println("engine <- " + call);
    }

    /** The calls received under one name, or starting with "name(first args", in order. */
    public static List<String> callsTo(String name)
    {
        String prefix = name.contains("(") ? name : name + "(";
        List<String> found = new CopyOnWriteArrayList<>();
        for (String call : calls)
        {
            if (call.startsWith(prefix))
                found.add(call);
        }
        return found;
    }

    public static boolean received(String call)
    {
        return calls.contains(call);
    }

    static VariantData[] preferenceValues(String[] names)
    {
        VariantData[] values = new VariantData[names.length];
        for (int i = 0; i < names.length; i++)
            values[i] = names[i] == null ? null : preferences.get(names[i]);
        return values;
    }

    static void setPreferenceValues(String[] names, VariantData[] values)
    {
        for (int i = 0; i < names.length && i < values.length; i++)
        {
            if (names[i] != null && values[i] != null)
                preferences.put(names[i], values[i]);
        }
    }
}
