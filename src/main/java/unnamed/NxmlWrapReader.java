/*
 * Reads the start of the stream once to decide whether the text already begins with an nxml root
 * element or an XML prolog; any other text is wrapped in <nxml> and </nxml>. detectHeader runs on
 * the first read. It saves the characters it consumed, minus leading whitespace, as the prefix and
 * sets the suffix. read then returns the prefix, then the rest of the stream, then the suffix,
 * then -1.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public class NxmlWrapReader extends Reader
{
    private Reader reader = null;
    /**
     * -1 until detection has run; then 0 for a plain nxml start tag, 1 for a prolog, 2 when the
     * content is wrapped.
     */
    private short state = -1;
    private char[] prefix = null;
    private char[] suffix = null;
    private int prefixPos = 0;
    private int suffixPos = 0;
    /**
     * Set once the wrapped reader reports end of stream; after that only suffix characters are
     * returned.
     */
    private boolean prefixDone = false;

    public NxmlWrapReader(Reader reader)
    {
        this.reader = reader;
    }

    public int read(char[] c, int off, int len) throws IOException
    {
        int total = 0;
        if (state == -1)
            detectHeader();

        for (int j=0;prefixPos < prefix.length && j < len;j++)
        {
            c[off++] = prefix[prefixPos++];
            total++;
        }
        // A call that the prefix alone fills returns without touching the wrapped reader.
        if (total == len) return total;
        if (!prefixDone)
        {
            int res = reader.read(c,off,len-total);
            // Once the stream returns -1, this same call goes on to copy suffix characters.
            if (res >= 0) return total + res;
        }
        prefixDone = true;
        for (int j=0;suffixPos < suffix.length && total < len;j++)
        {
            c[off++] = suffix[suffixPos++];
            total++;
        }

        // -1 is returned only when nothing was copied and the suffix is used up.
        if (total == 0 && suffixPos >= suffix.length)
            return -1;

        return total;
    }

    public void close() throws IOException
    {
        reader.close();
    }

    private void detectHeader() throws IOException
    {
        StringBuffer sbuff = new StringBuffer();
        int read;
        char c = '\0';

        while (true)
        {
            read = reader.read();

            // reached eof
            if (read == -1)
            {
                state = 2;
                StringBuffer tmp = new StringBuffer();
                tmp.append("<nxml>").append(sbuff.toString());
                prefix = tmp.toString().toCharArray();
                tmp = new StringBuffer();
                tmp.append("</nxml>");
                suffix = tmp.toString().toCharArray();
                return;
            }
            c = (char)read;

            // we ignore starting whitespaces
            if (sbuff.length() == 0)
            {
                if (Character.isWhitespace(c))
                    continue;
            }
            sbuff.append(c);

            // check first 2 characters
            if (sbuff.length() == 2)
            {
                // xml prolog
                if ("<?".equals(sbuff.toString()))
                {
                    state = 1;
                    prefix = sbuff.toString().toCharArray();
                    suffix = new char[0];
                    return;
                }

                // neither an nxml element nor a prolog
                else if (!"<n".equals(sbuff.toString()))
                {
                    state = 2;
                    StringBuffer tmp = new StringBuffer();
                    tmp.append("<nxml>").append(sbuff.toString());
                    prefix = tmp.toString().toCharArray();
                    tmp = new StringBuffer();
                    tmp.append("</nxml>");
                    suffix = tmp.toString().toCharArray();
                    return;
                }
            }

            // check the nxml start tag
            if (sbuff.length() >= 6 && sbuff.toString().startsWith("<nxml"))
            {
                String elem = sbuff.toString();
                // At six characters, "<nxml>" or "<nxml/" passes through unchanged; any other
                // sixth character except a space, as in "<nxmlx", names another element and the
                // input is wrapped.
                if (elem.length() == 6 && (c == '/' || c == '>'))
                {
                    state = 0;
                    prefix = elem.toCharArray();
                    suffix = new char[0];
                    return;
                }

                else if (elem.length() == 6 && c != ' ')
                {
                    state = 2;
                    StringBuffer tmp = new StringBuffer();
                    tmp.append("<nxml>").append(sbuff.toString());
                    prefix = tmp.toString().toCharArray();
                    tmp = new StringBuffer();
                    tmp.append("</nxml>");
                    suffix = tmp.toString().toCharArray();
                    return;
                }

                else if (c == '>')
                {
                    // indexOf gives -1 when the text is absent and at least 5 when present,
                    // because the earliest space follows "<nxml"; the tag passes through only if
                    // it declares no namespace.
                    if (elem.indexOf(" xmlns:") < 5 && elem.indexOf(" xmlns=") < 5)
                    {
                        state = 0;
                        prefix = elem.toCharArray();
                        suffix = new char[0];
                        return;
                    }

                    else
                    {
                        state = 2;
                        StringBuffer tmp = new StringBuffer();
                        tmp.append("<nxml>").append(sbuff.toString());
                        prefix = tmp.toString().toCharArray();
                        tmp = new StringBuffer();
                        tmp.append("</nxml>");
                        suffix = tmp.toString().toCharArray();
                        return;
                    }
                }
                continue;
            }
            // Input that starts with "<n" but not "<nxml", such as "<nodes>", is wrapped once six
            // characters have been read.
            if (sbuff.length() >= 6)
            {
                state = 2;
                StringBuffer tmp = new StringBuffer();
                tmp.append("<nxml>").append(sbuff.toString());
                prefix = tmp.toString().toCharArray();
                tmp = new StringBuffer();
                tmp.append("</nxml>");
                suffix = tmp.toString().toCharArray();
                return;
            }
        }
    }
}
