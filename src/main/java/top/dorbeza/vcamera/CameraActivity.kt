/*
 * Stands in for a camera capture screen: instead of taking a photo or video, it lets the user pick
 * an existing one from the gallery and copies it to the output Uri the caller asked for. It first
 * asks for read-storage permission through EasyPermissions, and a grant opens the picker. The
 * picker's result is checked and copied in onActivityResult, and the activity then always
 * finishes.
 */
package top.dorbeza.vcamera

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.Toast
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import java.io.File
import java.io.IOException
import java.util.HashMap

class CameraActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Reached through EasyPermissions, which onRequestPermissionsResult below feeds. The request
     * code is not checked.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        startPicker()
    }

    /**
     * Denial only shows a toast. The activity stays open, so the button can ask again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Toast.makeText(this@CameraActivity, getString(R.string.permission_fail_notice), Toast.LENGTH_SHORT).show()
    }


    /**
     * Opens the destination for writing before the source for reading. Any IOException from either
     * side or from the copy gives false, and every other path gives true.
     */
    private fun copyUri(context: Context, source: Uri, destination: Uri): Boolean {
        try {
            val outputStream = context.contentResolver.openOutputStream(destination)
            if (outputStream != null) outputStream.use {
                val inputStream = context.contentResolver.openInputStream(source)
                if (inputStream != null) inputStream.use {
                    // use closes both streams on every path.
                    IoUtils.copy(inputStream, outputStream)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The file case compares canonical paths, so ".." and symlinks are resolved first. With
     * dataDir /data/data/p, /data/data/p/files/x is refused, while /data/data/p2/x passes because
     * a separator is added before the prefix test. The content case refuses authorities served by
     * this app's own provider.
     */
    private fun isWritableTarget(target: Uri): Boolean {
        return when (target.scheme) {
            ContentResolver.SCHEME_FILE -> {
                val path = target.path ?: return false
                try {
                    val dataDir = File(applicationInfo.dataDir).canonicalPath
                    val file = File(path).canonicalPath
                    file != dataDir && !file.startsWith(dataDir + File.separator)
                } catch (e: IOException) {
                    false
                }
            }
            ContentResolver.SCHEME_CONTENT -> {
                val authority = target.authority ?: return false
                // An authority that resolves to no provider gives null, which differs from
                // packageName, so it is accepted.
                packageManager.resolveContentProvider(authority, 0)?.packageName != packageName
            }
            else -> false
        }
    }




    private fun requestStoragePermission() {
        EasyPermissions.requestPermissions(PermissionRequest.Builder(this, 111, Manifest.permission.READ_EXTERNAL_STORAGE)
                .setRationale(this.getString(R.string.permission_request))
                .setPositiveButtonText(this.getString(R.string.ok))
                .setNegativeButtonText(this.getString(R.string.cancel))
                .build())
    }



    /**
     * The video picker is chosen only for ACTION_VIDEO_CAPTURE; any other action gets images. The
     * code 666 must match the one onActivityResult checks.
     */
    private fun startPicker() {
        if (intent.action == MediaStore.ACTION_VIDEO_CAPTURE) {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 666)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 666)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the copy is skipped or fails, no result is set, so the caller receives the default
        // cancelled result.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK && data != null) {
            val selectedFile = data.data
            // The caller's EXTRA_OUTPUT must be a Uri. A missing extra or another type makes this
            // cast yield null, and nothing is copied.
            val targetUri = intent.getParcelableExtra<Parcelable>(MediaStore.EXTRA_OUTPUT) as? Uri
            if (targetUri != null && isWritableTarget(targetUri)) {
                if (copyUri(this@CameraActivity, selectedFile!!, targetUri))
                    setResult(Activity.RESULT_OK, Intent())
            }
        }
        finish()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        (findCachedView(R.id.to_choose_pic) as Button).setOnClickListener( object: View.OnClickListener{
            override fun onClick(view: View?) {
                requestStoragePermission()
            }
        })
        requestStoragePermission()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this)
    }

    // Caches looked-up views by id
    private var viewCache:HashMap<Int,View?>?=null

    /**
     * Creates the map on first use. A lookup that returns null is stored as null and treated as a
     * miss, so that id is searched again on every call.
     */
    fun findCachedView(i: Int):View?{
        if (viewCache==null){
            viewCache= hashMapOf()
        }
        var view = viewCache!![i]
        if(view==null){
            view = findViewById<View>(i)
            viewCache!![i]=view
        }
        return view
    }

}
