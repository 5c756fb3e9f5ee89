// Stand-in for Drive's file metadata (obfuscated t3.a_2): id, name, MIME type, parents, app properties; stored copies also keep content and modified order.
package t3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds Drive file metadata with chainable setters; unlike Drive's File model, this stub also
 * carries the file's bytes in content and a long modifiedTime.
 */
public class a_2
{
    public String id;
    public String name;
    public String mimeType;
    public List<String> parents;
    public Map<String, String> appProperties;
    public byte[] content;
    public long modifiedTime;

    public a_2 n(String name)
    {
        this.name = name;
        return this;
    }

    public a_2 m(String mimeType)
    {
        this.mimeType = mimeType;
        return this;
    }

    public a_2 o(List<String> parents)
    {
        this.parents = parents;
        return this;
    }

    public a_2 l(Map<String, String> appProperties)
    {
        this.appProperties = appProperties;
        return this;
    }

    public String j()
    {
        return id;
    }

    public String k()
    {
        return name;
    }

    public Map<String, String> i()
    {
        return appProperties;
    }

    // A copy of this metadata.
    public a_2 g()
    {
        a_2 copy = new a_2();
        copy.id = id;
        copy.name = name;
        copy.mimeType = mimeType;
        copy.parents = parents != null ? new ArrayList<>(parents) : null;
        copy.appProperties = appProperties != null ? new HashMap<>(appProperties) : null;
        copy.content = content;
        copy.modifiedTime = modifiedTime;
        return copy;
    }
}
