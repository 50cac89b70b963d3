/*
 * A hand-written scanner that turns JSON text into a JSONObjectK tree, plus a name lookup over
 * that tree. GetObjects walks the text once, tracking the last delimiter index, a quote flag and
 * the property being filled. It enters nodes on '{' or an object array and leaves them through
 * Parent. Values stay as raw text, with a fixed set of escapes rewritten by Convert.
 */
package pl.renretra.mycar.objects;

public class JSONParser {

    /**
     * Example: {"a":"xy"} gives Obj an unnamed child holding a child named a with Value xy, and
     * {"n":5} stores 5, cut between the colon and the '}'. Returns false only when the ends are
     * not brackets, a ':' has no name before it, or an object array has no property.
     */
    public static Boolean GetObjects(String Data, JSONObjectK Obj) {
        int i, istart, iend, iquote;
        char ch;
        Boolean inquote, isvalue;
        JSONObjectK prop = null;
        if (Data.indexOf('[') == 0) {
            istart = 1;
        } else if (Data.indexOf('{') == 0) {
            istart = 0;
        } else return false;
        // A trailing ']' is skipped, a trailing '}' is processed
        if (Data.lastIndexOf(']') == Data.length() - 1) {
            iend = Data.length() - 1;
        } else if (Data.lastIndexOf('}') == Data.length() - 1) {
            iend = Data.length();
        } else return false;
        inquote = false;
        isvalue = false;
        // Data.length() means no delimiter is pending; it exceeds every index, so tests such as i
        // > iquote fail until a real position is stored.
        iquote = Data.length();
        for (i = istart; i < iend; ++i) {
            ch = Data.charAt(i);
            switch (ch) {
                case '\\':
                    // An escaped character in a string, such as \", is skipped.
                    if (inquote) ++i;
                    break;
                case ':':
                    if (!inquote && !isvalue) {
                        if (prop == null || prop.Name == null) return false;
                        iquote = i;
                    }
                    break;
                case ',':
                    if (!inquote && !isvalue && prop != null) {
                        if (prop.Value == null) {
                            prop.Value = Data.substring(iquote + 1, i);
                            prop.Value = Convert(prop.Value);
                            prop = null;
                        }
                    }
                    break;
                case '"':
                    inquote = !inquote;
                    if (!isvalue) {
                        if (prop == null) {
                            prop = Obj.CreateChild();
                            iquote = i;
                        } else if (prop.Name == null) {
                            if (i > iquote) {
                                prop.Name = Data.substring(iquote + 1, i);
                                iquote = Data.length();
                            }
                        } else if (prop.Value == null) {
                            // The quote right after the colon only moves iquote onto itself; the
                            // following quote closes the string, so :"xy" yields xy.
                            if (i > iquote + 1) {
                                prop.Value = Data.substring(iquote + 1, i);
                                prop.Value = Convert(prop.Value);
                                prop = null;
                            } else iquote = i;
                        }
                    }
                    break;
                case '{':
                    if (!inquote && !isvalue) {
                        // An object with no pending property, such as an array element or the
                        // outer object, becomes a new unnamed child; otherwise the named property
                        // itself becomes the container.
                        if (prop == null) Obj = Obj.CreateChild();
                        else {
                            Obj = prop;
                            prop = null;
                        }
                    }
                    break;
                case '}':
                    if (!inquote && !isvalue) {
                        if (prop != null && prop.Value == null) {
                            prop.Value = Data.substring(iquote + 1, i);
                            prop.Value = Convert(prop.Value);
                            prop = null;
                        }
                        Obj = Obj.Parent;
                    }
                    break;
                case '[':
                    if (!inquote) {
                        // A '[' directly followed by '{' starts an array of objects whose elements
                        // become children of the property; anything else is a scalar array kept as
                        // one raw string.
                        if (Data.charAt(i + 1) != '{') {
                            isvalue = true;
                            iquote = i;
                        } else {
                            if (prop == null) return false;
                            Obj = prop;
                            prop = null;
                        }
                    }
                    break;
                case ']':
                    if (!inquote) {
                        if (isvalue) {
                            isvalue = false;
                            // For [1,2] the Value is the text 1,2. An empty [] leaves Value null
                            // here, and the next ',' or '}' stores the empty text after ']'.
                            if (i > iquote + 1) {
                                prop.Value = Data.substring(iquote + 1, i);
                                prop.Value = Convert(prop.Value);
                                prop = null;
                            } else iquote = i;
                        } else Obj = Obj.Parent;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Depth-first pre-order search that returns the first node whose Name matches ignoring case,
     * the start node included, or null. Unnamed nodes are searched through but never returned.
     */
    public static JSONObjectK FindObject(JSONObjectK Object, String Name) {
        if (Object.Name == null || !Object.Name.equalsIgnoreCase(Name)) {
            JSONObjectK result = null;
            for (JSONObjectK child : Object.Childs) {
                result = FindObject(child, Name);
                if (result != null) return result;
            }
            return null;
        } else return Object;
    }

    /**
     * Only the listed backslash-u escapes and the escaped slash are rewritten; any other escape,
     * such as backslash-n, stays as literal text.
     */
    private static String Convert(String tmp) {
        tmp = tmp.replace("\\u0105", "ą");
        tmp = tmp.replace("\\u0107", "ć");
        tmp = tmp.replace("\\u0119", "ę");
        tmp = tmp.replace("\\u0142", "ł");
        tmp = tmp.replace("\\u0144", "ń");
        tmp = tmp.replace("\\u00f3", "ó");
        tmp = tmp.replace("\\u015b", "ś");
        tmp = tmp.replace("\\u017c", "ż");
        tmp = tmp.replace("\\u017a", "ź");

        tmp = tmp.replace("\\u0104", "Ą");
        tmp = tmp.replace("\\u0106", "Ć");
        tmp = tmp.replace("\\u0118", "Ę");
        tmp = tmp.replace("\\u0141", "Ł");
        tmp = tmp.replace("\\u0143", "Ń");
        tmp = tmp.replace("\\u00d3", "Ó");
        tmp = tmp.replace("\\u015a", "Ś");
        tmp = tmp.replace("\\u017b", "Ż");
        tmp = tmp.replace("\\u0179", "Ź");

        tmp = tmp.replace("\\u00b0", "°");
        tmp = tmp.replace("\\/", "/");
        return tmp;
    }
}
