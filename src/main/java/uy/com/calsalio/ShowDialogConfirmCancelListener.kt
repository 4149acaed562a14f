/*
 * Resumes the waiting coroutine with false when the dialog is cancelled, and skips the resume if
 * the coroutine is no longer active.
 */
package uy.com.calsalio

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class ShowDialogConfirmCancelListener (private val cont: CancellableContinuation<Boolean>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (cont.isActive) cont.resume(false)
    }
}
