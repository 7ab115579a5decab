/*
 * Each timer tick posts updateConnectionTime to the fragment's timerHandler, so it runs on that
 * handler's thread.
 */
package org.amnezia.awg.fragment

class ConnectionTimerTask(
    private val fragment: VpnMainFragment

) : java.util.TimerTask() {

    override fun run() {
        fragment.timerHandler.post { fragment.updateConnectionTime() }
    }
}
