/*
 * Opens a full-screen ZXing scanner and returns the first decoded text to the caller as the
 * "barcode" extra with RESULT_OK, or RESULT_CANCELED if camera permission is refused. When
 * permission is missing it asks first, and the view is built only once permission exists, so the
 * lifecycle hooks must check that it was initialized.
 */
package uy.com.calsalio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class BarcodeScannerActivity : Activity() {
    private lateinit var barcodeView: DecoratedBarcodeView
    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // Stops decoding at once, since decodeContinuous keeps delivering results and finish
            // does not take effect immediately.
            barcodeView.pause()
            setResult(Activity.RESULT_OK, android.content.Intent().putExtra("barcode", result.text))
            finish()
        }
        override fun possibleResultPoints(points: List<ResultPoint>) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request camera permission if needed
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The 1001 request code must match the check in onRequestPermissionsResult, and until
            // the user answers, barcodeView stays uninitialized.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1001)
        } else {
            startScanner()
        }
    }

    private fun startScanner() {
        barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)

        // Autofocus on and camera 0 (usually the back camera)
        barcodeView.barcodeView.cameraSettings.apply {
            isAutoFocusEnabled = true
            requestedCameraId = 0
        }
        barcodeView.decodeContinuous(callback)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults means the request was interrupted, and it is treated like a
        // denial.
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // This guard is needed because onResume also runs while the permission dialog is pending,
        // before startScanner has built the view.
        if (::barcodeView.isInitialized) barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        if (::barcodeView.isInitialized) barcodeView.pause()
    }
}
