package com.example.wgapplink

import android.view.View
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** The camera screen without the viewfinder overlay and status text. */
class EnrollmentScanActivity : CaptureActivity() {

    override fun initializeContent(): DecoratedBarcodeView {
        // The library builds the standard decorated view first, so its scanning setup stays and
        // only the presentation changes below.
        val view = super.initializeContent()

        // No margin around the scanning area; overlay and status text hidden.
        view.barcodeView.setMarginFraction(0.0)
        view.viewFinder.visibility = View.GONE
        view.statusView.visibility = View.GONE

        return view
    }
}
