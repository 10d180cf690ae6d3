/*
 * Retrofit endpoints for remote configuration, each a suspending GET that returns the raw Response
 * so callers read the status and body themselves. App config is fetched by appId, with a shared
 * default file beside it, and UI config by bucket, appId and workflowId. Each call attaches a
 * RequestConfig as a request tag, so it travels with the HTTP request.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.DefaultRemoteConfig
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperkyc.ui.config.UIConfig
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Tag

internal interface RemoteConfigService {

    @GET("hv-central-config/sdk-client-config/hypersnapsdk/v1/{appId}.json")
    suspend fun fetchAppConfig(
        @Path("appId") appId: String,
        @Tag requestConfig: RequestConfig
    ): Response<RemoteConfig>

    @GET("hv-central-config/sdk-client-config/hypersnapsdk/v1/default.json")
    suspend fun fetchDefaultConfig(
        @Tag requestConfig: RequestConfig
    ): Response<DefaultRemoteConfig>

    @GET("{bucket}/audit-portal/prod/workflow-builder/text_ui_configs/appIds/{appId}/{workflowId}_ui_config.json")
    suspend fun fetchUiConfig(
        @Path("bucket") bucket: String,
        @Path("appId") appId: String,
        @Path("workflowId") workflowId: String,
        @Tag requestConfig: RequestConfig
    ): Response<UIConfig>

    class RemoteConfigServiceMarker
}
