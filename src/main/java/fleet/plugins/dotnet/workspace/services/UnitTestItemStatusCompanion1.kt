package fleet.plugins.dotnet.workspace.services
