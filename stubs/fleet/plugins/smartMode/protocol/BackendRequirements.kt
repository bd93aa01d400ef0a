// Stand-in for the host IDE's API: what a language backend asks of its host.
package fleet.plugins.smartMode.protocol

class BackendRequirements
