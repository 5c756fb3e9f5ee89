// Stand-in for the Drive v3 client (obfuscated s3.a_2): files and folders kept in memory in `store`, answering create, list (with the query language the code builds and its fields' page token), download, move and delete; a test may cut off ids.
package s3;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2
{
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final int PAGE_SIZE = 100;

    // Every file and folder by id; "root" is the user's root folder and holds no entry here.
    public static final Map<String, t3.a_2> store = new LinkedHashMap<>();
    private static long sequence = 0;
    // Ids that a test's own call cuts off: each request for one fails as a dropped connection does.
    public static final Set<String> unreachable = new HashSet<>();

    public final a_3 builder;

    public a_2(a_3 builder)
    {
        this.builder = builder;
    }

    public static class a_3
    {
        public final m3.e_2 transport;
        public final o3.b_2 jsonFactory;
        public final g3.a_2 credential;
        public String f;

        public a_3(m3.e_2 transport, o3.b_2 jsonFactory, g3.a_2 credential)
        {
            this.transport = transport;
            this.jsonFactory = jsonFactory;
            this.credential = credential;
        }
    }

    private void authorize() throws IOException
    {
        if (builder.credential == null || builder.credential.c == null)
            throw new IOException("401 Unauthorized");
    }

    private static t3.a_2 find(String id) throws IOException
    {
        if (unreachable.contains(id))
            throw new IOException("Connection reset");
        // The "root" alias is never in store, so getting, updating or deleting "root" gives 404
        // here, though Drive accepts it as the id of the root folder.
        t3.a_2 file = id != null ? store.get(id) : null;
        if (file == null)
            throw new IOException("404 File not found: " + id);
        return file;
    }

    private static boolean isFolder(String id)
    {
        return "root".equals(id) || (store.containsKey(id) && FOLDER.equals(store.get(id).mimeType));
    }

    private static void remove(String id)
    {
        store.remove(id);
        for (t3.a_2 child : new ArrayList<>(store.values()))
        {
            if (child.parents.contains(id))
                remove(child.id);
        }
    }

    // A quoted literal of the query language, with \' and \\ escapes.
    private static final String LITERAL = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern NAME = Pattern.compile("name\\s*=\\s*" + LITERAL);
    private static final Pattern MIME = Pattern.compile("mimeType\\s*=\\s*" + LITERAL);
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern PARENT = Pattern.compile(LITERAL + "\\s+in\\s+parents");
    private static final Pattern PROPERTY = Pattern.compile("appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*" + LITERAL + "\\s+and\\s+value\\s*=\\s*" + LITERAL + "\\s*\\}");

    private static String unescape(String literal)
    {
        return literal.replaceAll("\\\\(.)", "$1");
    }

    // Splits the query at each top-level "and", outside quotes, parentheses and braces.
    private static List<String> clauses(String query) throws IOException
    {
        List<String> clauses = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++)
        {
            char c = query.charAt(i);
            if (quoted)
            {
                if (c == '\\')
                    i++;
                else if (c == '\'')
                    quoted = false;
            }
            else if (c == '\'')
                quoted = true;
            else if (c == '(' || c == '{')
                depth++;
            else if (c == ')' || c == '}')
                depth--;
            else if (depth == 0 && query.startsWith(" and ", i))
            {
                clauses.add(query.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        if (quoted || depth != 0)
            throw new IOException("400 Invalid Value: q");
        clauses.add(query.substring(start));
        return clauses;
    }

    private static boolean matches(t3.a_2 file, List<String> clauses) throws IOException
    {
        boolean match = true;
        for (String clause : clauses)
        {
            String term = clause.trim();
            while (term.startsWith("(") && term.endsWith(")"))
                term = term.substring(1, term.length() - 1).trim();

            Matcher m;
            if ((m = NAME.matcher(term)).matches())
                match &= unescape(m.group(1)).equals(file.name);
            else if ((m = MIME.matcher(term)).matches())
                match &= unescape(m.group(1)).equals(file.mimeType);
            else if ((m = TRASHED.matcher(term)).matches())
                match &= m.group(1).equals("false");
            else if ((m = PARENT.matcher(term)).matches())
                match &= file.parents.contains(unescape(m.group(1)));
            else if ((m = PROPERTY.matcher(term)).matches())
                match &= file.appProperties != null && unescape(m.group(2)).equals(file.appProperties.get(unescape(m.group(1))));
            else
                throw new IOException("400 Invalid Value: q");
        }
        return match;
    }

    // Drive.Files
    public class b_2
    {
        // Files.Create: a folder or file from metadata, with content when given.
        public class a_3
        {
            public final t3.a_2 metadata;
            public final l3.e_2 content;

            public a_3(t3.a_2 metadata)
            {
                this(metadata, null);
            }

            public a_3(t3.a_2 metadata, l3.e_2 content)
            {
                this.metadata = metadata;
                this.content = content;
            }

            public t3.a_2 f() throws IOException
            {
                authorize();
                byte[] bytes = null;
                if (content != null)
                {
                    try (InputStream in = content.file != null ? new FileInputStream(content.file) : content.stream)
                    {
                        if (in == null)
                            throw new IOException("400 No content");
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                        bytes = out.toByteArray();
                    }
                }
                synchronized (store)
                {
                    List<String> parents = metadata.parents != null ? new ArrayList<>(metadata.parents) : new ArrayList<>(Arrays.asList("root"));
                    for (String parent : parents)
                    {
                        if (!isFolder(parent))
                            throw new IOException("404 File not found: " + parent);
                    }
                    t3.a_2 file = new t3.a_2();
                    file.id = "id" + (++sequence);
                    file.name = metadata.name != null ? metadata.name : "Untitled";
                    file.mimeType = metadata.mimeType != null ? metadata.mimeType : "application/octet-stream";
                    file.parents = parents;
                    if (metadata.appProperties != null)
                    {
                        file.appProperties = new HashMap<>();
                        for (Map.Entry<String, String> property : metadata.appProperties.entrySet())
                        {
                            if (property.getValue() != null)
                                file.appProperties.put(property.getKey(), property.getValue());
                        }
                    }
                    file.content = bytes;
                    file.modifiedTime = sequence;
                    store.put(file.id, file);
                    return file.g();
                }
            }
        }

        // Files.Delete: a folder goes with everything in it.
        public class b_3
        {
            public final String fileId;

            public b_3(String fileId)
            {
                this.fileId = fileId;
            }

            public Void f() throws IOException
            {
                authorize();
                synchronized (store)
                {
                    find(fileId);
                    remove(fileId);
                }
                return null;
            }
        }

        public b_3 a(String fileId)
        {
            return new b_3(fileId);
        }

        // Files.Get with its media downloaded.
        public class c_2
        {
            public final String fileId;

            public c_2(String fileId)
            {
                this.fileId = fileId;
            }

            public void p(OutputStream out) throws IOException
            {
                authorize();
                byte[] bytes;
                synchronized (store)
                {
                    bytes = find(fileId).content;
                }
                if (bytes == null)
                    throw new IOException("403 File not downloadable: " + fileId);
                out.write(bytes);
            }
        }

        // Files.List: matches of the query, most recently modified first, PAGE_SIZE to a page.
        public class d_2
        {
            /**
             * spaces is kept but never read, so every file in store is searched whatever space is
             * asked for; Drive would limit the search to the named spaces.
             */
            public String spaces;
            public String orderBy;
            public String fields;
            public String pageToken;
            public String query;

            public d_2 r(String spaces)
            {
                this.spaces = spaces;
                return this;
            }

            public d_2 o(String orderBy)
            {
                this.orderBy = orderBy;
                return this;
            }

            public d_2 n(String fields)
            {
                this.fields = fields;
                return this;
            }

            public d_2 p(String pageToken)
            {
                this.pageToken = pageToken;
                return this;
            }

            public d_2 q(String query)
            {
                this.query = query;
                return this;
            }

            public t3.b_2 f() throws IOException
            {
                authorize();
                List<String> clauses = clauses(query != null ? query : "trashed = false");
                List<t3.a_2> found = new ArrayList<>();
                synchronized (store)
                {
                    for (t3.a_2 file : store.values())
                    {
                        if (matches(file, clauses))
                            found.add(file.g());
                    }
                }
                // Only this ordering is honoured; any other orderBy leaves the results in creation
                // order, the insertion order of store, where Drive would sort by the fields named.
                if ("modifiedTime desc".equals(orderBy))
                    found.sort(Comparator.comparingLong((t3.a_2 file) -> file.modifiedTime).reversed());
                // The page token is the index of the next result, unlike Drive's opaque tokens, so
                // files created or deleted between two pages shift what the next page holds.
                int start = pageToken != null ? Integer.parseInt(pageToken) : 0;
                int end = Math.min(start + PAGE_SIZE, found.size());
                // As in Drive, a fields selection that leaves out nextPageToken gets no token.
                boolean token = fields == null || fields.contains("nextPageToken");
                return new t3.b_2(new ArrayList<>(found.subList(start, end)), token && end < found.size() ? Integer.toString(end) : null);
            }
        }

        // Files.Update: metadata patched, parents added and removed.
        public class e_2
        {
            public final String fileId;
            public final t3.a_2 metadata;
            public String addParents;
            public String removeParents;

            public e_2(String fileId, t3.a_2 metadata)
            {
                this.fileId = fileId;
                this.metadata = metadata;
            }

            public e_2 o(String addParents)
            {
                this.addParents = addParents;
                return this;
            }

            public e_2 p(String removeParents)
            {
                this.removeParents = removeParents;
                return this;
            }

            public t3.a_2 f() throws IOException
            {
                authorize();
                synchronized (store)
                {
                    t3.a_2 file = find(fileId);
                    // addParents and removeParents each take a single id here, where Drive takes a
                    // comma-separated list of ids.
                    if (addParents != null && !isFolder(addParents))
                        throw new IOException("404 File not found: " + addParents);
                    if (metadata != null)
                    {
                        if (metadata.name != null)
                            file.name = metadata.name;
                        if (metadata.mimeType != null)
                            file.mimeType = metadata.mimeType;
                        if (metadata.appProperties != null)
                        {
                            if (file.appProperties == null)
                                file.appProperties = new HashMap<>();
                            for (Map.Entry<String, String> property : metadata.appProperties.entrySet())
                            {
                                if (property.getValue() != null)
                                    file.appProperties.put(property.getKey(), property.getValue());
                                else
                                    file.appProperties.remove(property.getKey());
                            }
                        }
                    }
                    if (removeParents != null)
                        file.parents.remove(removeParents);
                    if (addParents != null && !file.parents.contains(addParents))
                        file.parents.add(addParents);
                    return file.g();
                }
            }
        }
    }
}
