// Stand-in for the HTTP client's default JSON factory and its instance holder (obfuscated p3.a_2, p3.a_2.a_3.a).
package p3;

public class a_2 extends o3.b_2
{
    public static class a_3
    {
        public static final a_2 a = new a_2();
    }
}
