package co.belrabex.hyperkyc.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import co.belrabex.hyperkyc.HyperKyc
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycResult

/**
 * The shortest host app: builds a HyperKycConfig, launches the workflow through HyperKyc and prints
 * the HyperKycResult it gets back. (Credentials come from the intent so one host serves every run.)
 */
class ExampleHostActivity : ComponentActivity() {

    var result: HyperKycResult? = null

    private val workflow = registerForActivityResult(HyperKyc.Contract()) { result ->
        this.result = result
        println("HyperKycResult: $result")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HyperKyc.eventListener = { event -> println("HyperKyc event: $event") }
        val config = HyperKycConfig(
            appId = intent.getStringExtra("appId") ?: "example-app",
            appKey = intent.getStringExtra("appKey") ?: "example-key",
            workflowId = "example-workflow",
            transactionId = "example-txn-${System.currentTimeMillis()}",
        )
        if (savedInstanceState == null) workflow.launch(config)
    }
}
