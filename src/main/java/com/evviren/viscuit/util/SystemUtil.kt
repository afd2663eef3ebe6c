/*
 * Reports whether os.arch names an ARM processor.
 */
package com.evviren.viscuit.util

import java.util.Locale

object SystemUtil{

    fun isArmArch(): Boolean {
        val arch = System.getProperty("os.arch")
        // The prefix covers both "arm…" and "aarch64".
        val arc = arch?.substring(0, 3)?.uppercase(Locale.ROOT)

        return arc == "ARM" || arc == "AAR"
    }

}
