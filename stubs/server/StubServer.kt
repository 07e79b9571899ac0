// Stand-in for the app's server (not part of the app): a small HTTP server on 127.0.0.1 that answers
// the app's calls under /api/v1 from the in-memory state in StubCore. Start it with
//   mvn -B -q test-compile exec:java -Dexec.mainClass=com.elvazo.stock.stub.StubServerKt \
//       -Dexec.classpathScope=test -Dport=8080 -Dadmin.email=... -Dadmin.password=...
// or in a test: StubServer(email, password).start() and point the app's session at its url.
package com.elvazo.stock.stub

import com.elvazo.stock.api.ApiError
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.DeviceToken
import com.elvazo.stock.api.ErrorCode
import com.elvazo.stock.api.ErrorEnvelope
import com.elvazo.stock.api.FileUploadResponse
import com.elvazo.stock.api.LoginRequest
import com.elvazo.stock.api.OkResponse
import com.elvazo.stock.api.PasswordChange
import com.elvazo.stock.api.PasswordResetResponse
import com.elvazo.stock.api.ProductImportResult
import com.elvazo.stock.api.RefreshRequest
import com.elvazo.stock.api.SignedUrlResponse
import com.elvazo.stock.api.StaffCreated
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.SyncPullResponse
import com.elvazo.stock.api.SyncPushRequest
import com.elvazo.stock.api.SyncPushResponse
import com.elvazo.stock.api.TokenResponse
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.rules.RuleException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.jar.JarFile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The stand-in server: [start] binds 127.0.0.1 (port 0 = a free port); the app puts /api/v1 after [url]. */
class StubServer(private val adminEmail: String, private val adminPassword: String) {
    private var server: EmbeddedServer<*, *>? = null
    private var port = 0
    /** The same server in a class loader without the Android framework jar, on a plain JVM. */
    private var isolated: Any? = null

    fun start(port: Int = 0): StubServer {
        if (plainJvmWithAndroidJar()) {
            val cl = URLClassLoader(classPath().filterNot { "android-all" in it.path }.toTypedArray(), ClassLoader.getPlatformClassLoader())
            val other = cl.loadClass(StubServer::class.java.name).getConstructor(String::class.java, String::class.java)
                .newInstance(adminEmail, adminPassword)
            other.javaClass.getMethod("start", Int::class.javaPrimitiveType).invoke(other, port)
            isolated = other
            return this
        }
        val core = StubCore(adminEmail, adminPassword)
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { routes(core) }
        s.start(wait = false)
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
        return this
    }

    val url: String get() = isolated?.let { it.javaClass.getMethod("getUrl").invoke(it) as String } ?: "http://127.0.0.1:$port"

    fun stop() {
        isolated?.let { it.javaClass.getMethod("stop").invoke(it) }
        isolated = null
        server?.stop(100, 1000)
        server = null
    }

    /**
     * The app's test class path holds the Android framework jar. Under Robolectric its classes work,
     * but a plain JVM can't initialise them, and the HTTP server's logging looks for android.os.Build.
     * (Only looked up here, not initialised, so a later Robolectric test in the same JVM still works.)
     */
    private fun plainJvmWithAndroidJar(): Boolean {
        val loader = javaClass.classLoader
        if (loader.javaClass.name.startsWith("org.robolectric.")) return false
        return runCatching { Class.forName("android.os.Build", false, loader) }.isSuccess
    }

    /** This class path, with the entries of a manifest-only jar (as test runners use) spelled out. */
    private fun classPath(): List<URL> =
        (javaClass.classLoader as? URLClassLoader)?.urLs?.toList()
            ?: System.getProperty("java.class.path").split(File.pathSeparator).filter { it.isNotBlank() }.flatMap { p ->
                val f = File(p)
                val more = if (f.isFile && f.name.endsWith(".jar")) {
                    JarFile(f).use { it.manifest?.mainAttributes?.getValue("Class-Path") }
                        ?.split(" ")?.filter { it.isNotBlank() }?.map { URL(f.toURI().toURL(), it) }
                } else null
                listOf(f.toURI().toURL()) + more.orEmpty()
            }
}

