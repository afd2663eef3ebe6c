/*
 * Declares three parameterless lifecycle methods, init, start and release, for implementers.
 */
package com.evviren.viscuit.common

interface ManagerInterface {
    fun init()
    fun start()
    fun release()
}
