// Stand-in for pub.devrel:easypermissions, which no registry here serves.
package pub.devrel.easypermissions

import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED

object EasyPermissions {
    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)
        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    }

    fun requestPermissions(request: PermissionRequest): Unit = with(request) {
        val results = IntArray(perms.size) { activity.checkSelfPermission(perms[it]) }
        when {
            results.all { it == PERMISSION_GRANTED } -> onRequestPermissionsResult(requestCode, perms, results, activity)
            perms.any { activity.shouldShowRequestPermissionRationale(it) } -> AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(positiveButtonText) { _, _ -> activity.requestPermissions(perms, requestCode) }
                .setNegativeButton(negativeButtonText) { _, _ ->
                    onRequestPermissionsResult(requestCode, perms, IntArray(perms.size) { PERMISSION_DENIED }, activity)
                }.show()
            else -> activity.requestPermissions(perms, requestCode)
        }
    }

    /**
     * The library also runs receivers' AfterPermissionGranted methods for this request code once
     * all are granted; this stub only calls PermissionCallbacks.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray, vararg receivers: Any) {
        val (granted, denied) = permissions.indices.partition { grantResults[it] == PERMISSION_GRANTED }
        for (receiver in receivers.filterIsInstance<PermissionCallbacks>()) {
            if (granted.isNotEmpty()) receiver.onPermissionsGranted(requestCode, granted.map { permissions[it] })
            if (denied.isNotEmpty()) receiver.onPermissionsDenied(requestCode, denied.map { permissions[it] })
        }
    }
}
