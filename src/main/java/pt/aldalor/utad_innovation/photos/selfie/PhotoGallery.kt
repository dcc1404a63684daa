package pt.aldalor.utad_innovation.photos.selfie

import android.support.v4.app.Fragment

/**
 * The selfie gallery screen; MainActivity stacks it under its own tag.
 */
class PhotoGallery : Fragment()
