/*
 * Compile-time stand-in for the browser page's JavaScript bridge, which Java 8's API (--release 8)
 * does not hold. It is not packed: at run time the JDK's or the browser's own class is used.
 * With no browser page here, getWindow says so by throwing.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    public static JSObject getWindow (Applet applet) {
        throw new UnsupportedOperationException ("no browser page");
    }

    public abstract Object eval (String script);
}
