/*
 * Names nine kinds of file, MULTIPLE included, each mapped to a drawable resource.
 */
package com.dalvebex.share.db

import com.dalvebex.share.R

enum class FileTypes {
    EXCEL,
    WORD,
    PDF,
    PPT,
    IMAGE,
    DEFAULT,
    AUDIO,
    VIDEO,
    MULTIPLE;

    /**
     * The when has no else branch, so a new constant without a drawable here stops compilation.
     */
    val drawableImage: Int
        get() = when(this) {
            EXCEL -> R.drawable.img_xls
            WORD -> R.drawable.img_txt
            PDF -> R.drawable.pdf
            PPT -> R.drawable.img_ppt
            IMAGE -> R.drawable.img_img
            DEFAULT -> R.drawable.img_file
            AUDIO -> R.drawable.img_mp_3
            VIDEO -> R.drawable.img_video
            MULTIPLE -> R.drawable.multiple_file
        }
}
