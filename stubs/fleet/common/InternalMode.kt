// Stand-in for the host IDE's API: internal mode switch.
package fleet.common

/** True when the system property `fleet.internal.mode` is true. */
fun isInternalMode(): Boolean = System.getProperty("fleet.internal.mode").toBoolean()
