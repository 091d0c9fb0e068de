// Build helper for a plain-Maven Android (Robolectric) build. Runs with the JDK's single-file
// source launcher (java AndroidResources.java key=value ...), started by exec-maven-plugin.
//
// What it does, in order:
//  1. AAR classes: unpacks classes.jar (and libs/*.jar) of every AAR that Maven resolved
//     (lists written by dependency:build-classpath) into target/classes (main AARs) or
//     target/test-classes (test-only AARs), so kotlinc, javac and surefire see them.
//  2. Library resources: copies each AAR's res/ into <work>/lib-res/NNN-name/res and makes it
//     digestible for Debian's aapt (Android 10) and its API-29 framework-res.apk:
//     <id name=".."/> becomes <item type="id" name=".."/>, and anything that points at a
//     framework attribute/resource that API 29 lacks (android:lStar, @android:color/system_*)
//     is dropped (listed in <work>/dropped-library-resources.txt). Library assets go to
//     <work>/assets. <work> is target/android/work in the pom.
//  3. App resources: copies src/main/res and, unless res/values/public.xml exists, writes one
//     from the hand-written R.java so aapt gives every resource exactly the id R.java has.
//  4. Runs aapt package: resources APK (<work>/resources.ap_) plus R.java for every
//     library package (--extra-packages) into target/generated-sources/aapt. aapt's R.java for
//     the app package is NOT compiled; it is compared with the hand-written R.java instead, and
//     any id that differs fails the build.
//  5. Writes com/android/tools/test_config.properties (what Robolectric reads) into
//     target/test-classes: android_resource_apk, android_merged_manifest, android_custom_package.
//     The manifest Robolectric sees is src/main/AndroidManifest.xml plus, if present, the
//     <application> children of src/test/AndroidManifest.xml (e.g. the ComponentActivity that
//     createComposeRule() launches). Library manifests are not merged.
// Skips all of it when nothing it reads has changed since the last run.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All members are static; main fills opt before anything else runs, because frameworkSymbols and
 * the other helpers that call o() read their aapt and framework paths from it.
 */
public class AndroidResources {
    /**
     * The namespace URI, not the prefix, is what sanitizeAttributes compares, so an attribute
     * counts as a framework attribute even if a library XML binds that namespace to another
     * prefix.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Arguments as given on the command line; a key given twice keeps its last value, and
     * insertion order is kept.
     */
    static Map<String, String> opt = new LinkedHashMap<>();
    /**
     * Filled by copyLibRes and sanitizeAttributes while the AAR loop runs, then written to
     * dropped-library-resources.txt, so main writes it only after the last AAR has been processed.
     */
    static List<String> dropped = new ArrayList<>();   // what the aapt-1 sanitizer removed

