/*
 * Parses an XML-like character stream into a tree of XmlElement and returns its root. Reading
 * alternates between text up to the next '<' and tag tokens, where the first token is the tag name
 * and each later one an attribute. A start tag makes a new element whose parent is the current
 * one. An end tag or self-closing tag pops the current element, attaching it to its parent or
 * storing it as the result when it has none. Parsing stops when the first tag name is closed, when
 * the stream ends, or on any exception, and returns whatever result exists by then, possibly null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class ConfigReader {

    /**
     * Name of the first start tag; closing any tag with this name ends parsing.
     */
    private String rootName = null;
    private Reader reader;
    private TextEndFilter textFilter = new TextEndFilter();
    private final TagPartEndFilter tagFilter = new TagPartEndFilter();
    private int depth;
    private XmlElement current;
    /**
     * Points at this instance, so owner and target below are always the parser itself.
     */
    private ConfigReader parentReader = this;
    private XmlElement result;

    private ConfigReader() {
    }

    public static XmlElement parse(InputStreamReader inputStreamReader) {
        ConfigReader parser = new ConfigReader();
        try {
            parser.reader = inputStreamReader;
            do {
                // Text up to the next '<' belongs to the open element.
                String token = parser.readToken(parser.textFilter);
                ConfigReader owner = parser.parentReader;
                if (owner.current != null) {
                    owner.current.appendText(token);
                }
                // start is cleared by a leading "/", end is set by a trailing "/", and bool marks
                // a token ending in a space, which means another attribute token follows.
                boolean start = true;
                boolean end = false;
                boolean bool = false;
                String tag = null;
                Hashtable params = null;
                // Tag name, then one attribute per token while tokens end with a space.
                do {
                    token = parser.readToken(parser.tagFilter);
                    int i = 0;
                    int j = token.length();
                    // Trace: token "/item" gives start false and tag "item"; token "entry " gives
                    // tag "entry" and loops again; token "key=x" then stores key to x and ends the
                    // loop.
                    if (token.startsWith("/")) {
                        start = false;
                        ++i;
                    }
                    if (token.endsWith("/")) {
                        end = true;
                        --j;
                    }
                    if (bool = token.endsWith(" ")) {
                        --j;
                    }
                    String string = token.substring(i, j);
                    if (tag == null) {
                        tag = string;
                    } else {
                        if (params == null) {
                            params = new Hashtable();
                        }
                        j = string.length();
                        String key;
                        // A word without '=' stores nothing; the continue jumps to the loop test,
                        // so it ends the tag when no space followed.
                        if ((i = string.indexOf('=')) == -1) {
                            if (!bool) {
                                continue;
                            }
                        } else {
                            key = string.substring(0, i);
                            // "key=" with nothing after it stores an empty string.
                            if (++i >= string.length()) {
                                params.put(key, "");
                            } else {
                                char c;
                                // readToken already drops double quotes, so this step mainly
                                // strips a single quote. For example, "k='v'": i goes from 2 to 3
                                // and j from 5 to 4, giving "v".
                                if ((c = string.charAt(i)) == '"' || c == '\'') {
                                    ++i;
                                }
                                char lastChar = string.charAt(j - 1);
                                if (j > i && (lastChar == '"' || lastChar == '\'')) {
                                    --j;
                                }
                                params.put(key, string.substring(i, j));
                            }
                        }
                    }
                } while (bool);

                String name = tag;
                // Names starting with "?", such as an XML declaration, create and close no
                // element.
                if (!tag.startsWith("?")) {
                    if (start) {
                        if (parser.rootName == null) {
                            parser.rootName = name;
                        }
                        ConfigReader target = parser.parentReader;
                        target.current = new XmlElement(name, target.current, params);
                    }
                    // A self-closing tag runs both branches, so its element is pushed and popped
                    // at once.
                    if (end || !start) {
                        ConfigReader target = parser.parentReader;
                        if (target.current != null) {
                            XmlElement parentElement;
                            if ((parentElement = target.current.getParent()) == null) {
                                target.result = target.current;
                            } else {
                                parentElement.addChild(target.current);
                            }
                            target.current = parentElement;
                        }

                        // A nested element sharing the root's name also ends parsing here.
                        if (parser.rootName != null && name.equals(parser.rootName)) {
                            throw new EndOfDocumentException();
                        }
                    }
                }
            } while (true);
        } catch (EndOfDocumentException ignored) {
        } catch (Exception ignored) {
        }
        return parser.result;
    }

    /**
     * Throws EndOfDocumentException only when the stream is already exhausted at the first read.
     * Otherwise it collects characters until the delimiter matches outside double quotes. Double
     * quotes toggle quoting and are never kept, and a delimiter other than '<', '>' or end of
     * stream is appended, so a token ended by a space keeps it.
     */
    private String readToken(CharMatcher delimiter) throws IOException, EndOfDocumentException {
        int ch = 0;
        StringBuffer buffer = new StringBuffer();
        boolean inQuote = false;
        if ((ch = reader.read()) == -1) {
            throw new EndOfDocumentException();
        }

        do {
            depth++;
            // End of stream inside a token ends it normally; the next call then throws.
            if (ch == -1 || !inQuote && delimiter.matches(ch)) {
                break;
            }

            if (ch == '"') {
                inQuote = !inQuote;
            } else {
                buffer.append((char) ch);
            }

            ch = reader.read();
        } while (true);

        if (ch != '<' && ch != '>' && ch != -1) {
            buffer.append((char) ch);
        }
        return buffer.toString();
    }
}
