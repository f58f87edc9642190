/*
 * Checks under Robolectric that each view-binding class inflates its layout and that its generated
 * fields hold the views with the expected ids.
 */
package com.cm.exomedia3

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.cm.exomedia3.databinding.ActivityFullscreenBinding
import com.cm.exomedia3.databinding.CustomDialogSinglechoiceItemBinding
import com.cm.exomedia3.databinding.CustomPlayerControlsBinding
import com.cm.exomedia3.databinding.DialogResumePlaybackBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun eachLayoutInflatesThroughItsBinding() {
        // The inflater carries the fullscreen theme, so the layouts are inflated with the theme
        // the screen shows them in.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Exomedia3_Fullscreen))
        val fullscreen = ActivityFullscreenBinding.inflate(inflater)
        assertEquals(R.id.video_container, fullscreen.videoContainer.id)
        val controls = CustomPlayerControlsBinding.inflate(inflater)
        assertEquals(R.id.controls_root, controls.controlsRoot.id)
        assertEquals(R.id.time_bar, controls.timeBar.id)
        val resume = DialogResumePlaybackBinding.inflate(inflater)
        assertEquals(R.id.btn_start_over, resume.btnStartOver.id)
        val item = CustomDialogSinglechoiceItemBinding.inflate(inflater)
        // The root of the single-choice item layout is itself the text1 view, so the binding
        // exposes the same object twice.
        assertSame(item.root, item.text1)
    }
}
