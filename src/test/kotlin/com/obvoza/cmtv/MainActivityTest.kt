/*
 * Checks the app's own channel: the emulator answer from Build values, the installed-app filter,
 * and the answer to unknown methods.
 */
package com.obvoza.cmtv

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = App()

    @Test
    fun isEmulatorReadsTheBuildValues() {
        // These device values answer false, and changing only the hardware value turns the answer
        // to true.
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setDevice("a52q")
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setModel("SM-A525F")
        ShadowBuild.setProduct("a52qnsxx")
        ShadowBuild.setManufacturer("samsung")
        assertEquals(false, app.app("isEmulator").value)
        ShadowBuild.setHardware("ranchu")
        assertEquals(true, app.app("isEmulator").value)
    }

    @Test
    fun isAppInstalledAnswersTheInstalledOnesInOrder() {
        for (name in listOf("com.example.one", "com.example.two")) {
            shadowOf(app.host.application.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        // Only installed names come back, in the order they were asked for, and without apps the
        // call answers INVALID_ARGUMENT.
        val apps = listOf("com.example.two", "com.example.none", "com.example.one")
        assertEquals(listOf("com.example.two", "com.example.one"), app.app("isAppInstalled", mapOf("apps" to apps)).value)
        assertEquals("INVALID_ARGUMENT", app.app("isAppInstalled", mapOf<String, Any>()).error)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertTrue(app.app("reboot").notImplemented)
    }
}
