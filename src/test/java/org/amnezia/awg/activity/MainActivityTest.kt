/*
 * Launches MainActivity under Robolectric and checks that the detail container holds a
 * VpnMainFragment once the main looper has run its pending work.
 */
package org.amnezia.awg.activity

import android.os.Looper
import com.cevikvpn.app.R
import org.amnezia.awg.fragment.VpnMainFragment
import org.amnezia.awg.pauseFrames
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsMainFragmentInDetailContainer() {
        pauseFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued main-thread work, including the fragment transaction, before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.detail_container)
        assertTrue(fragment is VpnMainFragment)
    }
}
