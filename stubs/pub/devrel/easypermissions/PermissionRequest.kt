// Stand-in for pub.devrel:easypermissions, which no registry here serves.
package pub.devrel.easypermissions

import android.app.Activity

class PermissionRequest(val activity: Activity, val requestCode: Int, val perms: Array<out String>) {
    var rationale: String? = null
    var positiveButtonText: String? = null
    var negativeButtonText: String? = null

    class Builder(activity: Activity, requestCode: Int, vararg perms: String) {
        private val request = PermissionRequest(activity, requestCode, perms)

        fun setRationale(text: String) = apply { request.rationale = text }
        fun setPositiveButtonText(text: String) = apply { request.positiveButtonText = text }
        fun setNegativeButtonText(text: String) = apply { request.negativeButtonText = text }
        /**
         * Leaves unset texts null, unlike the library's build, which supplies defaults.
         */
        fun build() = request
    }
}
