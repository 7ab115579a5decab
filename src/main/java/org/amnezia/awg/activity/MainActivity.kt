package org.amnezia.awg.activity

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import java.io.File
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.fragment.ActivationDialogFragment
import org.amnezia.awg.fragment.CrashReportDialogFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.fragment.VpnMainFragment
import org.amnezia.awg.util.TunnelImporter

/**
 * Launcher: shows VpnMainFragment in detail_container, offers a waiting crash report, and starts
 * from its action bar what has no other entry: adding a subscription, importing a file and
 * editing the selected tunnel.
 */
class MainActivity : AppCompatActivity() {

    private val importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch {
            TunnelImporter.importTunnel(contentResolver, uri) { message ->
                message?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
            }
            supportFragmentManager.setFragmentResult("tunnel_created", Bundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.detail_container, VpnMainFragment()).commit()
            if (File(filesDir, "crash_report.txt").exists()) {
                CrashReportDialogFragment().show(supportFragmentManager, "CrashReportDialog")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_subscription -> ActivationDialogFragment().show(supportFragmentManager, "ActivationDialog")
            R.id.menu_import_file -> importLauncher.launch("*/*")
            R.id.menu_edit_tunnel -> lifecycleScope.launch { editSelectedTunnel() }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private suspend fun editSelectedTunnel() {
        val selected = getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE).getString("selected_tunnel", null)
        val tunnels = Application.getTunnelManager().getTunnels()
        val tunnel = tunnels.firstOrNull { it.name == selected } ?: tunnels.firstOrNull()
        if (tunnel == null) {
            Toast.makeText(this, R.string.no_tunnel_selected, Toast.LENGTH_SHORT).show()
            return
        }
        val editor = TunnelEditorFragment().apply { arguments = Bundle().apply { putString("tunnel_name", tunnel.name) } }
        supportFragmentManager.beginTransaction()
            .replace(R.id.detail_container, editor)
            .addToBackStack(null)
            .commit()
    }
}
