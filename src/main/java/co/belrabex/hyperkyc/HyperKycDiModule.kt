/*
 * Defines a Koin module with five factory definitions, so each request for one of these types
 * builds a new instance.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.webCore.ui.WebCoreVersionPatterns
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

object HyperKycDiModule {

    val hyperKycModule: Module = module {
        factory(definition = FaceCaptureStateFactory)
        // Passes the Koin scope and the caller's injection parameters straight to
        // BarcodeCaptureFactory.
        factory { BarcodeCaptureFactory(this, it) }
        factoryOf(::DocVM)
        factoryOf(::WebCoreVersionPatterns)
        factory(definition = FactoryLambda)
    }
}
