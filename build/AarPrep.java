/*
 * Prepares an Android build for plain JVM unit tests from five arguments: targetDir, appManifest,
 * appResDir, aapt and frameworkResApk. main walks the main AARs in sorted order, copies their
 * compiled classes and unpacks their resources, and builds one aapt command that gets an -S for
 * each library. It then copies the classes of test-only AARs and runs aapt once to generate R
 * sources and a resource apk. Last, it writes the properties that point Robolectric at that apk,
 * the manifest and the app package. unzip reads each archive whole into a map, so all work on an
 * AAR happens in memory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Run by exec-maven-plugin after copy-dependencies put the AARs in target/aar/{main,test}: copies
 * their classes into target/classes (test-only ones into target/test-classes), runs aapt for R of the
 * app and each library and for Robolectric's resource apk, and writes Robolectric's test_config.
 * args: targetDir appManifest appResDir aapt frameworkResApk
 */
public class AarPrep {
  public static void main(String[] a) throws Exception {
    Path target = Paths.get(a[0]), manifest = Paths.get(a[1]).toAbsolutePath();
    // The app's res directory is the first -S, and library directories are appended after it in
    // the loop; -m puts each R file in its package directory under -J.
    List<String> cmd = new ArrayList<>(List.of(a[3], "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(), "-I", a[4], "-S", a[2]));
    // main records AAR file names so test AARs with the same name are skipped later; pkgs is a
    // LinkedHashSet, so each library package is listed once, in first-seen order.
    Set<String> main = new HashSet<>(), pkgs = new LinkedHashSet<>();
    for (Path aar : aars(target.resolve("aar/main"))) {
      Map<String, byte[]> files = unzip(Files.readAllBytes(aar));
      main.add(aar.getFileName().toString());
      copyClasses(files, target.resolve("classes"));
      // Each AAR's resources go under target/aar/res/<aar file name>, so two libraries never share
      // a directory.
      Path res = target.resolve("aar/res").resolve(aar.getFileName().toString());
      for (Map.Entry<String, byte[]> f : files.entrySet())
        if (f.getKey().startsWith("res/") && !f.getKey().endsWith("/")) {
          // substring(4) strips the "res/" prefix, so res/values/values.xml becomes
          // <res>/values/values.xml; entries ending in "/" are directory entries and are skipped.
          Path out = res.resolve(f.getKey().substring(4));
          Files.createDirectories(out.getParent());
          Files.write(out, f.getValue());
        }
      // Only an AAR that had at least one resource file adds an -S and an extra package, and only
      // then is its manifest read.
      if (Files.isDirectory(res)) {
        cmd.addAll(List.of("-S", res.toString()));
        pkgs.add(packageOf(new String(files.get("AndroidManifest.xml"))));
      }
    }
    // A test AAR whose file name matches a main one was already copied into classes, so only
    // test-only libraries land in test-classes.
    for (Path aar : aars(target.resolve("aar/test")))
      if (!main.contains(aar.getFileName().toString())) copyClasses(unzip(Files.readAllBytes(aar)), target.resolve("test-classes"));
    String appPkg = packageOf(Files.readString(manifest));
    // The app's R already comes from the manifest's package given with -M, so that package is
    // taken out of the extra list.
    pkgs.remove(appPkg);
    Path gen = Files.createDirectories(target.resolve("generated-sources/r")), apk = target.resolve("resources.ap_").toAbsolutePath();
    // --extra-packages takes a colon-separated list: libraries a.b and c.d give "a.b:c.d", and an
    // R is written for each under the -J directory.
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--extra-packages", String.join(":", pkgs)));
    // inheritIO sends aapt's output to the build log; a non-zero exit stops the build with the
    // full command in the message.
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    // Placed under test-classes so it is on the test classpath; the apk and manifest paths are
    // absolute, so tests started from any working directory can read them.
    Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest + "\nandroid_custom_package=" + appPkg + "\n");
  }

  static List<Path> aars(Path dir) throws IOException {
    // A missing directory, such as aar/test when no test AARs were copied, gives an empty list
    // rather than an error.
    if (!Files.isDirectory(dir)) return List.of();
    // Sorting fixes the order of the -S arguments and of class copying; a class that is in two
    // AARs ends up as the copy from the AAR that sorts last.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
  }

  static String packageOf(String manifest) {
    // The first package="..." anywhere in the text wins; the XML is not parsed.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
    if (!m.find()) throw new IllegalStateException("no package in manifest");
    return m.group(1);
  }

  static Map<String, byte[]> unzip(byte[] zip) throws IOException {
    // TreeMap keeps the entries sorted by name, and a name repeated in the archive keeps its last
    // content.
    Map<String, byte[]> files = new TreeMap<>();
    try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) files.put(e.getName(), z.readAllBytes());
    }
    return files;
  }

  /** Classes of the AAR's classes.jar and libs/*.jar. */
  static void copyClasses(Map<String, byte[]> aar, Path out) throws IOException {
    for (Map.Entry<String, byte[]> jar : aar.entrySet())
      if (jar.getKey().equals("classes.jar") || jar.getKey().startsWith("libs/") && jar.getKey().endsWith(".jar"))
        for (Map.Entry<String, byte[]> f : unzip(jar.getValue()).entrySet())
          if (f.getKey().endsWith(".class") && !f.getKey().startsWith("META-INF/")) {
            // Entry names are paths such as a/b/C.class, so resolving them against out gives the
            // package directory layout a classpath expects.
            Path file = out.resolve(f.getKey());
            Files.createDirectories(file.getParent());
            Files.write(file, f.getValue());
          }
  }
}
