/*
 * Job 1: the service as Android starts and binds it: the foreground notification carries the
 * title and text set in ViscuitModule, the binder hands out the service itself, and the stop action
 * removes the notification and stops the service.
 */
package com.evviren.viscuit.core

import android.content.Intent
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.config.ViscuitModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViscuitServiceTest {
    @Test
    fun startsInForegroundBindsAndStopsOnTheStopAction() {
        ViscuitModule.init("test", ViscuitConfigType.VISCUIT_FOR_ARO)
        ViscuitModule.setNotificationTitleMessage("Title", "Listening")

        val controller = Robolectric.buildService(ViscuitService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Title", shadowOf(notification).contentTitle)
        assertEquals("Listening", shadowOf(notification).contentText)

        val binder = service.onBind(Intent(service, ViscuitService::class.java))
        assertSame(service, (binder as ViscuitService.ViscuitServiceBinder).getService())

        controller.withIntent(Intent(ViscuitService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
