/*
 * Parses a resource into lowercase keys and values, byte by byte: each entry starts at '#', its
 * key runs to ':', a newline or the next '#', and its value runs to the next '#' with newlines
 * dropped. For example "#title:Hello\n world#" stores "title" with the value "Hello world". Any
 * read failure leaves only the entries parsed so far.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class StringTable {
    public StringTable(String key) {
        this.keys = new Vector<>();
        this.values = new Vector<>();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(key));
            int ch = stream.read();
            while (ch != -1) {
                String entryKey = "";
                String entryValue = "";
                // skip ahead to the next '#'
                for (; ch != -1 && ch != 35; ch = stream.read()) {
                }
                // the key ends at ':', a newline or the next '#'
                for (ch = stream.read(); ch != -1 && ch != 58 && ch != 10 && ch != 35; ch = stream.read())
                    entryKey = new StringBuffer().append(entryKey).append((char) ch).toString();
                if (entryKey.trim().length() > 0) {
                    // the value runs up to the next '#', newlines dropped
                    for (ch = stream.read(); ch != -1 && ch != 35; ch = stream.read()) if (ch != 10)
                        entryValue = new StringBuffer().append(entryValue).append((char) ch).toString();
                    this.keys.addElement(entryKey.toLowerCase().trim());
                    this.values.addElement(entryValue.trim());
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public final String lookup(String key) {
        try {
            // Only the argument is lowercased, not trimmed; with duplicate keys indexOf finds the
            // first, and an absent or null key ends in the catch and returns null.
            return (String) this.values.elementAt(this.keys.indexOf(key.toLowerCase()));
        } catch (Exception e) {
            return null;
        }
    }

    Vector keys;
    Vector values;
}
