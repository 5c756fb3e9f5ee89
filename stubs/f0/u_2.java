// Stand-in for androidx.core's ViewPropertyAnimatorCompat: only named as the value type of r_2.a.
package f0;

public class u_2
{
}
