// Stand-in for Firebase's instance-id interface (obfuscated h4.a_2): b is its token task.
package h4;

import c3.i_2;

public interface a_2
{
    i_2<String> b();
}
