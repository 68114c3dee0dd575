/*
 * Starts the updater program that replaces the installed launcher. start first refuses while
 * programs other than this launcher run from the installation folder. It then stages what the
 * updater runs from into the update folder, so the installer may replace the whole installation:
 * a copy of the running Java runtime as runtime/ and the launcher's classes with their
 * dependencies merged into cymeza-updater.jar. UpdaterMain is started from them as a separate
 * process that outlives the launcher; the caller then exits.
 */
package fr.cymeza.launcher.selfupdate;

import fr.cymeza.launcher.minecraft.JavaManager;
import fr.cymeza.launcher.updater.InstallationProcesses;
import fr.cymeza.launcher.updater.UpdaterMain;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.Logger;
import fr.cymeza.launcher.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Lance l'updater ({@link UpdaterMain}) dans un processus séparé, depuis une copie
 * du runtime et du code placée dans le dossier de mise à jour.
 */
public final class UpdateInstaller
{
    private static final Logger LOG = Logger.of(UpdateInstaller.class);

    static final String RUNTIME_DIRECTORY = "runtime";
    static final String UPDATER_JAR = "cymeza-updater.jar";

    private final Path updateDirectory;
    private final Path updaterLogDirectory;

    public UpdateInstaller(Path updateDirectory, Path updaterLogDirectory)
    {
        this.updateDirectory = updateDirectory;
        this.updaterLogDirectory = updaterLogDirectory;
    }

    /**
     * @return l'exécutable installé du launcher quand il tourne depuis une
     *         installation empaquetée (jpackage), vide sinon
     */
    public static Optional<Path> detectInstalledExecutable()
    {
        String appPath = System.getProperty("jpackage.app-path");
        if (!JavaManager.isPackagedApplication() || appPath == null || appPath.isBlank())
        {
            return Optional.empty();
        }
        Path executable = Path.of(appPath).toAbsolutePath();
        return Files.isRegularFile(executable) ? Optional.of(executable) : Optional.empty();
    }

    /**
     * Prépare l'updater et le démarre, puis rend la main : l'appelant doit quitter.
     *
     * @param verifiedPackage    installateur téléchargé et vérifié
     * @param installedExecutable exécutable à relancer après installation, s'il est connu
     * @throws InstallationInUseException si d'autres programmes tournent depuis l'installation
     * @throws IOException                si la préparation ou le démarrage échoue
     */
    public void start(Path verifiedPackage, Optional<Path> installedExecutable)
            throws InstallationInUseException, IOException
    {
        long self = ProcessHandle.current().pid();
        Optional<Path> installation = InstallationProcesses.installationOf(installedExecutable);
        long launcherPid = self;
        if (installation.isPresent())
        {
            List<String> running = InstallationProcesses.runningFrom(installation.get(), self);
            if (!running.isEmpty())
            {
                throw new InstallationInUseException(running);
            }
            launcherPid = InstallationProcesses.launcherRoot(self, installation.get());
        }

        Files.createDirectories(updateDirectory);
        Files.createDirectories(updaterLogDirectory);
        Path runtime = updateDirectory.resolve(RUNTIME_DIRECTORY);
        deleteRecursively(runtime);
        copyDirectory(Path.of(System.getProperty("java.home")), runtime);
        Path jar = updateDirectory.resolve(UPDATER_JAR);
        writeUpdaterJar(jar);

        List<String> command = new ArrayList<>(List.of(
                runtime.resolve("bin").resolve(SystemInfo.isWindows() ? "javaw.exe" : "java").toString(),
                "-cp", jar.toString(), UpdaterMain.class.getName(),
                UpdaterMain.PID, Long.toString(launcherPid),
                UpdaterMain.INSTALLER, verifiedPackage.toAbsolutePath().toString()));
        if (installedExecutable.isPresent())
        {
            command.add(UpdaterMain.RELAUNCH);
            command.add(installedExecutable.get().toString());
        }
        command.add(UpdaterMain.LOG_DIR);
        command.add(updaterLogDirectory.toAbsolutePath().toString());
        Process process = new ProcessBuilder(command)
                .directory(updateDirectory.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        LOG.info("[auto-update] updater démarré (pid %d) pour le launcher pid %d", process.pid(), launcherPid);
    }

    /** Copie le dossier (liens suivis, liens cassés ignorés) en conservant les attributs. */
    private static void copyDirectory(Path source, Path target) throws IOException
    {
        try (Stream<Path> files = Files.walk(source, FileVisitOption.FOLLOW_LINKS))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Path destination = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(destination);
                }
                else if (Files.exists(file))
                {
                    Files.copy(file, destination, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /** Réunit dans un seul jar le classpath du launcher (classes et dépendances). */
    private static void writeUpdaterJar(Path jar) throws IOException
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, UpdaterMain.class.getName());
        Set<String> written = new HashSet<>();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest))
        {
            written.add(JarFile.MANIFEST_NAME);
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            {
                Path path = Path.of(entry);
                if (Files.isDirectory(path))
                {
                    try (Stream<Path> files = Files.walk(path))
                    {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                        {
                            try (InputStream in = Files.newInputStream(file))
                            {
                                addEntry(out, written, path.relativize(file).toString().replace('\\', '/'), in);
                            }
                        }
                    }
                }
                else if (Files.isRegularFile(path))
                {
                    try (JarFile source = new JarFile(path.toFile()))
                    {
                        for (JarEntry item : (Iterable<JarEntry>) source.stream()::iterator)
                        {
                            if (!item.isDirectory())
                            {
                                try (InputStream in = source.getInputStream(item))
                                {
                                    addEntry(out, written, item.getName(), in);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void addEntry(JarOutputStream out, Set<String> written, String name, InputStream in)
            throws IOException
    {
        // Signatures of the merged jars no longer match; the first copy of a name wins.
        if (name.matches("(?i)META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || !written.add(name))
        {
            return;
        }
        out.putNextEntry(new JarEntry(name));
        in.transferTo(out);
        out.closeEntry();
    }

    /** Supprime un dossier et son contenu, sans erreur ; un dossier absent est sans effet. */
    public static void deleteRecursively(Path directory)
    {
        if (!Files.exists(directory))
        {
            return;
        }
        try (Stream<Path> files = Files.walk(directory))
        {
            files.sorted(Comparator.reverseOrder()).forEach(FileUtils::deleteIfExists);
        }
        catch (IOException | RuntimeException e)
        {
            LOG.warn("Suppression du dossier impossible : %s (%s)", directory, e.getMessage());
        }
    }

    /** Des programmes tournent encore depuis le dossier d'installation. */
    public static class InstallationInUseException extends Exception
    {
        private static final long serialVersionUID = 1L;

        private final List<String> processes;

        public InstallationInUseException(List<String> processes)
        {
            super("Ces programmes utilisent encore l'installation du launcher : " + String.join(", ", processes)
                    + ". Fermez-les puis relancez le launcher.");
            this.processes = List.copyOf(processes);
        }

        /** @return les programmes encore en cours d'exécution */
        public List<String> processes()
        {
            return processes;
        }
    }
}
