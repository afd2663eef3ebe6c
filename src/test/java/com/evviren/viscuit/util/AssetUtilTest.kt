/*
 * Checks AssetUtil.copyAssetsRecursively on the packed assets, whose text files are stored
 * compressed: each file is copied with its contents.
 */
package com.evviren.viscuit.util

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetUtilTest {
    @Test
    fun copiesCompressedAssetFilesWithTheirContents() {
        val app = RuntimeEnvironment.getApplication()
        val out = File(app.filesDir, "ner_models")
        AssetUtil.copyAssetsRecursively(app.assets, "ner_models", out.path)
        val asset = app.assets.open("ner_models/KoELECTRA_vocab.txt").use { String(it.readBytes()) }
        assertEquals(asset, File(out, "KoELECTRA_vocab.txt").readText())
    }
}