    /**
     * Looks up a required argument; a missing key stops the run with its name instead of failing
     * later on a null path.
     */
    static String o(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=' only, so a value may itself hold '=': "res=a=b"
        // gives key res and value a=b.
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        Path work = Paths.get(o("work"));
        Path mainClasses = Paths.get(o("mainClasses")), testClasses = Paths.get(o("testClasses"));
        Path manifest = Paths.get(o("manifest")).toAbsolutePath(), appRes = Paths.get(o("res"));
        Path appAssets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
        Path testManifest = Paths.get(opt.getOrDefault("testManifest", "src/test/AndroidManifest.xml"));
        Path rJava = Paths.get(o("rJava")), genSrc = Paths.get(o("genSrc"));
        // Absolute, because this path is stored in the properties file and read by a process whose
        // working directory is not known here.
        Path apk = work.resolve("resources.ap_").toAbsolutePath();
        Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");
        // Both lists are sorted, so the NNN numbering of lib-res directories and the fingerprint
        // text come out the same on every run with the same inputs.
        List<Path> mainAars = readList(Paths.get(o("mainAars")));
        List<Path> allAars = readList(Paths.get(o("allAars")));
        // Membership in this set decides whether an AAR's classes go to target/classes or
        // target/test-classes, and it is also written into the fingerprint.
        Set<Path> mainSet = new HashSet<>(mainAars);

        // ---- up-to-date check -------------------------------------------------------------
        StringBuilder fp = new StringBuilder(String.join(" ", args)).append('\n');
        // Each AAR contributes its path, size, modification time and scope, so moving an AAR from
        // test to main scope alone is enough to force a rerun.
        for (Path p : allAars) fp.append(stamp(p)).append(mainSet.contains(p) ? " main\n" : " test\n");
        // Files are walked in sorted order so the fingerprint does not depend on directory listing
        // order; a missing directory adds nothing.
        for (Path root : List.of(appRes, appAssets))
            if (Files.isDirectory(root))
                try (Stream<Path> s = Files.walk(root)) {
                    s.filter(Files::isRegularFile).sorted().forEach(p -> fp.append(stamp(p)).append('\n'));
                }
        // stamp gives "path missing" for an absent file, so creating a test manifest later still
        // changes the fingerprint.
        fp.append(stamp(manifest)).append('\n').append(stamp(rJava)).append('\n').append(stamp(testManifest)).append('\n');
        // The script's own file is stamped too, so editing this helper reruns everything.
        fp.append(stamp(Paths.get(o("self")))).append('\n');
        Path fpFile = work.resolve("fingerprint.txt");
        String fingerprint = sha(fp.toString());
        // work is wiped before each full run and classes.done is written only after every jar is
        // unpacked, so a run cut short before that point is never taken as up to date.
        boolean outputsThere = Files.exists(apk) && Files.exists(testConfig) && Files.isDirectory(genSrc)
                && Files.exists(work.resolve("classes.done"));
        if (outputsThere && Files.exists(fpFile) && Files.readString(fpFile).equals(fingerprint)) {
            System.out.println("[android] resources and AAR classes are up to date");
            return;
        }
        // Both tool checks come before deleteTree, so a missing aapt or framework APK leaves the
        // previous outputs in place.
        if (!Files.isRegularFile(Paths.get(o("framework"))))
            throw new IllegalStateException(o("framework") + " is missing: apt-get install aapt android-framework-res");
        try {
            // Only proves the binary can be started; its exit status is ignored and only an
            // IOException from start() is reported.
            new ProcessBuilder(o("aapt"), "version").redirectErrorStream(true).start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + o("aapt") + ": apt-get install aapt android-framework-res", e);
        }
        // Wiping work also deletes fingerprint.txt and R.java files of libraries no longer
        // resolved; classes already unpacked into the class directories are not removed.
        deleteTree(work);
        deleteTree(genSrc);
        Files.createDirectories(work);
        Files.createDirectories(genSrc);

