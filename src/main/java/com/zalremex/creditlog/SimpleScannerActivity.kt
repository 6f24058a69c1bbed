/*
 * Shows the back camera's preview full screen and decodes each preview frame as a QR code with
 * ZXing, finishing with RESULT_OK and the text under ScanResult on the first hit. The camera is
 * opened in onResume once CAMERA is granted and released in onPause, and the surface callbacks
 * attach and start or stop its preview. The camera and the surface can become ready in either
 * order, so whichever comes second starts the preview.
 */
package com.zalremex.creditlog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

//region QR scan: the back camera's preview frames are decoded until a QR code is found
class SimpleScannerActivity : Activity(), Camera.PreviewCallback, SurfaceHolder.Callback {
    private val cameraRequestCode = 1008
    private var camera: Camera? = null
    private lateinit var preview: SurfaceView
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera = Camera.open()?.apply {
                setPreviewCallback(this@SimpleScannerActivity)
                // When the surface already exists, its surfaceCreated has already passed, so it is
                // called here to attach and start the new camera.
                if (preview.holder.surface?.isValid == true) surfaceCreated(preview.holder)
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // once granted, onResume opens the camera; without the camera there is nothing to scan
        if (requestCode == cameraRequestCode && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the preview callback before release keeps frames from reaching onPreviewFrame
        // for a released camera.
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        // Preview data is NV21, whose first width×height bytes are the luminance plane, so the
        // source reads the full frame from 0,0 without mirroring.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val code = reader.decode(BinaryBitmap(HybridBinarizer(source)))
            setResult(RESULT_OK, Intent().putExtra("ScanResult", code.text))
            finish()
        } catch (e: ReaderException) {
            // no QR code in this frame: wait for the next one
        } finally {
            // The reader is reset after every frame, whether a code was found or not.
            reader.reset()
        }
    }
}
//endregion QR scan
