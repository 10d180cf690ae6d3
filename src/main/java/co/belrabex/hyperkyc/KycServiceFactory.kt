package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Every call constructs a new AnalyticsTracker2 from the scope; the passed parameters are ignored.
 */
internal object KycServiceFactory : (Scope, ParametersHolder) -> AnalyticsTracker2 {
    override fun invoke(scope: Scope, params: ParametersHolder): AnalyticsTracker2 {
        return AnalyticsTracker2(
            analyticsApi = scope.get<PayloadPostApi>(), session = scope.get<FeatureConfig>(), gson = scope.get<Gson>()
        )
    }
}
