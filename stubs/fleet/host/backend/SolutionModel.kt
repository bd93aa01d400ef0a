// Stand-in for the .NET language backend: what it reads from a solution's .sln and .csproj files.
package fleet.host.backend

import java.io.File

/** A project of the solution: its file, MSBuild name (solution folders included) and build facts. */
class ProjectModel(val file: File, val msBuildName: String) {
  private val text = if (file.isFile) file.readText() else ""

  /**
   * Frameworks come only from a literal tag in this file's text, while MSBuild also applies
   * imported files such as Directory.Build.props, conditions and $(...) properties.
   */
  val frameworks: List<String> =
    (tag("TargetFrameworks") ?: tag("TargetFramework")).orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }

  /**
   * A value such as $(MSBuildProjectName) stays as written here, while MSBuild expands it.
   */
  val assemblyName: String = tag("AssemblyName") ?: file.nameWithoutExtension

  val isTestProject: Boolean = Regex("""Include="(xunit|NUnit|MSTest\.TestFramework|Microsoft\.NET\.Test\.Sdk)"""", RegexOption.IGNORE_CASE).containsMatchIn(text)

  /** The assembly a build for [framework] writes, as `bin/<configuration>/<framework>/<name>.dll`. */
  fun outputPath(configuration: String, framework: String?): File? {
    val target = framework ?: frameworks.firstOrNull() ?: return null
    // MSBuild honours OutputPath and AppendTargetFrameworkToOutputPath set in the project, but
    // this path ignores both.
    return File(file.parentFile, "bin/$configuration/$target/$assemblyName.dll")
  }

  private fun tag(name: String): String? = Regex("<$name>\\s*([^<]*?)\\s*</$name>").find(text)?.groupValues?.get(1)
}

/** A solution: a .sln with its projects and configuration|platform pairs, or a lone project file. */
class SolutionModel(val file: File) {
  val projects: List<ProjectModel>
  val configurations: List<String>
  val platforms: List<String>

  init {
    if (file.extension.equals("sln", ignoreCase = true)) {
      val lines = file.readLines()
      val entries = lines.mapNotNull { projectLine.find(it) }.map { it.groupValues }
      val names = entries.associate { it[3] to it[1] }
      val parents = lines.mapNotNull { nestedLine.find(it) }.associate { it.groupValues[1] to it.groupValues[2] }
      fun path(guid: String): String = listOfNotNull(parents[guid]?.let(::path), names[guid]).joinToString("\\")
      projects = entries.filter { it[2].endsWith("proj", ignoreCase = true) }
        .map { ProjectModel(File(file.parentFile, it[2].replace('\\', '/')), path(it[3])) }
      val pairs = lines.dropWhile { "SolutionConfigurationPlatforms" !in it }.drop(1).takeWhile { "EndGlobalSection" !in it }
        .mapNotNull { it.substringBefore('=').trim().split('|').takeIf { p -> p.size == 2 } }
      configurations = pairs.map { it[0] }.distinct().ifEmpty { listOf("Debug", "Release") }
      platforms = pairs.map { it[1] }.distinct().ifEmpty { listOf("Any CPU") }
    }
    else {
      projects = listOf(ProjectModel(file, file.nameWithoutExtension))
      configurations = listOf("Debug", "Release")
      platforms = listOf("AnyCPU")
    }
  }

  fun project(projectFile: File): ProjectModel? = projects.firstOrNull { it.file.canonicalFile == projectFile.canonicalFile }

  private companion object {
    val projectLine = Regex("""^Project\("\{[^}]*}"\)\s*=\s*"([^"]*)",\s*"([^"]*)",\s*"(\{[^}]*})"""")
    val nestedLine = Regex("""^\s*(\{[^}]*})\s*=\s*(\{[^}]*})\s*$""")
  }
}

/** A test method found in a test project's sources by its [Fact]/[Theory]/[Test]/[TestMethod] attribute. */
class TestModel(val project: ProjectModel, val namespace: String, val className: String, val method: String, val file: File, val line: Int) {
  val fullName: String get() = listOf(namespace, className, method).filter { it.isNotEmpty() }.joinToString(".")
}

private val testAttribute = Regex("""\[\s*(Fact|Theory|Test|TestCase|TestMethod|DataTestMethod)\b""")
private val methodName = Regex("""\b(?:void|Task)\s+(\w+)\s*\(""")

fun discoverTests(project: ProjectModel): List<TestModel> {
  val dir = project.file.parentFile ?: return emptyList()
  return dir.walkTopDown().onEnter { it.name != "bin" && it.name != "obj" }.filter { it.extension == "cs" }.sortedBy { it.path }.flatMap { source ->
    val lines = source.readLines()
    val namespace = lines.firstNotNullOfOrNull { Regex("""^\s*namespace\s+([\w.]+)""").find(it)?.groupValues?.get(1) }.orEmpty()
    var className = ""
    var pending = false
    lines.mapIndexedNotNull { index, line ->
      Regex("""\bclass\s+(\w+)""").find(line)?.let { className = it.groupValues[1] }
      if (testAttribute.containsMatchIn(line)) pending = true
      val method = if (pending) methodName.find(line)?.groupValues?.get(1) else null
      if (method != null) {
        pending = false
        TestModel(project, namespace, className, method, source, index + 1)
      }
      else null
    }
  }.toList()
}
