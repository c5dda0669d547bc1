/*
 * Pulls single elements out of a markup file as raw text, reading characters through an ASCII or
 * UTF-16 reader. findStopTag must run first, since it sets the stop tag that readTagWithContent
 * compares against. Both share one reader, so each call resumes where the last ended, and every
 * scan stops at a '\0' character.
 */
package clark.loader;

import clark.loader.streamReader.ASCIIReader;
import clark.loader.streamReader.FileStreamReader;
import clark.loader.streamReader.UTF16Reader;

import java.io.FileInputStream;

public class FragmentLoader {

    private FileStreamReader reader;

    private String stopTag;

    /**
     * Encoding 0 selects the ASCII reader; any other value goes to the UTF-16 reader.
     */
    public FragmentLoader(String fileName, short encoding) throws Exception {
        if (encoding == 0)
            reader = new ASCIIReader(new FileInputStream(fileName));
        else
            reader = new UTF16Reader(new FileInputStream(fileName), encoding);
    }

    /**
     * Reads after a '<' up to '>' or '\0', giving text without brackets such as "/p" or "p id=1".
     */
    private String readTag() throws Exception {
        char ch = reader.readChar();
        StringBuffer buf = new StringBuffer();
        while (ch != '\0' && ch != '>') {
            buf.append(ch);
            ch = reader.readChar();
        }
        if (ch == -1)
            return null;
        return buf.toString();
    }


    public String readTagWithContent(String tag) throws Exception {
        char ch = reader.readChar();
        StringBuffer buf = new StringBuffer();
        boolean isInContent = false;
        int depth = 0;
        int stops = 0;
        while (ch != '\0') {
            if (ch == '<') {
                String newTag = readTag();
                if (newTag == null) {
                    return null;
                }
                // the leading '<' has already been consumed, so a comment starts with "!--"
                if (newTag.startsWith("!--")) {
                    // Text ending in "--" was already closed by the '>' that readTag stopped on;
                    // otherwise skipComment reads on to "-->".
                    if (!newTag.endsWith("--"))
                        skipComment();
                    ch = reader.readChar();
                    continue;
                }
                // With no tag given, closing tags are passed over, and the first opening tag's
                // name, cut at its first space, becomes the tag.
                if (tag == null) {
                    if (newTag.charAt(0) == '/') {
                        ch = reader.readChar();
                        continue;
                    }
                    int i = newTag.indexOf(' ');
                    if (i == -1)
                        tag = newTag;
                    else
                        tag = newTag.substring(0, i);
                }
                // The name must end where the tag text ends or at a space, so "p" matches "p id=1"
                // but not "para". For tag "a" and input "<a><a>x</a></a>", the first <a> starts
                // content and the second makes depth 1. The first </a> brings depth back to 0, and
                // the second returns the whole text.
                if (newTag.startsWith(tag) && (tag.length() == newTag.length() || newTag.charAt(tag.length()) == ' ')) {
                    if (isInContent)
                        depth++;
                    else
                        isInContent = true;
                }
                if (newTag.startsWith(stopTag) && (stopTag.length() == newTag.length() || newTag.charAt(stopTag.length()) == ' '))
                    stops++;
                if (newTag.equals("/" + tag)) {
                    if (depth <= 0) {
                        buf.append('<').append(newTag).append('>');
                        return buf.toString();
                    }
                    depth--;
                }
                // Closing the stop tag with no inner one open means the enclosing element ended
                // before the tag appeared.
                if (newTag.equals("/" + stopTag)) {
                    if (stops == 0)
                        return null;
                    stops--;
                }
                if (isInContent) {
                    buf.append('<').append(newTag).append('>');
                }
            } else if (isInContent) {
                buf.append(ch);
            }
            ch = reader.readChar();
        }
        return null;
    }

    public String findStopTag(String tag) throws Exception {
        stopTag = tag;
        char ch = reader.readChar();
        while (ch != '\0') {
            if (ch == '<') {
                String newTag = readTag();
                if (newTag == null) {
                    return null;
                }
                if (newTag.startsWith(tag) && (tag.length() == newTag.length() || newTag.charAt(tag.length()) == ' '))
                    return "<" + newTag + "></" + tag + ">";
            }
            ch = reader.readChar();
        }
        return null;
    }

    private void skipComment() throws Exception {
        char ch = reader.readChar();
        while (ch != '\0') {
            if (ch == '-') {
                ch = reader.readChar();
                if (ch == '-') {
                    ch = reader.readChar();
                    if (ch == '>') {
                        return;
                    }
                }
            }
            ch = reader.readChar();
        }
    }

}
