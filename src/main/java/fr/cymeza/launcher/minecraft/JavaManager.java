/*
 * Finds a Java runtime of version 17 or newer by trying, in a fixed order, the bundled runtime,
 * the launcher's own java.home, JAVA_HOME and the executables found on the PATH. candidates()
 * collects existing directories with duplicates removed, and detect() passes each one to
 * inspect(), which runs the version probe on its java executable. The first compatible
 * installation is stored in the cached field until invalidate() is called. Every outside input
 * (bundled directory, environment, system properties, PATH lookup, version probe and launcher
 * version) comes in as a function through the package-private constructors, so the search can run
 * without real processes. A failing source or candidate logs only its exception class and is
 * skipped.
 */
package fr.cymeza.launcher.minecraft;

import fr.cymeza.launcher.config.LauncherPaths;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Détection de Java 17 ou plus récent.
 *
 * <p>Ordre de sondage :
 * <ol>
 *   <li>le runtime livré avec CymeZa ;</li>
 *   <li>{@code java.home} du Java qui exécute le launcher ;</li>
 *   <li>{@code JAVA_HOME} ;</li>
 *   <li>le {@code PATH} via {@code where} (ou {@code which}).</li>
 * </ol>
 *
 * <p>La version de chaque candidat est lue via {@code java -version},
 * jamais via {@code System.getProperty("java.version")} : cette propriété
 * reflète la JVM du launcher, pas le Java pointé par {@code JAVA_HOME} ou le
 * {@code PATH}.
 *
 * <p>Sous Windows, {@code javaw.exe} est préféré partout où il existe à côté
 * du {@code java.exe} retenu, afin de ne pas ouvrir de console.
 *
 * <p>Si aucun candidat ne convient, le Java qui exécute le launcher sert de
 * repli s'il est lui-même compatible. Le premier succès est mis en cache
 * jusqu'à {@link #invalidate()} ; les échecs ne le sont pas.
 */
public final class JavaManager {

    /** Version majeure exigée. */
    public static final int REQUIRED_MAJOR_VERSION = 17;

    private static final Logger LOG = Logger.of(JavaManager.class);

    /** Sortie de {@code java -version} pour la version prise en compte.
     *  Stderr est fusionné ; on capture donc indifféremment les préfixes
     *  « java version » (vieux Java) et « openjdk version » (JDK récent). */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("version \"([^\"]+)\"");

    /**
     * Bounds the wait for each external process to exit once its output has been read. On timeout,
     * the version probe returns -1 and the PATH lookup keeps the lines it has already read.
     */
    private static final long PROBE_TIMEOUT_SECONDS = 10L;

    /**
     * Each supplier is called when it is needed, not in the constructor, so a changed JAVA_HOME or
     * bundled directory is picked up on the next search after invalidate().
     */
    private final Supplier<Path> bundledRuntime;
    private final Function<String, String> environment;
    private final Function<String, String> properties;
    private final Supplier<List<String>> pathLookup;
    /**
     * Must return a major version, or a value of zero or less when none can be read; inspect()
     * treats any value of zero or less as unusable.
     */
    private final ToIntFunction<Path> versionProbe;
    /**
     * Used only by the fallback, so the JVM that runs the launcher gets its version without any
     * external process.
     */
    private final IntSupplier launcherMajorVersion;

    /** Installation retenue, gardée en cache une fois trouvée. */
    private JavaInstallation cached;

    /**
     * Production wiring: the bundled directory comes from LauncherPaths, environment variables and
     * properties come from System, and the PATH is searched by whereJava().
     */
    public JavaManager(LauncherPaths paths) {
        this(paths::javaRuntimeDirectory, System::getenv, System::getProperty, JavaManager::whereJava);
    }

    // Sonde "java -version" réelle et version de la JVM courante.
    JavaManager(Supplier<Path> bundledRuntime,
                Function<String, String> environment,
                Function<String, String> properties,
                Supplier<List<String>> pathLookup) {
        // Runtime.version().feature() gives the feature number alone, for example 17 on a JVM
        // whose full version is 17.0.9.
        this(bundledRuntime,
             environment,
             properties,
             pathLookup,
             JavaManager::probeMajorVersion,
             () -> Runtime.version().feature());
    }

