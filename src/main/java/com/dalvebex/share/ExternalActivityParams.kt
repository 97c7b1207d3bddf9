/*
 * Variants of one closed type, each naming a kind of outside activity to launch and carrying only
 * the data that request needs, such as a path, MIME type, URL or file.
 */
package com.dalvebex.share

import java.io.File

sealed class ExternalActivityParams {

    class FilePicker: ExternalActivityParams()

    class ImagePicker: ExternalActivityParams()

    class FilePresent(val filepath: String, val mimeType: String):
        ExternalActivityParams()

    class RefreshGalleryPath(val file: File) : ExternalActivityParams()

    class OpenExternalBrowser(val url: String) : ExternalActivityParams()

    class OpenBrowserFilePicker : ExternalActivityParams()

    /**
     * The content disposition travels with the URL so the receiver of the request can handle the
     * download with both values.
     */
    class BrowserHandleDownload(val url: String, val contentDisposition: String) : ExternalActivityParams()
}
