package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Every call constructs a new BatchAnalyticsTracker from the scope; the passed parameters are ignored.
 */
internal object BatchAnalyticsTrackerDefinition : (Scope, ParametersHolder) -> BatchAnalyticsTracker {
    override fun invoke(scope: Scope, params: ParametersHolder): BatchAnalyticsTracker {
        return BatchAnalyticsTracker(
            analyticsApi = scope.get<PayloadPostApi>(), session = scope.get<FeatureConfig>(), gson = scope.get<Gson>()
        )
    }
}
