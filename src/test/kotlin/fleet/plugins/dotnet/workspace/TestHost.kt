package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.Db
import fleet.common.fs.ProjectRootTag
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.hostSettings
import fleet.host.HostSession
import fleet.host.address
import fleet.api.ProjectRootId
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import fleet.workspace.topology.workspaceServiceRegistrations
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.nio.file.Files

/** A fresh folder for one test. */
fun tempFolder(): File = Files.createTempDirectory("dotnet-workspace").toFile()

/** A folder with the README's example solution: Demo.sln, App (net8.0) and App.Tests (xunit). */
fun exampleSolution(): File = tempFolder().also { File("example").copyRecursively(it) }

/** An executable that prints its arguments, to stand where `dotnet` would be. */
fun echoExecutable(dir: File = tempFolder(), name: String = "dotnet"): File =
  File(dir, name).apply {
    writeText("#!/bin/sh\necho \"$name $*\"\n")
    setExecutable(true)
  }

/** Runs [body] against the plug-in loaded on a fresh host stand-in, with [folder] opened when given. */
fun withHost(folder: File? = null, smartMode: Boolean = true, settings: String = "{}", body: suspend HostSession.() -> Any?): Unit = runBlocking {
  Db.clear()
  workspaceServiceRegistrations.clear()
  hostSettings.clear()
  hostSettings.putAll(Json.parseToJsonElement(settings).jsonObject)
  val session = HostSession(this, smartMode)
  try {
    withTimeout(60_000) {
      folder?.let { session.open(it) }
      session.body()
    }
  }
  finally {
    session.pluginScope.coroutineContext[kotlinx.coroutines.Job]!!.cancelAndJoin()
  }
}

/** Waits until [query] gives a value. */
suspend fun <T : Any> eventually(query: () -> T?): T = withTimeout(30_000) { waitForNotNull(query) }

/** A content root for [folder] that no solution search was run for. */
suspend fun newRoot(folder: File): SharedProjectRootEntity = change {
  new(SharedProjectRootEntity::class) {
    id = ProjectRootId(UID.random().id)
    fileAddress = folder.address()
    tag = ProjectRootTag("resharper-content-root")
    active = true
  }
}

/** All the text of a channel of blobs. */
suspend fun ReceiveChannel<Blob>.text(): String = buildString { for (blob in this@text) append(blob.bytes.decodeToString()) }

suspend fun RunOutput.stdout(): String = execApiProcess.stdout.text()

suspend fun RunOutput.stderr(): String = execApiProcess.stderr.text()
