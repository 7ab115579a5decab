package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.databinding.Observable
import androidx.databinding.ObservableArrayList
import androidx.fragment.app.DialogFragment
import com.cevikvpn.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.amnezia.awg.viewmodel.ApplicationData

/**
 * Lists the installed applications for the tunnel's excluded or included applications and returns
 * the selection to the parent fragment under REQUEST_KEY.
 */
class AppListDialogFragment : DialogFragment() {
    val appData = ObservableArrayList<ApplicationData>()
    private var isExcluded = true
    private var adapter: AppAdapter? = null
    private var modeGroup: RadioGroup? = null

    private val itemChanged = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val selected = arguments.getStringArrayList(KEY_SELECTED)?.toSet() ?: emptySet()
        isExcluded = arguments.getBoolean(KEY_IS_EXCLUDED, true)
        loadApplications(selected)

        val view = LayoutInflater.from(requireContext()).inflate(R.layout.app_list_dialog_fragment, null)
        val adapter = AppAdapter()
        this.adapter = adapter
        view.findViewById<ListView>(R.id.app_list).adapter = adapter
        val modeGroup = view.findViewById<RadioGroup>(R.id.app_list_mode)
        modeGroup.check(if (isExcluded) R.id.app_list_excluded else R.id.app_list_included)
        this.modeGroup = modeGroup

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.app_list_title)
            .setView(view)
            .setPositiveButton(R.string.app_list_ok) { _, _ -> returnSelection() }
            .setNegativeButton(R.string.app_list_cancel, null)
            .setNeutralButton(R.string.app_list_toggle_all, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Set here rather than in the builder, so the toggle doesn't close the dialog.
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEUTRAL)
            ?.setOnClickListener(VpnMainFragmentClickListener(5, this))
    }

    private fun loadApplications(selected: Set<String>) {
        val packageManager = requireContext().packageManager
        val applications = packageManager.getInstalledApplications(0)
            .map { info ->
                ApplicationData(info.loadLabel(packageManager).toString(), info.packageName, info.packageName in selected)
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        for (item in appData) {
            item.removeOnPropertyChangedCallback(itemChanged)
        }
        appData.clear()
        appData.addAll(applications)
        for (item in appData) {
            item.addOnPropertyChangedCallback(itemChanged)
        }
    }

    private fun returnSelection() {
        val selected = ArrayList(appData.filter { it.isSelected }.map { it.packageName })
        val excluded = modeGroup?.checkedRadioButtonId != R.id.app_list_included
        val result = Bundle()
        result.putStringArrayList(KEY_SELECTED, selected)
        result.putBoolean(KEY_IS_EXCLUDED, excluded)
        parentFragmentManager.setFragmentResult(REQUEST_KEY, result)
    }

    private inner class AppAdapter : BaseAdapter() {
        override fun getCount(): Int = appData.size

        override fun getItem(position: Int): ApplicationData = appData[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val checkBox = (convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.app_list_item, parent, false)) as CheckBox
            val item = getItem(position)
            checkBox.setOnCheckedChangeListener(null)
            checkBox.text = item.name
            checkBox.isChecked = item.isSelected
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                item.isSelected = isChecked
                item.notifyPropertyChanged(45)
            }
            return checkBox
        }
    }

    companion object {
        const val REQUEST_KEY = "app_list_selection"
        const val KEY_SELECTED = "selected_applications"
        const val KEY_IS_EXCLUDED = "is_excluded"

        fun newInstance(selected: ArrayList<String>, isExcluded: Boolean): AppListDialogFragment =
            AppListDialogFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(KEY_SELECTED, selected)
                    putBoolean(KEY_IS_EXCLUDED, isExcluded)
                }
            }
    }
}
