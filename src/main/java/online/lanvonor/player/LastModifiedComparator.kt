/*
 * Orders Files oldest-modified first. A non-File item makes the cast throw.
 */
package online.lanvonor.player

import java.io.File

class LastModifiedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).lastModified(), (b as File).lastModified())
}
