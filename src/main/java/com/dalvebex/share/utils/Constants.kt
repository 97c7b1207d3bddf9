/*
 * Groups fixed app-wide values: sizes and limits, service addresses, request codes, intent extra
 * keys and reward thresholds.
 */
package com.dalvebex.share.utils

object Constants {

    object General{
        const val FILE_CHUNK_SIZE =  1024 * 1024
        /**
         * 1024 * 1024 * 1024 = 1073741824 still fits in an Int, and multiplying by 10 as a Long
         * gives 10737418240 without Int overflow.
         */
        const val FILE_LIMIT = 1024* 1024  *1024 * 10.toLong()
        const val MAX_FILES_ALLOWED = 30
        const val RATING_MIN_CONDITION = 3

        const val SOCKET_IO_URL = "https://share.example"
        // Survey URL
        const val SURVEY_URL = "https://share.example/survey"

        const val HELP_DESK_URL = "https://helpdesk.example/servicedesk/customer/portal/5"
    }

    object Photo{
        const val KEY_PHOTO_TAKEN = "PHOTO_TAKEN"
        const val REQUEST_CODE_CAMERA = 1989

        const val ALBUM_DIR = "/dcim/ShareApp"
    }

    object FilePicker{
        const val KEY_SELECTED_MEDIA = "SELECTED_PHOTOS"
        const val KEY_SELECTED_DOCS = "SELECTED_DOCS"

        /**
         * Photo and document picks use distinct request codes, so results returned to the same
         * activity can be told apart.
         */
        const val REQUEST_CODE_PHOTO = 233
        const val REQUEST_CODE_DOC = 234
    }

    object GooglePlay{
        const val UPDATE_REQUEST_CODE = 100
    }

    object EasterEggs{
        const val SENT_FILES_COUNT_FOR_REWARD = 5
        const val RECEIVED_FILES_COUNT_FOR_REWARD = 5

        const val CHANGE_AVATAR_COUNT_FOR_REWARD = 10
    }
}
