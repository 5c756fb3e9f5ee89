// Stand-in for the task library's failure listener (obfuscated c3.e_2).
package c3;

public interface e_2
{
    void c(Exception exception);
}
