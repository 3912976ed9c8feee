/*
 * Headless fragment that asks for one runtime permission and reports the outcome through its
 * Listener. onCreate reads the permission name from the PERMISSION_NAME argument.
 * requestForPermission then either reports an already granted permission at once or starts the
 * system request. onRequestPermissionsResult reports a grant, prompts again while a rationale may
 * still be shown, or reports a denial. mListener must be set before the fragment is created,
 * because each callback uses a null-safe call and is dropped when no listener is set.
 */
package com.sdk.getidlib.app.common

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.sdk.getidlib.R

class PermissionRequestFragment: Fragment() {

    companion object {
        val TAG = PermissionRequestFragment::class.java.simpleName!!

        const val REQUEST_CODE_ASK_PERMISSIONS: Int = 101
        /**
         * Argument key for the permission string; requestPermission also rejects this key itself
         * as a permission name.
         */
        const val PERMISSION_NAME: String = "PERMISSION NAME"
    }

    interface Listener {
        fun permissionGranted(permissionName: String)
        fun permissionDenied(messageDenied: String?)
    }

    private var permissionName: String? = null

    var mListener: Listener? = null

    /**
     * Counts denials for this fragment instance; once it reaches 4, onRequestPermissionsResult
     * stops prompting again.
     */
    var count: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        if (arguments!= null && activity != null) {
            permissionName = arguments?.getString(PERMISSION_NAME)
            requestPermission()
        } else {
            mListener?.permissionDenied("bundle == null || activity == null")
        }
    }


    private fun requestPermission()
    {
        if (permissionName != null && permissionName != PERMISSION_NAME) {
            requestForPermission(permissionName!!)
        } else {
            mListener?.permissionDenied("permissionName == null || permissionName == PERMISSION_NAME")
        }
    }


    /**
     * Returns no view: the fragment shows nothing and exists only to receive the permission
     * result.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return null
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_ASK_PERMISSIONS || mListener == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mListener?.permissionGranted(permissions[0])
        } else {
            // Example: denials 1, 2 and 3 prompt again while a rationale is allowed; the fourth
            // denial makes count 4 and reports the denial, so the user sees at most four prompts.
            count++
            if (canAskAgain() && count < 4) {      // check if we can still prompt with the dialog still or if they checked "Never ask again"
                requestPermission()
            } else {
                showDeniedMessage(grantResults, permissions)
            }
        }
    }


    /**
     * The message is null when grantResults is empty, which Android uses for an interrupted
     * request.
     */
    private fun showDeniedMessage(grantResults: IntArray, permissions: Array<out String>) {
        val messageDenied: String? = when {
            grantResults.isNotEmpty() -> {
                generatePermissionDeniedMessage(permissions[0])
            }
            else -> null
        }
        mListener?.apply {
            permissionDenied(messageDenied)
        }
    }

    /**
     * The !! operators throw if the fragment is detached or no permission name was read; it is
     * called only from the result callback.
     */
    private fun canAskAgain() = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permissionName!!)

    override fun onSaveInstanceState(outState: Bundle) {
        setTargetFragment(null, -1)
    }

    private fun requestForPermission(permissionName: String) {
        if (ActivityCompat.checkSelfPermission(activity!!, permissionName) == PackageManager.PERMISSION_GRANTED) {
            mListener?.permissionGranted(permissionName)
        } else {
            requestPermissions(arrayOf(permissionName), REQUEST_CODE_ASK_PERMISSIONS)
        }
    }

    private fun generatePermissionDeniedMessage(permissionName: String): String {
        val appName = getString(R.string.app_name)
        // Example: android.permission.CAMERA becomes CAMERA before it is formatted with the app
        // name.
        val permName = permissionName.removePrefix("android.permission.")
        return getString(R.string.permission, appName, permName)
    }
}
