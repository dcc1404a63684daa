package pt.aldalor.utad_innovation.photos.selfie

import android.support.v4.app.Fragment

/**
 * The selfie camera screen; MainActivity refreshes it when it is uncovered.
 */
class TakeAPhoto : Fragment()
