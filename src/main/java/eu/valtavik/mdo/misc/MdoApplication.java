/*
 * An Application subclass that adds nothing beyond MultiDexApplication's startup.
 */
package eu.valtavik.mdo.misc;

import android.support.multidex.MultiDexApplication;

public class MdoApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