/** Reads -Dport (default 8080), -Dadmin.email and -Dadmin.password, starts the server and blocks. */
fun main() {
    val port = (System.getProperty("port") ?: "8080").toInt()
    val email = System.getProperty("admin.email")
    val password = System.getProperty("admin.password")
    if (email.isNullOrBlank() || password.isNullOrBlank()) {
        System.err.println("Give the first admin: -Dadmin.email=... -Dadmin.password=...")
        kotlin.system.exitProcess(2)
    }
    val s = StubServer(email, password).start(port)
    println("Stand-in server at ${s.url} (API under ${s.url}/api/v1), admin $email")
    Thread.currentThread().join()
}

/** A whole answer: status, bytes and type, and a file name for downloads. */
internal class Reply(val status: Int, val bytes: ByteArray, val type: ContentType, val fileName: String? = null)

internal fun <T> json(ser: KSerializer<T>, value: T, status: Int = 200) =
    Reply(status, apiJson.encodeToString(ser, value).toByteArray(), ContentType.Application.Json)

private fun errorReply(status: Int, code: String, message: String, field: String? = null) =
    json(ErrorEnvelope.serializer(), ErrorEnvelope(ApiError(code, message, field)), status)

private val ok = json(OkResponse.serializer(), OkResponse())

/** A multipart body: its text fields and its one file. */
internal class Form(val fields: Map<String, String>, val fileName: String, val bytes: ByteArray, val mime: String)

