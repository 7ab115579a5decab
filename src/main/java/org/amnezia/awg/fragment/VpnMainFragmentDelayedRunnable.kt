package org.amnezia.awg.fragment

// Shared runnable; classId selects which target is used with the int value.
class VpnMainFragmentDelayedRunnable(val value: Int, val classId: Int, val target: Any) : Runnable {
    /**
     * Dispatches on classId; target must be the type used for that id.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val f = target as VpnMainFragment
                val b = f._binding
                if (b != null) {
                    b.tvConnectionStatus.text = "Подключение... (попытка ${value + 1})"
                }
                return
            }
        }
    }
}
