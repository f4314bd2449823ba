/*
 * Turns PackageInstaller status callbacks into in-process local broadcasts, or opens the
 * installer's confirmation screen when the user must act. Success and every other present status
 * go out as two separate actions with no detail attached, so listeners registered through
 * LocalBroadcastManager can tell the outcome only by action.
 */
package com.fendavo.xapkinstaller.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

class InstallReceiver:BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        // The default of -1 equals PackageInstaller.STATUS_PENDING_USER_ACTION, so a missing extra
        // and a pending-action callback both go to the else branch.
        val extraStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)

        if (extraStatus != -1){
            when (extraStatus) {
                PackageInstaller.STATUS_SUCCESS -> {


                    val successIntent = Intent("com.example.broadcast.INSTALL.APK.ACTION")
                    successIntent.putExtra("STATUS_SUCCESS", "STATUS_SUCCESS")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(successIntent)


                }
                else -> {

                    // Failures such as STATUS_FAILURE or STATUS_FAILURE_ABORTED all collapse into
                    // this one action.
                    val errorIntent = Intent("com.example.broadcast.INSTALL.APK.ERROR.ACTION")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)


                }
            }
        }else{
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmIntent != null) {
                try {
                  // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                  // Activity.
                  context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }


    }
}
