package com.quanedex.android

import java.io.File

private class NewestFirstComparator : Comparator<File> {
    /**
     * Arguments are swapped for descending order. Missing files report 0 and therefore sort last.
     */
    override fun compare(a: File, b: File) = b.lastModified().compareTo(a.lastModified())
}
