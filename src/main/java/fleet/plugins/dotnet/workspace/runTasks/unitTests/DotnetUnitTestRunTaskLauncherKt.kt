/*
 * Provides a channel-scoped helper and a conversion from an integer to a test id made of its
 * decimal text, e.g. 42 becomes "42".
 */
@file:JvmName("DotnetUnitTestRunTaskLauncherKt")

package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.run.api.test.LocalTestId

import kotlinx.coroutines.channels.ReceiveChannel

internal inline fun <T, R> ReceiveChannel<T>.useReceive(block: (ReceiveChannel<T>) -> R): R {
  try {
    return block(this)
  }
  finally {
    // Sits in finally, so the channel is cancelled whether block returns or throws.
    cancel()
  }
}

internal val Int.testId: LocalTestId get() = LocalTestId(toString())
