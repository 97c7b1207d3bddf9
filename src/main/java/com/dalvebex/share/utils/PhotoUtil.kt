package com.dalvebex.share.utils

import java.io.File

interface PhotoUtil {

    /**
     * The photo a camera wrote, or null when there is none or it is missing.
     */
    fun getPhotoFileFromIntent(): File?

    class Default : PhotoUtil {
        // The file given to the camera through IntentUtils.createIntentToOpenCamera.
        var photoFile: File? = null

        override fun getPhotoFileFromIntent(): File? = photoFile?.takeIf { it.exists() }
    }
}
