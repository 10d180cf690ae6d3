/*
 * Wraps a suspending call that starts the camera through the given DocCameraController.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.ui.doc.controllers.DocCameraController

internal class DocCameraStartJob(private val controller: DocCameraController) {

    suspend fun run() {
        controller.startCamera()
    }
}