        // ---- 1. AAR classes, 2. library res/assets ---------------------------------------
        Set<String> fwSymbols = frameworkSymbols();
        List<Path> libResDirs = new ArrayList<>();
        Set<String> extraPackages = new TreeSet<>();
        Path libAssets = work.resolve("assets");
        // n numbers each AAR in sorted order; index 7 for foo-1.0.aar gives
        // lib-res/007-foo-1.0/res. files counts the entries unjar writes.
        int n = 0, files = 0;
        for (Path aar : allAars) {
            Path dest = mainSet.contains(aar) ? mainClasses : testClasses;
            Path resOut = work.resolve("lib-res").resolve(String.format("%03d-%s", n++, aar.getFileName()
                    .toString().replaceAll("\\.aar$", ""))).resolve("res");
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        files += unjar(z.getInputStream(e), dest);
                    } else if (name.startsWith("res/")) {
                        // substring(4) drops the "res/" prefix, e.g. res/values/values.xml becomes
                        // values/values.xml under resOut.
                        Path out = resOut.resolve(name.substring(4));
                        // An AAR whose archive has no file under res/ never sets hasRes and is
                        // therefore not passed to aapt as a -S directory.
                        if (copyLibRes(z.getInputStream(e), name.substring(4), out, fwSymbols)) hasRes = true;
                    } else if (name.startsWith("assets/")) {
                        // Assets of all AARs share one folder; with REPLACE_EXISTING a later AAR
                        // in sorted order overwrites an earlier one's file of the same path.
                        Path out = libAssets.resolve(name.substring(7));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (name.equals("AndroidManifest.xml")) {
                        // The package is taken from the first package="..." in the manifest text,
                        // and only libraries with a non-empty R.txt get an R class generated
                        // through --extra-packages.
                        String text = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(text);
                        ZipEntry rtxt = z.getEntry("R.txt");
                        if (m.find() && rtxt != null && rtxt.getSize() != 0) extraPackages.add(m.group(1));
                    }
                }
            }
            if (hasRes) libResDirs.add(resOut);
        }
        // Written only after the loop finishes; its presence is one of the conditions of the
        // up-to-date check.
        Files.writeString(work.resolve("classes.done"), files + " files\n");
        Files.write(work.resolve("dropped-library-resources.txt"), dropped);
        System.out.println("[android] unpacked " + files + " class files from " + allAars.size() + " AARs; "
                + libResDirs.size() + " with resources; " + extraPackages.size() + " R packages; "
                + dropped.size() + " library resource items dropped (see " + work.resolve("dropped-library-resources.txt") + ")");

        // ---- 3. app res (+ public.xml from R.java) -----------------------------------------
        Path appResOut = work.resolve("app-res");
        // The source res tree is copied so that a generated public.xml can be added without
        // writing into src/main/res.
        copyTree(appRes, appResOut);
        // These ids are used twice: to pin ids through public.xml and to check aapt's output
        // afterwards.
        Map<String, Long> handIds = parseR(Files.readString(rJava));
        // The check looks at the source tree, so a public.xml kept in src/main/res is used as is
        // and none is generated.
        if (!Files.exists(appRes.resolve("values/public.xml"))) {
            Files.createDirectories(appResOut.resolve("values"));
            Files.writeString(appResOut.resolve("values/public.xml"), publicXml(handIds, appRes));
        }
        // Runs after the AAR loop, so an app asset replaces a library asset of the same path.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, libAssets);

        // ---- 4. aapt (fed the same manifest Robolectric reads) ------------------------------
        Path roboManifest = manifest;
        // Without a test manifest the main manifest goes to aapt and to Robolectric unchanged.
        if (Files.isRegularFile(testManifest)) {
            roboManifest = work.resolve("manifest/AndroidManifest.xml").toAbsolutePath();   // aapt wants this file name
            Files.createDirectories(roboManifest.getParent());
            mergeTestManifest(manifest, testManifest, roboManifest);
        }
        String appPackage = o("package");
        // Keeps the app's own package out of --extra-packages, so that list names only library
        // packages.
        extraPackages.remove(appPackage);
        Path rOut = work.resolve("r-java");
        Files.createDirectories(rOut);
        // -m writes R.java under package directories in -J, and --auto-add-overlay lets the later
        // -S directories add resources the first lacks; aapt gives the first -S, the app's
        // resources, precedence over library ones.
        List<String> cmd = new ArrayList<>(List.of(o("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", roboManifest.toString(), "-I", o("framework"),
                "-F", apk.toString(), "-J", rOut.toString(), "-S", appResOut.toString()));
        for (Path d : libResDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        if (Files.isDirectory(libAssets)) { cmd.add("-A"); cmd.add(libAssets.toString()); }
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // The command is saved with shell line continuations so a failing aapt call can be rerun
        // by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        // Output is read to the end before waitFor, so aapt cannot block on a full pipe; errors
        // are shown only on a non-zero exit.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed; command in " + work.resolve("aapt-command.txt"));
        }
        // keep aapt's R.java for libraries, compare the app's with the hand-written one
        Path appR = rOut.resolve(appPackage.replace('.', '/')).resolve("R.java");
        Map<String, Long> aaptIds = parseR(Files.readString(appR));
        List<String> bad = new ArrayList<>();
        // Only ids that the hand-written R.java declares are checked; extra resources aapt creates
        // are not reported. Example: R.java has 0x7f0b0003 and aapt 0x7f0b0004 for id/x, giving
        // one line for R.id.x.
        for (var e : handIds.entrySet()) {
            Long got = aaptIds.get(e.getKey());
            // A missing key gives got == null, which equals() rejects, so it is reported as "no
            // such resource".
            if (!e.getValue().equals(got))
                bad.add(String.format("R.%s: R.java has 0x%08x, resources APK has %s", e.getKey().replace('/', '.'), e.getValue(),
                        got == null ? "no such resource" : String.format("0x%08x", got)));
        }
        if (!bad.isEmpty())
            throw new IllegalStateException("hand-written R.java does not match the resources:\n  " + String.join("\n  ", bad));
        // Moved out of r-java before the copy so the app's aapt R.java never reaches genSrc; the
        // .txt name keeps it out of any source set.
        Files.move(appR, work.resolve("aapt-app-R.java.txt"));
        copyTree(rOut, genSrc);

        // ---- 5. Robolectric's build-system properties -----------------------------------------
        Files.createDirectories(testConfig.getParent());
        Properties props = new Properties();
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_merged_manifest", roboManifest.toString());
        props.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(testConfig)) { props.store(w, "written by build-tools/AndroidResources.java"); }
        // Written last, so the fingerprint matches only after a run that reached every step.
        Files.writeString(fpFile, fingerprint);
        System.out.println("[android] " + apk + " (" + Files.size(apk) + " bytes), " + handIds.size()
                + " hand-written ids checked, " + testConfig);
    }

    /** app manifest + the children of the test manifest's <manifest> and <application>. */
    static void mergeTestManifest(Path app, Path test, Path out) throws Exception {
        // Namespace awareness keeps android: attributes bound to their namespace when nodes are
        // imported into the app document.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document a = f.newDocumentBuilder().parse(app.toFile()), t = f.newDocumentBuilder().parse(test.toFile());
        // The app manifest must have an <application> child; orElseThrow fails the run otherwise.
        Element aRoot = a.getDocumentElement(), aApp = children(aRoot).stream()
                .filter(e -> e.getTagName().equals("application")).findFirst().orElseThrow();
        // Test elements outside <application>, such as permissions, go before the app's
        // <application>; the children of the test <application> are appended at its end, and its
        // own attributes are not copied.
        for (Element e : children(t.getDocumentElement())) {
            if (!e.getTagName().equals("application")) { aRoot.insertBefore(a.importNode(e, true), aApp); continue; }
            for (Element c : children(e)) aApp.appendChild(a.importNode(c, true));
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(a), new StreamResult(out.toFile()));
    }

    // ---------------------------------------------------------------------------------------
    static List<Path> readList(Path f) throws IOException {
        // A missing or blank list file gives no AARs; entries are split on the platform path
        // separator, trimmed, reduced to .aar files and sorted.
        String s = Files.exists(f) ? Files.readString(f).trim() : "";
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(String::trim)
                .filter(x -> x.endsWith(".aar")).map(Paths::get).sorted().collect(Collectors.toList());
    }

    /**
     * Size and modification time stand in for contents; any IOException, including a missing file,
     * yields "path missing".
     */
    static String stamp(Path p) {
        try { return p + " " + Files.size(p) + " " + Files.getLastModifiedTime(p).toMillis(); }
        catch (IOException e) { return p + " missing"; }
    }

    /**
     * SHA-256 of the text as 64 lowercase hex characters, so fingerprint.txt stays small whatever
     * the number of inputs.
     */
    static String sha(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(d);
    }

    /**
     * Reverse order puts longer paths first, so every file and subdirectory is deleted before the
     * directory holding it.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /**
     * Files.walk lists a directory before its contents, so each target directory exists before
     * files are copied into it; the first path is from itself, which maps to to. A missing source
     * does nothing.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path x : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(x).toString());
                if (Files.isDirectory(x)) Files.createDirectories(t);
                else Files.copy(x, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unpacks a nested jar into a class directory; returns the number of files written. */
    static int unjar(InputStream jar, Path dest) throws IOException {
        // Jar manifests, module-info classes and signature files directly in META-INF are skipped;
        // every other file entry is written, and each one counts, not only .class files.
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")
                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                // An entry whose normalized path leaves dest, such as ../x.class, is skipped.
                Path out = dest.resolve(name).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    // ---- framework symbols of the -I apk (API 29 for Debian's framework-res.apk) ------------
    static Set<String> frameworkSymbols() throws Exception {
        // stdout and stderr stay separate so only dump lines are matched; stderr is discarded
        // after stdout ends.
        Process p = new ProcessBuilder(o("aapt"), "dump", "resources", o("framework")).redirectErrorStream(false).start();
        Set<String> out = new HashSet<>();
        // Matches spec lines of package 0x01 resources; a spec line for android:attr/textColor
        // adds "attr/textColor".
        Pattern spec = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-zA-Z0-9_-]+)/([^:]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) out.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        // An empty set counts as failure too, since every later check would then drop all
        // framework references.
        if (p.waitFor() != 0 || out.isEmpty()) throw new IllegalStateException("cannot list symbols of " + o("framework"));
        return out;
    }

    static final Pattern FW_REF = Pattern.compile("[@?]\\+?\\*?android:(?:([a-zA-Z0-9_-]+)/)?([A-Za-z0-9_.]+)");

    /** true when the value points at a framework resource that the -I apk lacks. */
    static boolean missingRef(String value, Set<String> fw) {
        // A null value, a value that is not a single android reference, or a library reference
        // like @color/x is never missing. ?android:lStar gives type attr and key attr/lStar,
        // missing when the framework set lacks it.
        if (value == null) return false;
        Matcher m = FW_REF.matcher(value.trim());
        if (!m.matches()) return false;
        String type = m.group(1) == null ? "attr" : m.group(1);
        return !fw.contains(type + "/" + m.group(2));
    }

    /**
     * Elements with these tags are always removed from library values files, whatever they
     * contain.
     */
    static final Set<String> DROP_TAGS = Set.of("macro", "overlayable", "staging-public-group",
            "staging-public-group-final", "public-group");

    /** Copies one library resource file, adapting XML for aapt 1; returns true if written. */
    static boolean copyLibRes(InputStream in, String rel, Path out, Set<String> fw) throws Exception {
        // out sits three levels below the NNN-name directory, so values/v.xml of 003-foo is logged
        // as "003-foo:values/v.xml".
        String where = out.getParent().getParent().getParent().getFileName() + ":" + rel;
        byte[] data = in.readAllBytes();
        Files.createDirectories(out.getParent());
        // Files that are not XML, such as images, are copied byte for byte.
        if (!rel.endsWith(".xml")) { Files.write(out, data); return true; }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        // Any directory starting with "values", like values-night or values-v31, gets the
        // element-level rules; every other XML only has its attributes scrubbed.
        boolean values = rel.startsWith("values");
        Element root = doc.getDocumentElement();
        if (values) {
            // children returns a snapshot list, so removing or replacing an element during this
            // loop skips nothing.
            for (Element top : children(root)) {
                String tag = top.getTagName();
                if (DROP_TAGS.contains(tag)) { dropped.add(where + " <" + tag + ">"); root.removeChild(top); continue; }
                // The replacement keeps only the name; other attributes and any content of the
                // <id> are lost.
                if (tag.equals("id")) {                    // aapt 1 only knows <item type="id">
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", top.getAttribute("name"));
                    root.replaceChild(item, top);
                    continue;
                }
                // Only android: attributes missing from the framework are removed; the styleable
                // itself and the library's own attributes stay.
                if (tag.equals("declare-styleable")) {
                    for (Element a : children(top))
                        if (a.getAttribute("name").startsWith("android:")
                                && !fw.contains("attr/" + a.getAttribute("name").substring(8))) {
                            dropped.add(where + " styleable " + top.getAttribute("name") + " attr " + a.getAttribute("name"));
                            top.removeChild(a);
                        }
                    continue;
                }
                // An item is removed when it sets an unknown framework attribute or its value is a
                // missing reference; a style whose parent is a missing reference is removed
                // entirely, items included.
                if (tag.equals("style")) {
                    for (Element item : children(top)) {
                        String nm = item.getAttribute("name");
                        if ((nm.startsWith("android:") && !fw.contains("attr/" + nm.substring(8)))
                                || missingRef(item.getTextContent(), fw)) {
                            dropped.add(where + " style " + top.getAttribute("name") + " item " + nm);
                            top.removeChild(item);
                        }
                    }
                    if (missingRef(top.getAttribute("parent"), fw)) {
                        dropped.add(where + " style " + top.getAttribute("name"));
                        root.removeChild(top);
                    }
                    continue;
                }
                // For other value types the element's text, which already covers nested text, and
                // each child's text are tested, e.g. a color whose text is
                // @android:color/system_accent1_100 is dropped when the framework lacks that
                // color.
                boolean drop = missingRef(top.getTextContent(), fw);
                for (Element item : children(top)) drop |= missingRef(item.getTextContent(), fw);
                if (drop) { dropped.add(where + " " + tag + " " + top.getAttribute("name")); root.removeChild(top); }
            }
        } else {
            // Layouts, drawables and other non-values XML keep all their elements; only attributes
            // are removed, at every depth.
            sanitizeAttributes(root, fw, where);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
        return true;
    }

    static void sanitizeAttributes(Element e, Set<String> fw, String where) {
        NamedNodeMap attrs = e.getAttributes();
        // The map is live and shrinks when an attribute is removed, so iterating from the end
        // keeps each remaining index valid.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ((ANDROID_NS.equals(a.getNamespaceURI()) && !fw.contains("attr/" + a.getLocalName()))
                    || missingRef(a.getValue(), fw)) {
                dropped.add(where + " <" + e.getTagName() + "> attribute " + a.getName() + "=" + a.getValue());
                e.removeAttributeNode(a);
            }
        }
        for (Element c : children(e)) sanitizeAttributes(c, fw, where);
    }

    /**
     * Only element children are collected, so text, comments and whitespace never reach the
     * callers.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) l.add((Element) c);
        return l;
    }

    // ---- R.java <-> public.xml ------------------------------------------------------------
    /** "type/field" -> id from an R.java (hand-written or aapt's); skips styleable. */
    static Map<String, Long> parseR(String src) {
        // A TreeMap sorts the keys, so public.xml lists entries ordered by type and then name.
        Map<String, Long> ids = new TreeMap<>();
        // The pattern alternates between a class header and an int field with a hex value; type
        // holds the last class seen, so "class string {" followed by int app_name = 0x7f0f0001
        // gives string/app_name.
        Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(src);
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            // Fields before any inner class, in R itself, or in styleable are skipped.
            if (type == null || type.equals("R") || type.equals("styleable")) continue;
            ids.put(type + "/" + m.group(2), Long.decode(m.group(3)));
        }
        return ids;
    }

    /** Writes <public> entries for every R.java id, using the real resource names from res/. */
    static String publicXml(Map<String, Long> ids, Path res) throws Exception {
        // Resource names collected from res; their field spelling is matched against R.java below.
        Map<String, Set<String>> names = new HashMap<>();   // type -> resource names
        Set<String> valueIds = new HashSet<>();             // ids declared in values/*.xml
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Pattern newId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the directory name before its first dash, so drawable-hdpi gives
                // drawable; the regex below strips ".9.png" or one extension, e.g. ic.9.png gives
                // ic.
                String dir = p.getParent().getFileName().toString(), type = dir.split("-")[0];
                String file = p.getFileName().toString();
                if (file.endsWith(".xml")) {
                    // @+id/ declarations count as ids wherever they appear in an XML file, values
                    // files included.
                    Matcher m = newId.matcher(Files.readString(p));
                    while (m.find()) names.computeIfAbsent("id", k -> new HashSet<>()).add(m.group(1));
                }
                if (!type.equals("values")) {
                    names.computeIfAbsent(type, k -> new HashSet<>()).add(file.replaceAll("(\\.9)?\\.[^.]+$", ""));
                    continue;
                }
                Element root = f.newDocumentBuilder().parse(p.toFile()).getDocumentElement();
                for (Element e : children(root)) {
                    String tag = e.getTagName(), t;
                    // item takes its type attribute, both array tags map to array,
                    // declare-styleable, public and eat-comment add no name, and every other tag
                    // is its own type.
                    switch (tag) {
                        case "item": t = e.getAttribute("type"); break;
                        case "string-array": case "integer-array": t = "array"; break;
                        case "declare-styleable": case "public": case "eat-comment": t = null; break;
                        default: t = tag;
                    }
                    if (t != null && !t.isEmpty()) names.computeIfAbsent(t, k -> new HashSet<>()).add(e.getAttribute("name"));
                    if ("id".equals(t)) valueIds.add(e.getAttribute("name"));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated from R.java by build-tools/AndroidResources.java -->\n<resources>\n");
        List<String> problems = new ArrayList<>();
        for (var e : ids.entrySet()) {
            String type = e.getKey().split("/")[0], field = e.getKey().split("/")[1];
            // A field name is the resource name with dots and dashes as underscores, so Theme.App
            // matches R.style.Theme_App; exactly one match is required, and two names mapping to
            // one field fail.
            List<String> match = names.getOrDefault(type, Set.of()).stream()
                    .filter(nm -> nm.replace('.', '_').replace('-', '_').equals(field)).sorted().collect(Collectors.toList());
            if (match.size() != 1) {
                problems.add("R." + type + "." + field + (match.isEmpty() ? " has no resource in " + res : " matches " + match));
                continue;
            }
            // aapt 1 checks <public> before it reads @+id/ in layouts: declare such ids here too
            if (type.equals("id") && !valueIds.contains(match.get(0)))
                sb.append(String.format("    <item type=\"id\" name=\"%s\" />%n", match.get(0)));
            sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, match.get(0), e.getValue()));
        }
        // All unmatched fields are gathered first, so a single failure lists every one of them.
        if (!problems.isEmpty())
            throw new IllegalStateException("cannot pin ids of R.java:\n  " + String.join("\n  ", problems));
        return sb.append("</resources>\n").toString();
    }
}
