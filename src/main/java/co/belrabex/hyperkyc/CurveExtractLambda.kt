/*
 * Scans a bitmap with FrameExtractor and pairs the scanPoints list with the scanBitmap result, as
 * the body of a two-argument suspend lambda. invoke makes a fresh copy through create, which
 * ignores the scope value, and runs invokeSuspend at once, so both scans run in order on the
 * calling thread without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.belrabex.hyperkyc

import android.graphics.Bitmap
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class CurveExtractLambda(
    private val extractor: FrameExtractor,
    private val bitmap: Bitmap,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Pair<List<IntArray>, Bitmap>>, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any {
        // A failed resume result is rethrown here before any scanning starts.
        result.getOrThrow();
        return Pair(
            extractor.scanPoints(bitmap),
            extractor.scanBitmap(bitmap)
        );
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return CurveExtractLambda(extractor, bitmap, completion as Continuation<Any?>);
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Pair<List<IntArray>, Bitmap>>): Any? {
        val created = create(scope, continuation) as CurveExtractLambda
        return created.invokeSuspend(Result.success(Unit))
    }
}
