// Stand-in for the SDK's backend on this machine: the remote-config bucket (RemoteConfigService), the session
// check (SessionApi), the consent service (ConsentApi), the liveness and OCR uploads (MultipartUploadApi,
// SingleFileUploadApi), the analytics batch endpoint (PayloadPostApi) and the log upload (LogUploadApi).
// Every answer is computed from the request: the config files it ships under stubs/server/resources,
// the headers, the JSON it is sent, the image or PDF it decodes.
package co.belrabex.hyperkyc.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStandIn(
    private val resources: File = File(System.getProperty("hk.backend.resources") ?: "stubs/server/resources"),
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val consentSecret = UUID.randomUUID().toString().toByteArray()
    private val media = ConcurrentHashMap<String, ByteArray>()

    /** Decrypts encrypted uploads and signs upload replies; its public key is the SDK's session token. */
    val secure = SecureChannel()
    val sessionToken: String get() = secure.publicKeyBase64

    /** Every analytics event received, in order, and the batches ({"data":[...]}) they came in. */
    val analyticsEvents = CopyOnWriteArrayList<JsonObject>()
    val analyticsBatches = CopyOnWriteArrayList<JsonObject>()
    /** Uploaded log files by "appId/filename". */
    val logUploads = ConcurrentHashMap<String, ByteArray>()
    /** Saved consents (the request's "consent" object) by the consentId handed out. */
    val consents = ConcurrentHashMap<String, JsonObject>()

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): BackendStandIn {
        val pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            this.executor = pool
            start()
        }
        executor = pool
        println("[backend] listening on $baseUrl (resources ${resources.absolutePath})")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private class Req(val ex: HttpExchange, val body: ByteArray) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        val base: String get() = "http://${header("Host") ?: ex.localAddress.let { "${it.hostString}:${it.port}" }}/"
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap()) {
        constructor(code: Int, json: JsonObject, headers: Map<String, String> = emptyMap()) :
            this(code, json.toString().toByteArray(), "application/json", headers)
    }

    private fun handle(ex: HttpExchange) {
        val req = Req(ex, ex.requestBody.readBytes())
        println("[backend] ${req.method} ${ex.requestURI} ${req.body.size} bytes, headers " +
            ex.requestHeaders.entries.joinToString { "${it.key}=${it.value.joinToString(",")}" })
        val reply = try {
            route(req)
        } catch (t: Throwable) {
            println("[backend] ${req.method} ${req.path} failed: $t")
            Reply(400, failure(400, "Bad request: ${t.message}"))
        }
        println("[backend] -> ${reply.code} ${String(reply.body).take(300)}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (reply.code == 304 || reply.body.isEmpty()) ex.sendResponseHeaders(reply.code, -1)
        else {
            ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        ex.close()
    }

    private fun route(req: Req): Reply {
        val p = req.path
        fun m(regex: String) = Regex(regex).find(p)?.groupValues
        return when (req.method) {
            "GET" -> m("""/sdk-client-config/hypersnapsdk/v1/([^/]+)\.json$""")?.let { g ->
                configFile(req, if (g[1] == "default") "remote-config/default.json" else "remote-config/apps/${g[1]}.json")
            } ?: m("""/([^/]+)/audit-portal/prod/workflow-builder/text_ui_configs/appIds/([^/]+)/([^/]+)_ui_config\.json$""")?.let { g ->
                configFile(req, "ui-config/${g[2]}/${g[3]}.json")
            } ?: m("""^/media/([^/]+)$""")?.let { g ->
                media[g[1]]?.let { Reply(200, it, "application/octet-stream") }
            } ?: m("""^/workflows/([^/]+)/([^/]+)\.json$""")?.let { g ->
                resource(req, "workflows/${g[1]}/${g[2]}.json")?.let { Reply(200, it.toByteArray(), "application/json") }
            } ?: m("""^/pages/([\w.-]+\.html)$""")?.let { g ->
                resource(req, "pages/${g[1]}")?.let { Reply(200, it.toByteArray(), "text/html; charset=utf-8") }
            } ?: if (p == "/stand-in/session-key") Reply(200, JsonObject().apply { addProperty("sessionToken", sessionToken) }) else null
            "POST" -> when {
                p.endsWith("/v2/check-session") -> checkSession(req)
                p.endsWith("/v1/getConsentConfig") -> consentConfig(req)
                p.endsWith("/v1/saveConsentConfig") -> saveConsent(req)
                p.endsWith("/v1/liveness") -> upload(req, selfie = true)
                p.endsWith("/v1/ocr") -> upload(req, selfie = false)
                p.endsWith("/analytics/batch") -> analytics(req)
                else -> null
            }
            "PUT" -> m("""/([^/]+)/androidLogs/([^/]+)$""")?.let { g ->
                logUploads["${g[1]}/${g[2]}"] = req.body
                println("[backend] stored log ${g[1]}/${g[2]} (${req.body.size} bytes)")
                Reply(200, ByteArray(0))
            }
            else -> null
        } ?: Reply(404, failure(404, "No such endpoint: ${req.method} $p"))
    }

    private fun failure(code: Int, message: String) = JsonObject().apply {
        addProperty("status", "failure"); addProperty("statusCode", code.toString()); addProperty("error", message)
    }

    private fun success(result: JsonObject) = JsonObject().apply {
        addProperty("status", "success"); addProperty("statusCode", "200"); add("result", result)
    }

    /** A shipped JSON file, with ${baseUrl} turned into this server's address as the client reached it. */
    private fun resource(req: Req, name: String): String? =
        File(resources, name).takeIf { it.isFile }?.readText()?.replace("\${baseUrl}", req.base)

    private fun configFile(req: Req, name: String): Reply? {
        val text = resource(req, name)?.toByteArray() ?: return null
        val etag = "\"" + MessageDigest.getInstance("MD5").digest(text).joinToString("") { "%02x".format(it) } + "\""
        // Only an If-None-Match that equals this exact quoted tag gets the 304; a list of tags or
        // "*", which HTTP also allows in that header, gets the full 200 here.
        if (req.header("If-None-Match") == etag) return Reply(304, ByteArray(0), headers = mapOf("ETag" to etag))
        return Reply(200, text, "application/json", mapOf("ETag" to etag))
    }

    private fun jwtClaims(token: String?): JsonObject? = runCatching {
        val part = token!!.removePrefix("Bearer ").split(".")[1]
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(part.trimEnd('=')))).asJsonObject
    }.getOrNull()

    private fun checkSession(req: Req): Reply {
        val txn = req.header("transactionId") ?: return Reply(400, failure(400, "transactionId header missing"))
        val auth = req.header("Authorization")
        if (auth == null && (req.header("appId") == null || req.header("appKey") == null))
            return Reply(401, failure(401, "No Authorization or appId/appKey header"))
        val exp = jwtClaims(auth)?.get("exp")?.takeIf { it.isJsonPrimitive }?.asLong
        if (exp != null && exp * 1000 < System.currentTimeMillis()) return Reply(401, failure(401, "Session expired"))
        return Reply(200, success(JsonObject().apply {
            addProperty("transactionId", txn); addProperty("sessionStatus", "active")
            addProperty("appId", req.header("appId") ?: jwtClaims(auth)?.get("appId")?.asString)
        }))
    }

    private fun consentConfig(req: Req): Reply {
        val appId = req.header("appId") ?: jwtClaims(req.header("Authorization"))?.get("appId")?.asString
            ?: return Reply(401, failure(401, "No appId or Authorization header"))
        val text = resource(req, "consent/$appId.json") ?: resource(req, "consent/default.json")
            ?: return Reply(404, failure(404, "No consent config for $appId"))
        return Reply(200, success(JsonParser.parseString(text).asJsonObject))
    }

    private fun saveConsent(req: Req): Reply {
        val (session, text) = secure.openJson(String(req.body))
        val consent = JsonParser.parseString(text).asJsonObject.getAsJsonObject("consent")
            ?: return Reply(400, failure(400, "consent missing"))
        val action = consent.getAsJsonObject("userAction")?.get("actionType")?.asString
        val missing = listOfNotNull(
            "timestamp".takeIf { consent["timestamp"]?.asString.isNullOrBlank() },
            "scope".takeIf { (consent["scope"] as? JsonArray)?.isEmpty != false },
            "purpose".takeIf { (consent["purpose"] as? JsonArray)?.isEmpty != false },
            "userAction.actionType".takeIf { action !in setOf("accept", "deny") },
        )
        if (missing.isNotEmpty()) return Reply(400, failure(400, "Invalid consent: ${missing.joinToString()}"))
        val id = UUID.randomUUID().toString()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(consentSecret, "HmacSHA256")) }
        val token = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(mac.doFinal("$id|$action|${consent["timestamp"].asString}".toByteArray()))
        consents[id] = consent
        val reply = success(JsonObject().apply {
            addProperty("consentId", id); addProperty("consentToken", token); addProperty("actionType", action)
        })
        return if (session != null) Reply(200, secure.seal(session, reply.toString()).toByteArray()) else Reply(200, reply)
    }

    private fun analytics(req: Req): Reply {
        val batch = runCatching { JsonParser.parseString(String(req.body)).asJsonObject }.getOrNull()
        val data = batch?.get("data") as? JsonArray ?: return Reply(400, failure(400, "Body must be {\"data\":[...]}"))
        analyticsBatches += batch
        data.forEach { if (it.isJsonObject) analyticsEvents += it.asJsonObject }
        println("[backend] stored ${data.size()} analytics events (${analyticsEvents.size} in total)")
        return Reply(200, success(JsonObject().apply { addProperty("received", data.size()) }))
    }

    /** The liveness (selfie) upload and the OCR (document) upload: plain or encrypted multipart. */
    private fun upload(req: Req, selfie: Boolean): Reply {
        val raw = Multipart.parse(req.header("Content-Type"), req.body)
        if (raw.isEmpty()) return Reply(400, failure(400, "Expected a multipart/form-data body"))
        val (session, parts) = secure.openMultipart(raw)
        val fields = JsonObject().apply { parts.filter { it.fileName == null }.forEach { addProperty(it.name, it.text) } }
        val files = parts.filter { it.fileName != null }.associateBy { it.name }
        val verdict = if (selfie) {
            val box = runCatching {
                JsonParser.parseString(fields["face-coordinates"].asString).asJsonObject
                    .let { c -> IntArray(4) { i -> c[listOf("x1", "y1", "x2", "y2")[i]].asInt } }
            }.getOrNull()
            MediaCheck.selfie(files["image"]?.data, box)
        } else MediaCheck.document(files["image"] ?: files["pdf"] ?: files.values.firstOrNull())
        val requestId = UUID.randomUUID().toString()
        // The client takes the request id from its transactionId header, else from X-HV-Request-Id / metadata.requestId
        val txn = req.header("transactionId")
        val details = verdict.measures.deepCopy().apply {
            if (!selfie) listOf("documentId", "countryId", "barcodeString").forEach { k -> fields[k]?.let { add(k, it) } }
            if (selfie) addProperty("liveFace", if (verdict.retakeCode == null) "yes" else "no")
        }
        val summary = JsonObject().apply {
            addProperty("action", if (verdict.retakeCode == null) "pass" else "retake")
            verdict.retakeMessage?.let { addProperty("retakeMessage", it) }
            add("details", JsonArray().apply {
                verdict.retakeCode?.let { add(JsonObject().apply { addProperty("code", it); addProperty("message", verdict.retakeMessage) }) }
            })
        }
        val response = success(JsonObject().apply { add("details", details); add("summary", summary) }).apply {
            add("metadata", JsonObject().apply { addProperty("requestId", requestId); txn?.let { addProperty("transactionId", it) } })
            files["video"]?.let { v -> UUID.randomUUID().toString().also { media[it] = v.data; addProperty("videoUrl", "${req.base}media/$it") } }
        }
        val signature = secure.sign(files.mapValues { it.value.data }, fields, response, txn ?: requestId)
        val headers = mapOf("X-HV-Request-Id" to requestId, "X-HV-Signature-V2" to signature)
        val body = if (session != null) secure.seal(session, response.toString()) else response.toString()
        return Reply(200, body.toByteArray(), "application/json", headers)
    }

    companion object {
        /** Starts on the port given as the first argument, else -Dhk.backend.port, else 8089, and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("hk.backend.port")?.toInt() ?: 8089
            val standIn = BackendStandIn().start(port)
            println("[backend] session token (RSA public key, Base64 X.509): ${standIn.sessionToken}")
            Thread.currentThread().join()
        }
    }
}
