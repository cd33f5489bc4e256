/*
 * An empty FileProvider subclass; all behavior comes from the support-library base class.
 */
package eu.valtavik.mdo.misc;

import android.support.v4.content.FileProvider;

public class MdoFileProvider extends FileProvider {
}