    // Sonde de version et version du launcher injectées : aucun binaire
    // externe n'est exécuté par ce constructeur lui-même.
    JavaManager(Supplier<Path> bundledRuntime,
                Function<String, String> environment,
                Function<String, String> properties,
                Supplier<List<String>> pathLookup,
                ToIntFunction<Path> versionProbe,
                IntSupplier launcherMajorVersion) {
        this.bundledRuntime = bundledRuntime;
        this.environment = environment;
        this.properties = properties;
        this.pathLookup = pathLookup;
        this.versionProbe = versionProbe;
        this.launcherMajorVersion = launcherMajorVersion;
    }

    /** Installation compatible, ou erreur utilisateur explicite. */
    public JavaInstallation require() throws LaunchException {
        // Calls detect(), so when an installation is already cached the result comes back at once
        // without running any probe.
        Optional<JavaInstallation> found = detect();
        if (found.isEmpty()) {
            throw new LaunchException(
                    "Java %d est introuvable sur cet ordinateur. Installez Java %d (64 bits) puis relancez CymeZa."
                            .formatted(REQUIRED_MAJOR_VERSION, REQUIRED_MAJOR_VERSION));
        }
        return found.get();
    }

    /**
     * Installation Java compatible, si elle est trouvée.
     *
     * <p>Chaque source candidate est contenue individuellement : une erreur
     * sur l'une d'elles est journalisée puis ignorée, et l'absence de Java
     * compatible se résout en {@link Optional#empty()}.</p>
     */
    public Optional<JavaInstallation> detect() {
        // Only a success is cached. After a failed search, every call repeats all the probes and
        // may start one java -version process per candidate.
        if (cached != null) {
            return Optional.of(cached);
        }
        List<Candidate> candidates;
        // If collecting the candidates fails outside the per-source guards, the search goes on
        // with an empty list so that the launcher fallback is still tried.
        try {
            candidates = candidates();
        } catch (RuntimeException | Error e) {
            LOG.warn("Recherche des installations Java en échec : %s",
                    e.getClass().getSimpleName());
            candidates = List.of();
        }
        for (Candidate candidate : candidates) {
            Optional<JavaInstallation> installation;
            try {
                // inspect() can start an external process; a RuntimeException or Error from it
                // skips only this candidate.
                installation = inspect(candidate);
            } catch (RuntimeException | Error e) {
                LOG.warn("Java ignoré (%s) : %s", candidate.source(), e.getClass().getSimpleName());
                continue;
            }
            if (installation.isEmpty()) {
                continue;
            }
            JavaInstallation java = installation.get();
            // The order of the candidates decides the result: the first compatible one wins even
            // if a later one is newer. For example, a bundled Java 17 is chosen over a Java 21 in
            // JAVA_HOME.
            if (java.isCompatible(REQUIRED_MAJOR_VERSION)) {
                LOG.info("Java %d détecté (%s)", java.majorVersion(), java.source());
                cached = java;
                return Optional.of(java);
            }
            // An older runtime, such as Java 8 from JAVA_HOME, is only logged, and the loop moves
            // to the next candidate.
            LOG.warn("Java %d ignoré (%s) : version inférieure à %d",
                    java.majorVersion(), java.source(), REQUIRED_MAJOR_VERSION);
        }
        // Reached only when no candidate qualifies. An example is a java.home whose java -version
        // probe failed or produced no readable version, since the fallback reads the version from
        // the running JVM instead.
        Optional<JavaInstallation> fallback;
        try {
            fallback = launcherRuntime();
        } catch (RuntimeException | Error e) {
            LOG.warn("Java du launcher inutilisable : %s", e.getClass().getSimpleName());
            fallback = Optional.empty();
        }
        if (fallback.isPresent()) {
            LOG.warn("Aucun Java détecté par sondage : utilisation du Java du launcher (%s)",
                    fallback.get().source());
            // The fallback is cached as well, so later calls return it without probing again.
            cached = fallback.get();
            return fallback;
        }
        LOG.error("Aucune installation Java %d+ détectée", REQUIRED_MAJOR_VERSION);
        return Optional.empty();
    }

