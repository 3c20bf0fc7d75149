package kr.co.sysavan.pinkfongid.membership.data

/**
 * The outcome of a membership call: its data, or an error code with a message.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val code: Int, val message: String?) : Result<Nothing>()
}
