// Example page, in the browser's place: starts zalvodor_2 and calls it as a page's script would.
import java.applet.AppletStub;
import java.lang.reflect.Proxy;

import zalvodor.applet.zalvodor_2;

public class Page {

    static zalvodor_2 open() {
        zalvodor_2 applet = new zalvodor_2();
        // A browser gives the page's applet parameters; here only callBackFunction has one,
        // appletReady.
        applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] {AppletStub.class},
                (proxy, method, args) -> "callBackFunction".equals(args[0]) ? "appletReady" : null));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) {
        zalvodor_2 applet = open();
        applet.listCrt(null).forEach(crt -> System.out.println(crt.getFileName()));
        String key = applet.getPKPath();
        if (key == null) {
            key = applet.openFileDialog();
        }
        System.out.println(applet.readPK(key, args[0]));
        System.out.println(applet.Sign(args[1]));
        System.out.println(applet.SignAttach(args[1]));
        System.exit(0);
    }
}
