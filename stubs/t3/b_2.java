// Stand-in for Drive's file list page (obfuscated t3.b_2): the files and the next page's token.
package t3;

import java.util.List;

public class b_2
{
    public final List<a_2> files;
    public final String nextPageToken;

    public b_2(List<a_2> files, String nextPageToken)
    {
        this.files = files;
        this.nextPageToken = nextPageToken;
    }

    public List<a_2> i()
    {
        return files;
    }

    public String j()
    {
        return nextPageToken;
    }
}
