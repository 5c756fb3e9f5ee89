// Stand-in for androidx.collection's ArrayMap (obfuscated n.a_2): hands on to it.
package n;

import androidx.collection.ArrayMap;

public class a_2<K, V> extends ArrayMap<K, V>
{
}