    /** Repli : le runtime qui exécute le launcher, s'il est compatible.
     *
     * <p>Sa version est celle de la JVM courante, sans sondage externe.</p> */
    private Optional<JavaInstallation> launcherRuntime() {
        int major = launcherMajorVersion.getAsInt();
        Path home = safePath(properties.apply("java.home"));
        // A missing or unusable java.home, or a launcher JVM older than 17, gives no fallback.
        if (home == null || major < REQUIRED_MAJOR_VERSION) {
            return Optional.empty();
        }
        // Normalized in the same way as the candidates, so the reported path has the same form.
        Path bin = binDirectory(home.toAbsolutePath().normalize());
        Path console = bin.resolve(javaExecutableName());
        // The console executable must exist even though the version is already known, because both
        // the command path and the windowless variant are resolved next to it.
        if (!Files.isRegularFile(console)) {
            return Optional.empty();
        }
        // The label and the bundled flag depend on the jpackage property, which matches how the
        // java.home candidate is labelled.
        boolean packaged = isPackagedApplication(properties);
        return Optional.of(new JavaInstallation(
                windowlessOr(bin, console),
                console,
                major,
                packaged ? "runtime embarqué" : "JVM du launcher",
                packaged));
    }

    /** Oublie l'installation retenue. */
    public void invalidate() {
        // After this call, the next detect() runs the whole search again, including the external
        // probes.
        cached = null;
    }

    /** Runtime livré avec l'application. */
    public Path bundledRuntimeDirectory() {
        // The supplier is read on every call; the directory is never stored.
        return bundledRuntime.get();
    }

    public boolean hasBundledRuntime() {
        // Only the presence of a bin folder is checked here; whether a java executable exists
        // inside it is checked only during detection.
        return Files.isDirectory(bundledRuntimeDirectory().resolve("bin"));
    }

    // -----------------------------------------------------------------------
    // Sondage des candidats

    /** Une source candidate : un dossier qui doit contenir bin/java. */
    private record Candidate(Path javaHome, String source, boolean bundled) {
    }

    /**
     * Builds the list in priority order. Each source runs inside guarded(), so an exception in one
     * source, such as a failing PATH lookup, does not remove the candidates already added.
     */
    private List<Candidate> candidates() {
        // LinkedHashSet sur le chemin absolu normalisé : on évite de sonder
        // deux fois le même runtime, et l'ordre de déclaration fixe la
        // priorité documentée.
        Set<Path> seen = new LinkedHashSet<>();
        List<Candidate> candidates = new ArrayList<>();

        // The bundled runtime goes first and is the only source that is always flagged as bundled.
        guarded("runtime CymeZa", () -> addCandidate(candidates, seen,
                bundledRuntimeDirectory(), "runtime CymeZa", true));
        guarded("java.home", () -> {
            // The launcher's own java.home counts as bundled only when the app runs as a jpackage
            // application.
            boolean packaged = isPackagedApplication(properties);
            addCandidate(candidates, seen, safePath(properties.apply("java.home")),
                    packaged ? "runtime embarqué" : "JVM du launcher", packaged);
        });
        // JAVA_HOME goes through safePath(): surrounding quotes are removed, and a value
        // containing control characters or any of < > | ? * " is dropped.
        guarded("JAVA_HOME", () -> addCandidate(candidates, seen,
                safePath(environment.apply("JAVA_HOME")), "JAVA_HOME", false));
        // Every home found on the PATH goes through the same duplicate check, so a java on the
        // PATH that lives under JAVA_HOME is probed only once.
        guarded("PATH", () -> {
            for (Path home : javaHomesFromPath(pathLookup.get())) {
                addCandidate(candidates, seen, home, "PATH", false);
            }
        });
        return candidates;
    }

