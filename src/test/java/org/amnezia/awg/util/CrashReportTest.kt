/*
 * Checks crash reporting end to end: an uncaught exception on a thread writes crash_report.txt
 * into filesDir. The next MainActivity launch offers that report in a dialog whose buttons send,
 * delete or keep it. Tests write the report through CrashReporterUncaughtHandler or
 * CrashReporter.writeReport, then call launchWithReport to start the activity and wait until the
 * dialog shows. Sending is checked against the reports the stub server received, and deleting or
 * keeping against whether the file still exists.
 */
package org.amnezia.awg.util

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.amnezia.awg.Application
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.fragment.CrashReportDialogFragment
import org.amnezia.awg.pauseFrames
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Before
    fun pauseVsync() = pauseFrames()

    /**
     * A getter, so the path is built against the application's filesDir on each use.
     */
    private val reportFile get() = File(Application.get().filesDir, "crash_report.txt")

    /** Starts the launcher (which offers a waiting report) and returns the report dialog. */
    private fun launchWithReport(): Pair<MainActivity, CrashReportDialogFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Re-queries the fragment list on each call, because the dialog is added some time after
        // setup.
        val shown = { activity.supportFragmentManager.fragments.filterIsInstance<CrashReportDialogFragment>().firstOrNull() }
        pumpUntil("диалог отчёта") { shown()?.dialog?.isShowing == true }
        return activity to shown()!!
    }

    /**
     * requireDialog throws if the fragment has no dialog yet.
     */
    private fun CrashReportDialogFragment.click(which: Int) {
        (requireDialog() as AlertDialog).getButton(which).performClick()
    }

    @Test
    fun crashOnThreadLeavesReportAndSendDeliversIt() {
        val server = StubServer.start()
        try {
            val installed = Thread.getDefaultUncaughtExceptionHandler()
            // Application is expected to have installed the reporting handler as the default.
            assertTrue(installed is CrashReporterUncaughtHandler)
            // The same chain as Application's, in front of a handler that records what it gets
            val seen = AtomicReference<Throwable>()
            // A handler built the same way, but whose next link records the throwable, is
            // installed only for the thread run below.
            Thread.setDefaultUncaughtExceptionHandler(CrashReporterUncaughtHandler(Application.get()) { _, e -> seen.set(e) })
            val crash = IllegalStateException("сбой для проверки")
            try {
                // join waits for the thread, and so for the handler, to finish before the file is
                // read.
                Thread { throw crash }.apply { start(); join() }
            } finally {
                // The finally restores the original handler even if the run fails.
                Thread.setDefaultUncaughtExceptionHandler(installed)
            }
            // The handler passes the very same throwable on to the next link.
            assertSame(crash, seen.get())
            val text = reportFile.readText()
            assertTrue(text, text.contains("java.lang.IllegalStateException: сбой для проверки"))
            // The report holds the stack trace, whose frames include this test class.
            assertTrue(text, text.contains("at org.amnezia.awg.util.CrashReportTest"))

            val (_, dialog) = launchWithReport()
            dialog.click(DialogInterface.BUTTON_POSITIVE)
            // Both must hold: the server got the report, and the file was removed after sending.
            pumpUntil("отчёт доставлен") { server.crashReports().isNotEmpty() && !reportFile.exists() }
            // Exactly one report arrived, with the file's text unchanged.
            assertEquals(listOf(text), server.crashReports())
        } finally {
            server.stop()
        }
    }

    @Test
    fun deleteRemovesReportAndLaterKeepsIt() {
        CrashReporter.writeReport(Application.get(), RuntimeException("первый сбой"))
        val (activity, dialog) = launchWithReport()
        // The negative button deletes the waiting report.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        pumpUntil("отчёт удалён") { !reportFile.exists() }

        CrashReporter.writeReport(Application.get(), RuntimeException("второй сбой"))
        // The first dialog has to be gone before a second one is shown by hand under the tag
        // "later".
        pumpUntil("первый диалог закрыт") { activity.supportFragmentManager.fragments.none { it is CrashReportDialogFragment } }
        CrashReportDialogFragment().show(activity.supportFragmentManager, "later")
        pumpUntil("диалог «Позже»") { (activity.supportFragmentManager.findFragmentByTag("later") as? CrashReportDialogFragment)?.dialog?.isShowing == true }
        val later = activity.supportFragmentManager.findFragmentByTag("later") as CrashReportDialogFragment
        // The neutral button closes the dialog but leaves the second report on disk.
        later.click(DialogInterface.BUTTON_NEUTRAL)
        pumpUntil("диалог закрыт") { activity.supportFragmentManager.findFragmentByTag("later") == null }
        assertTrue(reportFile.exists())
    }
}
