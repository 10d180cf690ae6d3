/*
 * Coil image request listener that ignores start, success and cancel events and turns every load
 * failure into a thrown exception.
 */
package co.belrabex.hyperkyc

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class CoilRequestListener() : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {
    }
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
    }
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // A throwable that is not an Exception, such as an Error, is replaced by a generic
        // Exception.
        throw result.throwable as? Exception ?: Exception("error loading image - null")
    }
    override fun onCancel(request: ImageRequest) {
    }
}
