/*
 * Writes log lines under one fixed tag, each prefixed with the calling file and method.
 */
package com.evviren.viscuit.util

import android.util.Log

object LogUtil {
    private const val TAG = "VISCUIT"

    fun e(msg: String?) {
        Log.e(TAG, buildLogMsg(msg))
    }

    fun w(msg: String?) {
        Log.w(TAG, buildLogMsg(msg))
    }

    fun i(msg: String?) {
        Log.i(TAG, buildLogMsg(msg))
    }

    fun d(msg: String?) {
        Log.d(TAG, buildLogMsg(msg))
    }

    fun v(msg: String?) {
        Log.v(TAG, buildLogMsg(msg))
    }

    private fun buildLogMsg(msg: String?): String {
        val stackTrace = Thread.currentThread().stackTrace
        // Index 4 holds only while buildLogMsg is called directly from a public method. Then a
        // call from AssetUtil.kt's copyAssets reads "[AssetUtil::copyAssets] msg".
        val ste = stackTrace[4]
        val sb = StringBuilder()
        sb.append("[")
        sb.append(ste.fileName.replace("\\.(java|kt)$".toRegex(), ""))
        sb.append("::")
        sb.append(ste.methodName)
        sb.append("] ")
        sb.append(msg)
        return sb.toString()
    }
}
