// The Android build steps that Maven lacks, run by gmavenplus at initialize:
// 1. each AAR dependency is unpacked to target/aars/<group>.<name>/, and its classes.jar (with libs/*.jar)
//    merged into target/aars/<group>.<name>.jar, which then stands for the artifact on every class path;
// 2. Debian's aapt links src/main/res with the AARs' resources (their copies rewritten where aapt v1
//    rejects aapt2-only syntax) into target/resources.ap_, and writes an R class for each library package;
// 3. Robolectric's com/android/tools/test_config.properties goes to target/test-classes;
// 4. target/classpath.txt holds the test class path, for the start.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

File base = project.basedir
File target = new File(project.build.directory)
File aars = new File(target, 'aars')
File generated = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')

def unzip = { File zip, File dir ->
    dir.deleteDir()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            File f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def merge = { List<File> jars, File out ->
    Set<String> seen = []
    new ZipOutputStream(out.newOutputStream()).withCloseable { zip ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory || !seen.add(e.name)) return
                    zip.putNextEntry(new ZipEntry(e.name))
                    zip << z.getInputStream(e)
                    zip.closeEntry()
                }
            }
        }
    }
}

// aapt v1 reads neither aapt2's <macro> (its uses are expanded), <id/> and format= on android: attributes, nor percent dimens,
// attributes named twice in one declare-styleable, or @id/ names that no @+id declared first.
def rewrite = { File res ->
    Map<String, String> macros = [:]
    res.eachFileRecurse { File f ->
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            (f.getText('UTF-8') =~ /(?s)<macro name="([^"]*)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
    res.eachFileRecurse { File f ->
        if (!f.name.endsWith('.xml')) return
        String text = f.getText('UTF-8')
        String old = text
        while (text.contains('@macro/')) text = text.replaceAll(/@macro\/(\w+)/) { macros[it[1]] }
        if (f.parentFile.name.startsWith('values')) {
            text = text.replaceAll(/(?s)<macro\b.*?<\/macro>/, '')
                .replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/(<attr name="android:[^"]*") format="[^"]*"/, '$1')
                .replaceAll(/<attr format="[^"]*" (name="android:)/, '<attr $1')
                .replaceAll(/<dimen name="([^"]*)">([0-9.]+)%<\/dimen>/, '<item name="$1" type="dimen" format="float">$2</item>')
            text = text.replaceAll(/(?s)<declare-styleable\b.*?<\/declare-styleable>/) { String styleable ->
                Set<String> names = []
                styleable.replaceAll(/<attr name="([^"]*)"\s*\/>/) { names.add(it[1]) ? it[0] : '' }
            }
        } else {
            text = text.replace('"@id/', '"@+id/')
        }
        if (text != old) f.write(text, 'UTF-8')
    }
}

aars.mkdirs()
List<File> inputs = [manifest, new File(base, 'build/android.groovy')]
List<File> resDirs = [appRes]
List<String> packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    String name = "${artifact.groupId}.${artifact.artifactId}"
    File dir = new File(aars, name)
    File jar = new File(aars, "${name}.jar")
    if (!jar.exists() || jar.lastModified() < artifact.file.lastModified()) {
        unzip(artifact.file, dir)
        if (new File(dir, 'res').exists()) rewrite(new File(dir, 'res'))
        List<File> jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        merge(jars.findAll { it.exists() }, jar)
    }
    artifact.file = jar
    inputs << jar
    artifact.artifactHandler.addedToClasspath = true
    File res = new File(dir, 'res')
    if (res.exists()) resDirs << res
    File rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

appRes.eachFileRecurse { inputs << it }
if (!apk.exists() || inputs.any { it.lastModified() > apk.lastModified() }) {
    generated.deleteDir()
    generated.mkdirs()
    List<String> command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
                            '-M', manifest.path, '-I', new File(target, 'android-link.jar').path,
                            '-J', generated.path, '-F', apk.path,
                            '--custom-package', packages[0], '--extra-packages', packages.drop(1).join(':')]
    resDirs.each { command += ['-S', it.path] }
    Process process = command.execute()
    process.consumeProcessOutput(System.out, System.err)
    if (process.waitFor() != 0) {
        apk.delete()
        throw new IllegalStateException('aapt failed')
    }
}
project.addCompileSourceRoot(generated.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)

File testClasses = new File(project.build.testOutputDirectory)
File config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=com.obvoza.cmtv
"""
new File(target, 'classpath.txt').text = ([testClasses.path, project.build.outputDirectory] +
        project.artifacts.collect { it.file.path }).join(File.pathSeparator)
