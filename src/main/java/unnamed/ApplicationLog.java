/*
 * Writes timestamped lines to ./interface_editor.log, or to standard output while no file writer
 * is open. open starts file logging and close ends it, and log may be called at any time in
 * between or outside. formatValue renders property values, arrays included, both for these lines
 * and for the property table.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ApplicationLog {

    /**
     * The format for log outputs.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");


    /**
     * The writer.
     */
    private static BufferedWriter writer;

    public static void open() {
        File log = new File("./interface_editor.log");

        try {
            boolean newLog = !log.exists();
            if (newLog) {
                // If the file can't be created the writer stays null, so log keeps falling back to
                // standard output.
                if (!log.createNewFile())
                    return;
            }

            // Append mode keeps the lines from earlier runs.
            writer = new BufferedWriter(new FileWriter(log, true));
        } catch (IOException ex) {
            InterfaceTools.showException(ex);
        }
    }

    public static void logPropertyUpdate(Object key, Object value) {
        ApplicationLog.log("Updated property[key=" + key + ", value=" + formatValue(value) + "]");
    }

    /**
     * The text of a property value as the log and the property table show it.
     */
    public static String formatValue(Object value) {
        String valueString = "";

        // Arrays of any element type are read through reflection, e.g. an int[] holding 1, 2, 3
        // gives "[1, 2, 3]" and an empty array gives "[]".
        if (value != null && value.getClass().isArray()) {
            valueString += "[";
            for (int index = 0, max = Array.getLength(value); index < max; index++) {
                valueString += Array.get(value, index);
                if (index != max - 1)
                    valueString += ", ";
            }
            valueString += "]";
        } else {
            valueString = value == null ? "null" : value.toString();
        }

        return valueString;
    }


    public static void log(String information) {
        String output = "[" + dateFormat.format(new Date()) + "] " + information;
        if (writer == null) {
            System.out.println(output);
            return;
        }

        try {
            writer.write(output);
            writer.newLine();
            // Each line is flushed at once, so it reaches the file even if close is never called.
            writer.flush();
        } catch (IOException ex) {
            InterfaceTools.showException(ex);
        }
    }


    public static void close() {
        if (writer == null)
            return;

        try {
            // The closing message is logged before the writer closes, because log needs the writer
            // open.
            ApplicationLog.log("Closing application.");
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
