// Stand-in for the HTTP client's upload content (obfuscated l3.e_2): a file or an input stream, with its MIME type.
package l3;

import java.io.File;
import java.io.InputStream;

public class e_2
{
    public final String type;
    public final File file;
    public final InputStream stream;

    public e_2(String type, File file)
    {
        this.type = type;
        this.file = file;
        this.stream = null;
    }

    public e_2(String type, InputStream stream)
    {
        this.type = type;
        this.file = null;
        this.stream = stream;
    }
}
