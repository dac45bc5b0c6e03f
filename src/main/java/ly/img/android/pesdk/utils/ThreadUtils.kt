/*
 * Thread helpers; here, only the replaceable task type.
 */
package ly.img.android.pesdk.utils

object ThreadUtils {
    /** A task that replaces any queued task of the same [id]; nothing runs it yet. */
    abstract class ReplaceThreadRunnable(val id: String) : Runnable
}
