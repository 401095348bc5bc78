// Run by gmavenplus at `initialize`. Maven cannot resolve an AndroidX graph (its POMs name AARs without a type),
// so the AARs are declared with every transitive dependency excluded and this script resolves their graph the
// way Gradle does: one node per group:artifact, the highest requested version wins, a POM's dependencyManagement
// raises the versions it names, the project's dependencyManagement pins. Every AAR's classes (and libs/*.jar)
// then go on the compile and test class paths; one Debian `aapt package` run makes R for the app and every
// library, and resources.ap_ and test_config.properties let Robolectric load them.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def fetch = { String ga, String v, String ext ->
    def (g, a) = ga.split(':')
    system.resolveArtifact(session.repositorySession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
}
def descriptors = [:]
def dependencies = { String ga, String v ->
    def (g, a) = ga.split(':')
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        system.readArtifactDescriptor(session.repositorySession,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'jar', v), repos, null))
    }
}
def key = { "${it.groupId}:${it.artifactId}".toString() }
def exact = { String v -> v ==~ /[\[(].*/ ? v.replaceAll(/[\[\]()\s]/, '').split(',')[0] : v }
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def onPath = { it.scope in ['', 'compile', 'runtime'] && !it.optional }

def pins = project.dependencyManagement?.dependencies?.collectEntries { [(key(it)): it.version] } ?: [:]
def maven = project.artifacts.findAll { it.type != 'aar' }.collectEntries { [(key(it)): it] }
def roots = project.artifacts.findAll { it.type == 'aar' }.collect { [key(it), it.baseVersion, it.scope] }

// 1. Versions: raise to the highest request or constraint until nothing changes.
def version = maven.collectEntries { ga, art -> [(ga): art.baseVersion] }
def constraints = [:]
def queue = [] as LinkedList
def want = { String ga, String v -> // a constraint on a multiplatform root holds for its -android/-jvm part too
    v = pins[ga] ?: [v, constraints[ga], constraints[ga - ~/-(android|jvm)$/]].findAll().max { new ComparableVersion(it) }
    if (newer(v, version[ga])) { version[ga] = v; queue << ga }
}
queue.addAll(maven.keySet())
roots.each { want(it[0], it[1]) }
while (queue) {
    def ga = queue.poll()
    def result = dependencies(ga, version[ga])
    result.managedDependencies.findAll(onPath).each {
        def c = key(it.artifact), v = exact(it.artifact.version)
        if (newer(v, constraints[c])) constraints[c] = v
        [c, "$c-android", "$c-jvm"]*.toString().findAll { version[it] != null }.each { want(it, v) }
    }
    if (maven[ga]?.baseVersion != version[ga]) { // else Maven resolved what it needs
        result.dependencies.findAll(onPath).each { want(key(it.artifact), exact(it.artifact.version)) }
    }
}

// 2. The graph at those versions; a node reachable from a compile-scope root is compile, the rest test.
def scope = [:]
def visit
visit = { String ga, String s ->
    if (scope[ga] == 'compile' || scope[ga] == s) return
    scope[ga] = s
    if (maven[ga]?.baseVersion == version[ga]) return
    dependencies(ga, version[ga]).dependencies.findAll(onPath).each { visit(key(it.artifact), s) }
}
roots.each { visit(it[0], it[2]) }

// 3. Fetch each node by its packaging; unzip AARs; hand every jar to Maven.
def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = new LinkedHashSet(project.artifacts.findAll { it.type != 'aar' })
def libraries = []
scope.each { ga, s ->
    def v = version[ga]
    if (maven[ga]?.baseVersion == v) return
    if (artifacts.remove(maven[ga]) && maven[ga].scope != 'test') s = 'compile'
    def packaging = (fetch(ga, v, 'pom').text =~ /<packaging>\s*(\w+)/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def (g, a) = ga.split(':')
    def add = { File f, String classifier -> artifacts << new MavenArtifact(g, a, v, s, 'jar', classifier, handler).tap { file = f } }
    if (packaging != 'aar') { add(fetch(ga, v, 'jar'), null); return }
    def dir = new File(target, "aar/$a-$v")
    new ZipFile(fetch(ga, v, 'aar')).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
    }
    [new File(dir, 'classes.jar'), *(new File(dir, 'libs').listFiles() ?: [])].findAll { it.isFile() }
            .eachWithIndex { f, i -> add(f, i ? "lib$i" : null) }
    def r = new File(dir, 'R.txt')
    if (r.isFile() && r.text.trim()) {
        libraries << [package: (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1], res: new File(dir, 'res')]
    }
}
project.resolvedArtifacts = artifacts

// 4. R and resources. Debian's aapt is aapt1 with API 29 framework resources: patch the AARs' copies.
libraries*.res.findAll { it.isDirectory() }.each { res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.text
        def fixed = text.replaceAll(/<id name=/, '<item type="id" name=')
                .replaceAll(/<(attr|item)\s[^>]*name="android:(lStar|fontVariationSettings|ttcIndex)"[^>]*?(\/>|>[^<]*<\/\1>)/, '')
                .replaceAll(/\s+android:(lStar|fontVariationSettings|ttcIndex)="[^"]*"/, '')
        if (fixed != text) f.text = fixed
    }
}
def main = new File(project.basedir, 'src/main')
def manifest = new File(main, 'AndroidManifest.xml'), appRes = new File(main, 'res'), assets = new File(main, 'assets')
def apk = new File(target, 'resources.ap_'), sources = new File(target, 'generated-sources/r')
sources.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk, '-J', sources]
([appRes] + libraries*.res).findAll { it.isDirectory() }.each { cmd += ['-S', it] }
if (assets.isDirectory()) cmd += ['-A', assets]
def packages = libraries*.package.unique()
if (packages) cmd += ['--extra-packages', packages.join(':')]
def aapt = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def output = aapt.inputStream.text
if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")

def classes = new File(project.build.outputDirectory)
classes.mkdirs()
def javaFiles = []
sources.eachFileRecurse { if (it.name.endsWith('.java')) javaFiles << it.path }
if (ToolProvider.systemJavaCompiler.run(null, null, null, '-nowarn', '-d', classes.path, *javaFiles) != 0) {
    throw new IllegalStateException('javac of R failed')
}

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]
config.text = """android_merged_manifest=$manifest.absolutePath
android_resource_apk=$apk.absolutePath
android_custom_package=$appPackage
""" + (assets.isDirectory() ? "android_merged_assets=$assets.absolutePath\n" : '')
log.info("Android: ${scope.size()} graph nodes, ${libraries.size()} libraries with resources, ${javaFiles.size()} R classes")
