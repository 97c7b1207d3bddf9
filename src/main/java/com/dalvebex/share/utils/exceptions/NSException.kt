package com.dalvebex.share.utils.exceptions

sealed class NSException : Exception() {
    class FileTooBigException : NSException()
}
