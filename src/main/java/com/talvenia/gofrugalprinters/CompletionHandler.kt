/*
 * Callback pair for asynchronous work: onSuccess receives the result and onFailure receives the
 * error.
 */
package com.talvenia.gofrugalprinters

abstract class CompletionHandler<T> {
    abstract fun onSuccess(successObject: T)
    abstract fun onFailure(throwable: Throwable)
}
