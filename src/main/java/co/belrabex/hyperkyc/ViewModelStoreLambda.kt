/*
 * Gives the ViewModelStore of whatever owner ownerProducer returns, calling the producer on each
 * invocation.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreLambda(val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerProducer.invoke().viewModelStore
}
