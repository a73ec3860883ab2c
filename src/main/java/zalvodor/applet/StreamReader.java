/*
 * Reads a whole stream as one string on its own thread, since the \A delimiter matches only at
 * input start; getResult stays empty for an empty stream.
 */
package zalvodor.applet;

import java.io.InputStream;
import java.util.Scanner;

public class StreamReader extends Thread {

    private Scanner scanner;

    private String result = "";

    public StreamReader(InputStream stream) {
        scanner = new Scanner(stream).useDelimiter("\\A");
    }

    @Override
    public void run() {
        if (scanner.hasNext()) {
            result = scanner.next();
        }
    }

    public String getResult() {
        return result;
    }
}
