/*
 * Hands list items to a SlideCondition worker in order, with up to noOfItems chains running at
 * once. Each chain claims the next item on the main thread and processes it on a background scope.
 * It claims another item only if the worker returns true. A false result or stop() cancels the
 * shared scope and every chain with it, and slideIndex is only read and advanced inside
 * Main.immediate blocks.
 */
package ai.bellalin.prime

import ai.bellalin.core.LogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SlidingWindowProcessor<X> constructor(
    private val mWorker: SlideCondition<X>,
    private val mListOfItems: ArrayList<X>,
) {

    companion object {
        private val TAG = SlidingWindowProcessor::class.java.simpleName
    }

    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var slideIndex = 0

    suspend fun slideWindow(noOfItems: Int) {
        withContext(Dispatchers.Main.immediate) {
            // Caps the count at the items left: with 5 items, slideIndex 3 and noOfItems 4, only 2
            // chains start, and zero or negative input starts none.
            val itemsToSlide = Math.min(noOfItems, mListOfItems.size - slideIndex)
            log("items to be slided as input and in the list- $noOfItems and ${mListOfItems.size}")
            log("index of the slidewindow - $slideIndex")
            log("no of Items to be slided- $itemsToSlide")
            repeat(itemsToSlide) {
                processNext()
            }
        }
    }

    // Recursive function to process items in the window
    private suspend fun processNext() {
        // Process item at current slideIndex
        withContext(Dispatchers.Main.immediate) {
            if (slideIndex < mListOfItems.size) {
                var item = mListOfItems[slideIndex++]
                // launch returns at once, so slideWindow finishes after starting the chains, not
                // after processing them.
                scope.launch {
                    val couldSlide = mWorker.process(item)
                    when (couldSlide) {
                        true -> {
                            log("slideWindow")
                            processNext()
                        }
                        else -> {
                            log("stopSliding")
                            // Cancels the processor's scope, not just this coroutine, so every
                            // running chain stops.
                            this@SlidingWindowProcessor.cancel()
                        }
                    }
                }
            } else {
                LogConfig.logger.logWithThrowable(
                    TAG, "No items left to process, waiting for the PB Auction logic to complete"
                )
            }
        }
    }

    private fun cancel() {
        log("Cancelling slidingWindow flow")
        scope.cancel()
    }

    fun stop() {
        cancel()
    }

    fun log(msg: String){
        LogConfig.logger.logWithThrowable(TAG, msg)
    }

    // Abstract method for processing logic
    interface SlideCondition<X> {
        /**
         * Return true to continue with the next item, or false to stop all processing.
         */
        suspend fun process(item: X): Boolean
    }


}
