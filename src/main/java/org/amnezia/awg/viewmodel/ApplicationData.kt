package org.amnezia.awg.viewmodel

import androidx.databinding.BaseObservable

/** One installed application in the application list; whoever changes isSelected notifies id 45. */
class ApplicationData(val name: String, val packageName: String, var isSelected: Boolean) : BaseObservable()
