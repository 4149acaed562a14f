/*
 * Resumes the waiting coroutine with false when the dialog's negative button is clicked, so the
 * confirmation ends as declined.
 */
package uy.com.calsalio

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class ShowDialogConfirmNegativeListener (private val cont: CancellableContinuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        cont.resume(false)
    }
}
