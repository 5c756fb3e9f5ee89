// Stand-in for Play services' default status-to-exception mapper holder (obfuscated b2.m_2).
package b2;

public class m_2
{
    public static final x3.a_2 a = new x3.a_2();
}
