// Stand-in for the browser page's LiveConnect window: prints each call as name[arg, ...].
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * Prints name[args] and returns null instead of running page script.
     */
    public Object call(String name, Object... args) {
        System.out.println(name + Arrays.toString(args));
        return null;
    }
}
