/*
 * Robolectric tests drive CameraActivity through capture intents: launching asks for
 * READ_EXTERNAL_STORAGE with request code 111, a granted answer opens a media picker, and an
 * accepted pick is copied into the EXTRA_OUTPUT target before the activity finishes with
 * RESULT_OK. Each test builds the activity with launch, answers the permission request with
 * answer, then returns the picker result with receiveResult. The picked file holds two bytes and
 * out starts empty, so the content of out shows whether a copy happened.
 */
package top.dorbeza.vcamera

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.*
import android.content.DialogInterface.*
import android.content.Intent
import android.content.pm.PackageManager.*
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two known bytes let the copy be checked exactly.
     */
    private val picked = Intent().setData(Uri.fromFile(File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(1, 2)) }))
    private val out = File.createTempFile("out", ".jpg")

    /**
     * setup takes the activity through create, start and resume, so the permission request is
     * already made on return; a null target still puts EXTRA_OUTPUT, holding null.
     */
    private fun launch(action: String, target: Uri? = Uri.fromFile(out)) = Robolectric.buildActivity(
        CameraActivity::class.java, Intent(action).putExtra(EXTRA_OUTPUT, target)).setup().get()

    // Answers the permission request as Android does and returns the activity started then.
    private fun answer(activity: CameraActivity, result: Int): Intent? {
        // The permission request is read back as the activity started for result, then answered
        // with one code for its one permission.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, RESULT_OK, request.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        // Null when the answer started nothing, as after a refusal.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test
    fun imageCaptureCopiesThePickedPicture() {
        val activity = launch(ACTION_IMAGE_CAPTURE)
        assertEquals(111, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val picker = answer(activity, PERMISSION_GRANTED)!!
        assertEquals(Intent.ACTION_PICK, picker.action)
        assertEquals(Images.Media.EXTERNAL_CONTENT_URI, picker.data)
        shadowOf(activity).receiveResult(picker, RESULT_OK, picked)
        assertArrayEquals(byteArrayOf(1, 2), out.readBytes())
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoCaptureOpensTheVideoPicker() {
        assertEquals(Video.Media.EXTERNAL_CONTENT_URI, answer(launch(ACTION_VIDEO_CAPTURE), PERMISSION_GRANTED)!!.data)
    }

    @Test
    fun refusalShowsTheNoticeAndTheButtonAsksAgainWithTheRationale() {
        val activity = launch(ACTION_IMAGE_CAPTURE)
        assertNull(answer(activity, PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_fail_notice), ShadowToast.getTextOfLatestToast())
        // Makes the stub take its rationale-dialog branch when the button asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        activity.findCachedView(R.id.to_choose_pic)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.permission_request), shadowOf(dialog).message)
        assertEquals(app.getString(R.string.ok), dialog.getButton(BUTTON_POSITIVE).text)
        assertEquals(app.getString(R.string.cancel), dialog.getButton(BUTTON_NEGATIVE).text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Lets the main looper run the click's queued handler, which requests the permission
        // again.
        ShadowLooper.idleMainLooper()
        assertNotNull(answer(activity, PERMISSION_GRANTED))
    }

    @Test
    fun refusedTargetsAndCanceledPicksGetNothing() {
        val dataDir = File(app.applicationInfo.dataDir)
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply { authority = "own"; packageName = app.packageName; name = "P" })
        // The x/.. segment hides the data directory in the raw path; it resolves to
        // dataDir/out.jpg only once normalised.
        val inDataDir = Uri.fromFile(File(dataDir.parentFile, "x/../${dataDir.name}/out.jpg"))
        // Each case must end with RESULT_CANCELED: a target inside the app's data directory, a
        // target in its own provider, a missing target and a canceled pick.
        for ((target, pickResult) in listOf(inDataDir to RESULT_OK, Uri.parse("content://own/out.jpg") to RESULT_OK, null to RESULT_OK,
                Uri.fromFile(out) to RESULT_CANCELED)) {
            val activity = launch(ACTION_IMAGE_CAPTURE, target)
            shadowOf(activity).receiveResult(answer(activity, PERMISSION_GRANTED)!!, pickResult, picked)
            assertEquals(RESULT_CANCELED, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
        // Nothing was written to the data directory or to out.
        assertFalse(File(dataDir, "out.jpg").exists())
        assertEquals(0, out.length())
    }
}
