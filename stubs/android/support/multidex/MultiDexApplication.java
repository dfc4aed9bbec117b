/*
 * Stand-in for the support library's MultiDexApplication. MultiDex.install checks for Android's
 * own VM and throws on the JVM that runs the app here, so this stand-in is a plain Application
 * subclass that installs nothing.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
