// Runs in generate-sources (gmavenplus 'execute' resolves dependencies up to test scope first).
//  1. unpacks every AAR dependency to target/aar/<group>_<artifact>/ and puts its classes.jar on Maven's
//     compile/test class paths (the artifact gets a handler that is 'added to the class path');
//  2. makes the unpacked res/ acceptable to Debian's aapt, whose framework-res.apk is API 29:
//     android:X attributes unknown to API 29 are dropped from XML, <item name="android:X"> too, and
//     <attr name="android:X"/> in a declare-styleable becomes the local attr android_X, so that the
//     field R.styleable.Foo_android_X that the library code reads still exists;
//  3. runs aapt once (R.java + R.txt for the app, resources.ap_), then writes for every library package
//     with an R.txt a small R.java holding just that library's symbols with the app's ids (as AGP does);
//  4. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def prop = { String k, String dflt -> session.userProperties[k] ?: project.properties[k] ?: dflt }   // -Dk=v or <properties>
def aapt = prop('android.aapt', 'aapt')
def frameworkRes = prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk')
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def out = new File(target, 'android')
def genDir = new File(target, 'generated-sources/r')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
out.mkdirs()

def run = { List cmd ->
    def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed:\n${text}")
    text
}
def packageOf = { File m -> (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } }

// attributes that the API 29 framework knows
def fwAttrsFile = new File(out, 'framework-attrs.txt')
if (!fwAttrsFile.exists()) {
    def names = (run([aapt, 'dump', 'resources', frameworkRes]) =~ /spec resource 0x[0-9a-f]+ android:attr\/(\w+)/).collect { it[1] }
    fwAttrsFile.text = names.join('\n')
}
def fwAttrs = fwAttrsFile.readLines() as Set
def compatAttrs = new TreeSet()

// rewrites one unpacked res/ in place, returns the android:X attrs it turned into local android_X
def fixRes = { File resDir ->
    def found = new TreeSet()
    resDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def s = f.getText('UTF-8'), o = s
        s = s.replaceAll(/<id\s+name=/, '<item type="id" name=')   // aapt2-only shorthand
        s = s.replaceAll(/\s+android:(\w+)\s*=\s*"[^"]*"/) { all, n -> n in fwAttrs ? all : '' }
        s = s.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { all, n, rest -> n in fwAttrs ? all : '' }
        s = s.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n ->
            if (n in fwAttrs) return all
            found << n
            "<attr name=\"android_${n}\"/>"
        }
        if (s != o) f.setText(s, 'UTF-8')
    }
    found
}

// ---- 1 + 2: AARs ----
def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.extension = 'aar'
aarHandler.language = 'java'
aarHandler.addedToClasspath = true
def libRes = [], libSymbols = new TreeMap<String, Map>()   // package -> ("class/name" -> java type)
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.source')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def dest = new File(dir, e.name)
                dest.parentFile.mkdirs()
                dest.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        def res = new File(dir, 'res')
        new File(dir, 'compat-attrs.txt').text = (res.directory ? fixRes(res) : []).join('\n')
        stamp.text = a.file.path
    }
    compatAttrs.addAll(new File(dir, 'compat-attrs.txt').readLines().findAll { it })
    def jar = new File(dir, 'classes.jar')
    def extraJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (extraJars) {   // libs/*.jar inside the AAR: merge them with classes.jar into one jar
        def merged = new File(dir, 'classes-merged.jar')
        if (!merged.exists()) {
            def seen = new HashSet()
            new java.util.zip.ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
                ([jar] + extraJars).each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                            zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                            zos << z.getInputStream(e)
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        jar = merged
    }
    a.file = jar
    a.artifactHandler = aarHandler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) libRes << res
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        def syms = libSymbols.computeIfAbsent(packageOf(new File(dir, 'AndroidManifest.xml'))) { [:] }
        rTxt.eachLine { l -> def m = l =~ /^(int\[\]|int) (\w+) (\w+) /; if (m) syms["${m[0][2]}/${m[0][3]}"] = m[0][1] }
    }
}

// local stand-ins for android:X attrs that API 29 lacks
def compatRes = new File(out, 'compat-res')
compatRes.deleteDir()
new File(compatRes, 'values').mkdirs()
new File(compatRes, 'values/compat_attrs.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    compatAttrs.collect { "    <attr name=\"android_${it}\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n" }.join('') +
    '</resources>\n'

// ---- 3: aapt (app R.java + R.txt + resources.ap_), then a small R.java per library package ----
def appPackage = packageOf(manifest)
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(out, 'resources.ap_')
// R goes to the packages the code imports, not the manifest package: org.welverio.MyChart holds the
// hand-written R$raw / R$xml classes, and an org.welverio.MyChart.R would clash with them
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--output-text-symbols', out,
           '--custom-package', prop('android.rPackage', appPackage), '--extra-packages', prop('android.rExtraPackages', ''),
           '-M', manifest, '-I', frameworkRes, '-J', genDir, '-F', apk]
if (appRes.directory) cmd += ['-S', appRes]
cmd += ['-S', compatRes]
libRes.each { cmd += ['-S', it] }
def t0 = System.currentTimeMillis()
run(cmd)
// like AGP: a library's R holds the symbols of its own R.txt, with the app's ids
def appSymbols = [:]   // "class/name" -> [javaType, value]
new File(out, 'R.txt').eachLine { l ->
    def m = l =~ /^(int\[\]|int) (\w+) (\w+) (.*)$/
    if (m) appSymbols["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]]
}
libSymbols.remove(appPackage)
def missing = []
libSymbols.each { pkg, syms ->
    def byClass = new TreeMap<String, List>()
    syms.each { key, type ->
        def (cls, name) = key.split('/')
        def v = appSymbols[key]
        if (v == null) {   // e.g. biometric 1.1.0's R.txt lists symbols of the older appcompat it was built with
            missing << "${pkg}:${key}"
            v = type == 'int[]' ? ['int[]', '{ }'] : ['int', '0']
        }
        byClass.computeIfAbsent(cls) { [] } << "        public static final ${v[0]} ${name} = ${v[1]};"
    }
    def f = new File(genDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package ${pkg};\n\npublic final class R {\n" + byClass.collect { cls, lines ->
        "    public static final class ${cls} {\n" + lines.join('\n') + "\n    }\n" }.join('') + "}\n"
}
if (missing) log.info("R: ${missing.size()} library symbols have no resource (set to 0): ${missing.take(5).join(', ')}${missing.size() > 5 ? ', ...' : ''}")
log.info("aapt: ${libRes.size()} library res dirs, R for ${libSymbols.size()} library packages, ${System.currentTimeMillis() - t0} ms")
project.addCompileSourceRoot(genDir.path)
// the server replacement (stubs/) is compiled into the tests, which start it in-process
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

// ---- 4: Robolectric test config ----
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
