/*
 * Copies bundled assets out to device storage or maps them into memory. copyAssets flattens one
 * asset folder into the external files directory, copyAssetsRecursively mirrors a whole asset tree
 * through the private copyFile, assetFilePath copies one asset into internal storage and returns
 * its path, and loadAssetFile maps an asset read-only without copying. Depending on the method,
 * errors are logged, printed or turned into IOException.
 */
package com.evviren.viscuit.util

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object AssetUtil {

    /**
     * Each listed name is opened as folderName/name and written under its bare name in
     * getExternalFilesDir(null), so subfolders are not recreated. An exception on any entry logs,
     * closes the open streams and skips the remaining entries.
     */
    fun copyAssets(context: Context, folderName : String) {
        try {
            val files = context.getAssets().list(folderName)

            if (files != null) for (asset_file in files) {
                LogUtil.d("asset_file=" + asset_file)
                copyFile(context.getAssets().open("$folderName/$asset_file"),
                    File(context.getExternalFilesDir(null), asset_file).path)
            }
        } catch (e: Exception) {
            LogUtil.e(e.toString())
        }
    }

    /**
     * openFd works only for assets stored uncompressed in the package. The asset is a slice of a
     * larger file, so the mapping starts at startOffset and spans declaredLength bytes. The
     * mapping stays usable after use closes the stream and descriptor.
     */
    fun loadAssetFile(context: Context, assetFile: String): MappedByteBuffer {
        context.assets.openFd(assetFile).use { fileDescriptor ->
            FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
                val fileChannel = inputStream.channel
                val startOffset = fileDescriptor.startOffset
                val declaredLength = fileDescriptor.declaredLength
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
            }
        }
    }

    fun copyAssetsRecursively(assetManager: AssetManager, assetPath: String, outputPath: String)
    {
        // A path that open can open, stored compressed or not, is copied as a single file. Any
        // failure, including a directory path, falls through to handling the path as a folder.
        try {
            val inputStream = assetManager.open(assetPath)
            copyFile(inputStream, outputPath)
        } catch (e: Exception) {
            try {
                val assetList = assetManager.list(assetPath)
                val outputDir = File(outputPath)
                outputDir.mkdirs()

                assetList?.forEach {  file : String ->
                    val newAssetPath = "$assetPath/$file"
                    val newOutputPath = "$outputPath/$file"
                    copyAssetsRecursively(assetManager, newAssetPath, newOutputPath)
                }

            } catch (e2: Exception) {
                // A failure inside a nested call also lands here, so a deep error surfaces with
                // this same message.
                throw IOException("asset path does not exist")
            }
        }
    }

    private fun copyFile(inputStream: InputStream, outputFilePath: String) {
        inputStream.use {
            FileOutputStream(outputFilePath).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
    }

    /**
     * Copies the asset to the same relative path under getFilesDir(), overwriting any earlier
     * copy, and returns the absolute path. A failure to open the asset or during copying returns
     * the empty string.
     */
    fun assetFilePath(context: Context, asset: String): String {
        val file = File(context.getFilesDir(), asset)
        file.getParentFile().mkdirs()
        try {
            // A copy error, like an open error, reaches the catch below and returns "".
            copyFile(context.getAssets().open(asset), file.getAbsolutePath())
            return file.getAbsolutePath()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
