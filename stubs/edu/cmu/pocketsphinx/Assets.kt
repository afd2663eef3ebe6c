/*
 * Stand-in for PocketSphinx's Assets helper (the engine is a native library that the JVM can't
 * run), with only the members that the project calls: syncAssets copies the app's "sync" asset
 * folder into the app's external files folder and returns that folder.
 */
package edu.cmu.pocketsphinx

import android.content.Context
import java.io.File
import java.io.IOException

class Assets(private val context: Context) {

    @Throws(IOException::class)
    fun syncAssets(): File {
        val root = context.getExternalFilesDir(null) ?: throw IOException("no external files folder")
        copy("sync", File(root, "sync"))
        return File(root, "sync")
    }

    private fun copy(assetPath: String, target: File) {
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty() && target.name != "sync") {
            target.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input -> target.outputStream().use { input.copyTo(it) } }
            return
        }
        target.mkdirs()
        children.forEach { copy("$assetPath/$it", File(target, it)) }
    }
}
