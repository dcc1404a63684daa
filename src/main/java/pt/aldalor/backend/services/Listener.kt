package pt.aldalor.backend.services

/**
 * Receives the outcome of a back office request: null when it went fine, otherwise the answer
 * (a token, a priority, a body) or the error text.
 */
interface Listener<in T> {
    fun onResponse(value: T?)
}