    /**
     * Errors are caught too, so no failure in one source stops the sources that follow. Only the
     * exception class name reaches the log.
     */
    private static void guarded(String source, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | Error e) {
            LOG.warn("Source Java ignorée (%s) : %s", source, e.getClass().getSimpleName());
        }
    }

    /**
     * Skips a null home and any path that is not an existing directory. The duplicate check uses
     * the normalized absolute path, which does not resolve symbolic links, so two links to the
     * same runtime both count as candidates.
     */
    private static void addCandidate(
            List<Candidate> candidates, Set<Path> seen, Path javaHome, String source, boolean bundled) {
        if (javaHome == null) {
            return;
        }
        Path normalized = javaHome.toAbsolutePath().normalize();
        if (Files.isDirectory(normalized) && seen.add(normalized)) {
            candidates.add(new Candidate(normalized, source, bundled));
        }
    }

    /**
     * Turns a candidate directory into an installation. It returns empty, without starting any
     * process, when no java executable is present. The version probe runs only on an executable
     * that exists.
     */
    private Optional<JavaInstallation> inspect(Candidate candidate) {
        Path bin = binDirectory(candidate.javaHome());
        Path console = bin.resolve(javaExecutableName());
        if (!Files.isRegularFile(console)) {
            return Optional.empty();
        }
        int major = versionProbe.applyAsInt(console);
        // The production probe returns -1 on timeout, I/O error, interruption or output it cannot
        // parse.
        if (major <= 0) {
            LOG.warn("Version de Java indéterminée pour %s", console);
            return Optional.empty();
        }
        return Optional.of(new JavaInstallation(
                windowlessOr(bin, console), console, major, candidate.source(), candidate.bundled()));
    }

    /** {@code javaw.exe} quand il existe (Windows), sinon {@code java}. */
    private static Path windowlessOr(Path bin, Path console) {
        // javaw.exe is looked up on every platform, but it is used only on Windows; elsewhere the
        // console executable is returned.
        Path windowless = bin.resolve("javaw.exe");
        return SystemInfo.isWindows() && Files.isRegularFile(windowless) ? windowless : console;
    }

    /**
     * The same name is used to build executable paths and to filter the PATH lookup output, so
     * both agree on each platform.
     */
    static String javaExecutableName() {
        return SystemInfo.isWindows() ? "java.exe" : "java";
    }

    /** {@code bin/} si le dossier est un Java home complet, sinon le dossier lui-même. */
    private static Path binDirectory(Path javaHome) {
        // Accepts either a full Java home or a bin folder itself. For example, a JAVA_HOME set
        // directly to a bin folder has no bin child, so the java executable is looked for in that
        // folder.
        Path bin = javaHome.resolve("bin");
        return Files.isDirectory(bin) ? bin : javaHome;
    }

    /** jpackage expose une version applicative non vide ; la JVM ordinaire non. */
    public static boolean isPackagedApplication() {
        // Reads the real system properties; the private overload accepts injected ones.
        return isPackagedApplication(System::getProperty);
    }

    private static boolean isPackagedApplication(Function<String, String> properties) {
        String applicationVersion = properties.apply("jpackage.app-version");
        // A blank version is treated the same as a missing one.
        return applicationVersion != null && !applicationVersion.isBlank();
    }

    // -----------------------------------------------------------------------
    // Lecture de la version prise en compte ("java -version")

    private static int probeMajorVersion(Path javaExecutable) {
        // Starts "<executable> -version" with stderr merged into stdout, because the version
        // banner is written to stderr.
        try {
            Process process = new ProcessBuilder(javaExecutable.toString(), "-version")
                    .redirectErrorStream(true)
                    .start();
            String output;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Each line gets a newline in front of it. Only the first version "..." match
                // matters, so the separator has no effect on the result. Reading continues until
                // the stream ends, before the exit wait begins.
                output = reader.lines().reduce("", (acc, line) -> acc + "\n" + line);
            }
            // The timeout starts only after the output has been read completely. A process that
            // has not exited within it is killed, and -1 is returned even if its version was
            // already read.
            if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return -1;
            }
            return parseMajorVersion(output);
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling code can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Extrait la version majeure de la sortie de {@code java -version}.
     *  <p>Couvre « 1.8.0_382 » → 8, « 17.0.9 » → 17, « 21-ea » → 21 ;
     *  -1 si aucune version n'est reconnue. */
    static int parseMajorVersion(String versionOutput) {
        if (versionOutput == null) {
            return -1;
        }
        // find() keeps the first match anywhere in the text. For example, the line openjdk version
        // "21-ea" gives the group 21-ea, which parses to 21.
        Matcher matcher = VERSION_PATTERN.matcher(versionOutput);
        if (!matcher.find()) {
            return -1;
        }
        return parseMajorFromVersionString(matcher.group(1));
    }

    /** "17.0.9" → 17 ; "1.8.0_382" → 8 ; -1 sur entrée inexploitable. */
    static int parseMajorFromVersionString(String version) {
        if (version == null || version.isBlank()) {
            return -1;
        }
        // Splits on '.', '_', '-' and '+'. For example, "1.8.0_382" gives [1, 8, 0, 382]; the
        // first part is 1 and more parts follow, so the result is 8. "17+35" gives 17. A lone "1"
        // returns 1.
        String[] parts = version.split("[._\\-+]");
        try {
            int first = Integer.parseInt(parts[0]);
            if (first == 1 && parts.length > 1) {
                // Ancien schéma « 1.x » : "1.8..." → 8.
                return Integer.parseInt(parts[1]);
            }
            return first;
        } catch (NumberFormatException e) {
            // A non-numeric first part, or a non-numeric second part after a leading 1, gives -1.
            return -1;
        }
    }

    // -----------------------------------------------------------------------
    // Sondage du PATH via "where" (ou "which" hors Windows)

    private static List<String> whereJava() {
        // Runs "where java.exe" on Windows and "which java" elsewhere. Because stderr is merged,
        // error messages also arrive as lines. javaHomesFromPath() drops every line that is not an
        // absolute path to an existing java executable.
        List<String> lines = new ArrayList<>();
        String command = SystemInfo.isWindows() ? "where" : "which";
        try {
            Process process = new ProcessBuilder(command, SystemInfo.isWindows() ? "java.exe" : "java")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Keeps at most 32 lines; reading stops once that limit is reached.
                while ((line = reader.readLine()) != null && lines.size() < 32) {
                    lines.add(line);
                }
            }
            // On timeout, the process is killed, but the lines read so far are still returned.
            if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return lines;
        } catch (IOException e) {
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }

    /**
     * Déduit les Java home à partir des lignes produites par {@code where}.
     * <p>Si l'exécutable est dans un dossier {@code bin}, on remonte d'un cran
     * pour obtenir un Java home ; sinon, le dossier de l'exécutable est
     * lui-même retenu comme racine candidate.
     */
    static List<Path> javaHomesFromPath(List<String> whereOutput) {
        List<Path> homes = new ArrayList<>();
        // A null list gives an empty result instead of an exception.
        if (whereOutput == null) {
            return homes;
        }
        for (String line : whereOutput) {
            Path executable = safePath(line);
            // safePath() rejects lines with control or wildcard characters; relative paths are
            // skipped as well.
            if (executable == null || !executable.isAbsolute()) {
                // Ligne inexploitable ou chemin relatif : ignorée sans
                // interrompre l'examen des lignes suivantes.
                continue;
            }
            Path name = executable.getFileName();
            // The file name is compared with java or java.exe without regard to case, and the file
            // must actually exist, so a message line from where or which is never mistaken for a
            // home.
            if (name == null
                    || !name.toString().equalsIgnoreCase(javaExecutableName())
                    || !Files.isRegularFile(executable)) {
                continue; // garde-fou : on ne garde que de vrais exécutables java existants
            }
            Path bin = executable.getParent();
            if (bin == null) {
                continue;
            }
            Path parent = bin.getParent();
            // Goes up one level only when the parent folder is named bin, in any case. For
            // example, /opt/jdk-17/bin/java gives /opt/jdk-17, while /opt/tools/java gives
            // /opt/tools.
            homes.add(parent != null && bin.getFileName() != null
                    && "bin".equalsIgnoreCase(bin.getFileName().toString()) ? parent : bin);
        }
        return homes;
    }

    /** Transforme une valeur externe en chemin sûr, ou {@code null} si elle est inexploitable. */
    static Path safePath(String raw) {
        // Every outside value passes through here: JAVA_HOME, java.home and each PATH lookup line.
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        // Removes one pair of surrounding double quotes and then trims again, so "  \" /opt/jdk \"
        // " becomes /opt/jdk. A lone quote character is left in place and gets rejected below.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        // A blank value, or a pair of quotes with nothing inside, gives null rather than a path.
        if (value.isEmpty()) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Colons and backslashes are allowed, so Windows drive paths pass; a double quote left
            // inside the value gives null.
            if (c < 0x20 || c == '<' || c == '>' || c == '"' || c == '|' || c == '?' || c == '*') {
                return null;
            }
        }
        try {
            return Paths.get(value);
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