private fun Application.routes(core: StubCore) {
    fun <T> locked(f: StubCore.() -> T): T = synchronized(core) { core.f() }

    routing {
        fun Route.on(method: HttpMethod, path: String, h: suspend RoutingContext.() -> Reply) = route(path, method) {
            handle {
                val r = try {
                    h()
                } catch (e: Fail) {
                    errorReply(e.status, e.code, e.message, e.field)
                } catch (e: RuleException) {
                    errorReply(statusOf(e.code), e.code, e.message, e.field)
                } catch (e: SerializationException) {
                    errorReply(400, ErrorCode.VALIDATION, "The request could not be read: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    errorReply(400, ErrorCode.VALIDATION, "The request could not be read: ${e.message}")
                } catch (e: Exception) {
                    errorReply(500, ErrorCode.INVALID_STATE, "The stand-in server failed: $e")
                }
                r.fileName?.let { call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$it\"") }
                call.respondBytes(r.bytes, r.type, HttpStatusCode.fromValue(r.status))
            }
        }
        suspend fun <T> RoutingContext.read(ser: KSerializer<T>): T = apiJson.decodeFromString(ser, call.receiveText())
        fun RoutingContext.me(): Account = locked { user(call.request.headers[HttpHeaders.Authorization]) }
        fun RoutingContext.param(name: String) = call.parameters[name] ?: ""
        fun RoutingContext.query(name: String) = call.request.queryParameters[name]
        suspend fun RoutingContext.form(): Form {
            val fields = HashMap<String, String>()
            var name = "upload"
            var bytes: ByteArray? = null
            var mime = "application/octet-stream"
            call.receiveMultipart(formFieldLimit = 64L * 1024 * 1024).forEachPart { p ->
                when (p) {
                    is PartData.FormItem -> fields[p.name ?: ""] = p.value
                    is PartData.FileItem -> {
                        name = p.originalFileName ?: name
                        p.contentType?.let { mime = it.withoutParameters().toString() }
                        bytes = p.provider().toByteArray()
                    }
                    else -> {}
                }
                p.release()
            }
            return Form(fields, name, bytes ?: fail(ErrorCode.VALIDATION, "Attach a file.", "file"), mime)
        }

        // The download page of the web root, and the signed file links (no token).
        on(HttpMethod.Get, "/") {
            Reply(200, "<html><body><h1>Stock app</h1><p>No release has been published on this server.</p></body></html>".toByteArray(), ContentType.Text.Html)
        }
        on(HttpMethod.Get, "/signed/{id}") {
            val f = locked { signedFile(param("id"), query("sig")) }
            Reply(200, f.bytes, ContentType.parse(f.mime))
        }

        route("/api/v1") {
            on(HttpMethod.Post, "/auth/login") {
                val r = read(LoginRequest.serializer())
                json(TokenResponse.serializer(), locked { login(r) })
            }
            on(HttpMethod.Post, "/auth/refresh") {
                val r = read(RefreshRequest.serializer())
                json(TokenResponse.serializer(), locked { refresh(r.refreshToken) })
            }
            on(HttpMethod.Post, "/auth/logout") {
                val r = read(RefreshRequest.serializer())
                locked { logout(r.refreshToken) }
                ok
            }
            on(HttpMethod.Post, "/auth/password/change") {
                val a = me()
                val r = read(PasswordChange.serializer())
                locked { changePassword(a, r) }
                ok
            }
            on(HttpMethod.Post, "/users") {
                val a = me()
                val r = read(StaffUpsert.serializer())
                json(StaffCreated.serializer(), locked { createStaff(a, r) })
            }
            on(HttpMethod.Post, "/users/{id}/password/reset") {
                val a = me()
                json(PasswordResetResponse.serializer(), PasswordResetResponse(locked { resetPassword(a, param("id")) }))
            }
            on(HttpMethod.Post, "/devices") {
                val a = me()
                val r = read(DeviceToken.serializer())
                locked { devices[r.token] = a.staff.id }
                ok
            }
            on(HttpMethod.Post, "/devices/remove") {
                val r = read(DeviceToken.serializer())
                locked { devices.remove(r.token) }
                ok
            }
            // -Dstub.latest=CODE publishes a release with that version code.
            on(HttpMethod.Get, "/app/latest") {
                System.getProperty("stub.latest")?.toIntOrNull()?.let { v ->
                    json(AppRelease.serializer(), AppRelease(v, "1.$v", locked { now() }, 0))
                } ?: errorReply(404, ErrorCode.NOT_FOUND, "No release has been published.")
            }

            on(HttpMethod.Get, "/sync/pull") {
                val a = me()
                val since = query("since")?.toLongOrNull() ?: 0L
                json(SyncPullResponse.serializer(), locked { pull(a, since) })
            }
            on(HttpMethod.Post, "/sync/push") {
                val a = me()
                val r = read(SyncPushRequest.serializer())
                json(SyncPushResponse.serializer(), locked { push(a, r.ops) })
            }
            on(HttpMethod.Post, "/files") {
                me()
                val f = form()
                json(FileUploadResponse.serializer(), locked { saveFile(f.fileName, f.mime, f.bytes) })
            }
            on(HttpMethod.Get, "/files/{id}") {
                me()
                json(SignedUrlResponse.serializer(), SignedUrlResponse(locked { signFile(param("id")) }))
            }

            on(HttpMethod.Post, "/sales-uploads") {
                val a = me()
                val f = form()
                val loc = f.fields["location_id"].orEmpty()
                json(SalesUpload.serializer(), locked { uploadSales(a.staff, loc, f) })
            }
            on(HttpMethod.Post, "/sales-uploads/{id}/{action}") {
                val a = me()
                json(SalesUpload.serializer(), locked { uploadAction(a.staff, param("id"), param("action")) })
            }
            on(HttpMethod.Patch, "/sales-uploads/{id}/lines/{row}") {
                val a = me()
                val body = apiJson.parseToJsonElement(call.receiveText()).jsonObject
                val pid = body["product_id"]?.jsonPrimitive?.content ?: fail(ErrorCode.VALIDATION, "Choose a product.", "product_id")
                val row = param("row").toIntOrNull() ?: fail(ErrorCode.VALIDATION, "No such row.", "row")
                json(SalesUpload.serializer(), locked { mapRow(a.staff, param("id"), row, pid) })
            }
            on(HttpMethod.Get, "/sales-uploads/{id}/file") {
                me()
                val (name, bytes) = locked { uploadFile(param("id")) }
                Reply(200, bytes, ContentType.Application.OctetStream, name)
            }
            on(HttpMethod.Post, "/products/import") {
                val a = me()
                val f = form()
                val unit = StockUnit.entries.firstOrNull { it.short == f.fields["unit"] || it.name == f.fields["unit"] } ?: StockUnit.CARTON
                val apply = f.fields["apply"] == "true"
                json(ProductImportResult.serializer(), locked { importProducts(a.staff, f, unit, apply, f.fields["sheet"]?.ifBlank { null }) })
            }
            on(HttpMethod.Get, "/reports/{name}") {
                me()
                val name = param("name")
                locked { report(name.substringBefore('.'), name.substringAfter('.', "json")) { query(it) } }
            }
            on(HttpMethod.Get, "/reconciliation") {
                me()
                locked { report("reconciliation", "json") { query(it) } }
            }
        }
    }
}
