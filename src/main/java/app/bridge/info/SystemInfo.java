/*
 * Holds the package name that JsBridge.system serializes to JSON.
 */
package app.bridge.info;

public class SystemInfo {
    public String packageName = "";/*包名*/
}
