package com.dalvebex.share.utils

import com.dalvebex.share.R

object WebViewUtils {

    /**
     * The survey page has its own title; other pages have none.
     */
    fun getTitleByUrl(url: String): UIMessage? =
        if (url.contains("survey")) UIMessage(R.string.survey_title) else null
}
