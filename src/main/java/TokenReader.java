/**
 * Reads tokens on demand: each nextToken call scans from pos to a delimiter allowed by its flag,
 * returns the text before it and moves pos past it.
 */
public final class TokenReader {

    int pos = 0;

    char[] chars;

    boolean atEnd;

    public TokenReader(String src) {

        chars = src.toCharArray();
    }

    private TokenReader() {
    }

    final boolean isDelimiterAt(char mainChar, int position) {

        // A '|' flag stops at '|' or '#', a '^' flag at '#', '|' or '^', and a '#' flag only at
        // '#'.
        switch (mainChar) {

        case '|': {
            switch (chars[position]) {
            case '|':
            case '#':
                return true;
            }
            break;
        }

        case '^':
            switch (chars[position]) {
            case '#':
            case '|':
            case '^':
                return true;
            }
            break;

        case '#':
            switch (chars[position]) {
            case '#':
                return true;
            }
            break;
        }
        return false;
    }

    final String nextToken(char flag) {

        // Find the delimiter
        int i = pos;

        for (; i < chars.length && !isDelimiterAt(flag, i); i++)
            ;

        // Create the token
        String result;

        // With no delimiter left, the rest is returned and atEnd is set. For "a|b#c",
        // nextToken('|') gives "a" and then nextToken('#') gives "b".
        if (i >= chars.length) {
            result = new String(chars, pos, chars.length - pos);
            pos = chars.length;
            atEnd = true;

        } else {
            result = new String(chars, pos, i - pos);
            pos = i + 1;
        }

        return result;
    }
}
