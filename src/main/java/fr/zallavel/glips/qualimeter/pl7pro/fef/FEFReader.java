/*
 * Loads the whole file into memory as a list of lines when constructed, then serves the lines
 * through a cursor. getNextLine returns the line at the cursor and advances it, getPreviousLine
 * steps back and returns that line, and getAttributeName reads the line at the cursor without
 * moving it. The static getAttribute splits a line into a key and a value placed between given
 * start, separator and end strings.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * this class gets the lines from the fef file
 * 
 */
public class FEFReader {

    /**
     * Index of the line getNextLine returns next; it stays between 0 and the list size.
     */
    private int index = 0;

    private ArrayList list = new ArrayList();

    /**
     * Creates a new file reader
     * 
     * @param file 
     */
    protected FEFReader(IFile file) {
        readLines(file);
    }

    /**
     * Returns the next line of the file
     * 
     * @return 
     */
    protected String getNextLine() {
        String str;
        if (index < list.size()) {
            str = (String) list.get(index);
            index++;
        } else
            str = "[EOF]";
        return str;
    }

    private String getLine(int i) {
        return (String) list.get(i);
    }

    protected int getCurrentIndex() {
        return index;
    }

    protected String getAttributeName() {
        String key = null;
        // Reads the line getNextLine would return next. For "NAME = X1" the key is "NAME"; a line
        // without " = " gives null.
        String line = getLine(getCurrentIndex());
        int i = line.indexOf(" = ");

        if (i >= 0) {
            key = line.substring(0, i);
        }
        return key;
    }

    protected String[] getAttribute(String start, String separator, String end) {
        String line = getNextLine();
        return getAttribute(line, start, separator, end);
    }

    protected static String[] getAttribute(String line, String start,
            String separator, String end) {
        // key[0] always holds the whole line. key[1] and key[2] stay null unless the line starts
        // with start, ends with end and contains separator; for example, "<A=B>" with "<", "=",
        // ">" gives "A" and "B".
        String key[] = new String[3];

        key[0] = line;
        int i;
        i = key[0].indexOf(separator);

        if (i >= 0 && key[0].startsWith(start) && key[0].endsWith(end)) {

            key[1] = key[0].substring(start.length(), i);

            key[2] = key[0].substring(i + separator.length(), key[0].length()
                    - end.length());
        }

        return key;
    }

    protected String getPreviousLine() {

        String key = null;

        // At the start of the list the cursor is not moved and null is returned.
        if (index != 0) {
            index--;
            key = (String) list.get(index);
        }

        return key;
    }

    private void readLines(IFile iFile) {
        try {
            InputStream ip = iFile.getContents();
            String line;
            // readLine returns null at the end of the stream or on a read error, and either ends
            // the loop.
            for (line = readLine(ip); line != null; line = readLine(ip)) {

                list.add(line);
            }
            ip.close();
        } catch (CoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String readLine(InputStream inStream) {
        try {
            StringBuffer buffer = new StringBuffer(256);
            boolean done = false;
            String line = null;

            while (!done) {

                int c = inStream.read();
                switch (c) {
                // Both LF and CR end a line, and an empty buffer just continues, so CRLF pairs and
                // blank lines never produce empty strings.
                case 10:
                case 13:
                    if (buffer.length() != 0) {
                        done = true;
                        line = buffer.toString();
                    }
                    break;
                case -1:
                    done = true;
                    if (buffer.length() != 0) {
                        line = buffer.toString();
                    }
                    break;
                default:
                    // Other control characters, such as tabs, become spaces; each byte is cast to
                    // one char.
                    if (c < 32)
                        buffer.append(' ');
                    else
                        buffer.append((char) c);
                }
            }

            // A last line without a trailing line break is still returned; an empty buffer at the
            // end of the stream gives null.
            return line;
        } catch (Exception e) {
        }
        return null;
    }

    public List getContent() {
        return list;
    }
}
