/*
 * Checks whether a newer launcher has been published and fetches its installer. check() reads the
 * JSON descriptor at manifestUri through the FileTransport, validates it and compares its version
 * with the installed one, reporting every failure as UNAVAILABLE instead of throwing. download()
 * validates the descriptor again and streams the installer into a ".part" file while computing
 * SHA-256 and sending throttled progress. It then checks the size and hash, and only after that
 * renames the file to its final name. cleanStaleDownloads clears leftovers from the same
 * downloadDirectory, and the service keeps no mutable state between calls.
 */
package fr.cymeza.launcher.selfupdate;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.cymeza.launcher.config.UrlPolicy;
import fr.cymeza.launcher.update.FileTransport;
import fr.cymeza.launcher.update.ProgressListener;
import fr.cymeza.launcher.update.ProgressSnapshot;
import fr.cymeza.launcher.util.FileUtils;
import fr.cymeza.launcher.util.HashUtils;
import fr.cymeza.launcher.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Vérifie puis télécharge une nouvelle version du launcher : une version
 * récupérée sur un descripteur, un téléchargement suivi en progression, puis
 * une empreinte SHA-256 contrôlée.
 * <p>
 * Le service ne dialogue pas avec le joueur. Il expose un résultat structuré
 * ({@link Check}) que la fenêtre exploite pour décider du comportement.
 */
public final class LauncherUpdateService
{
    /** Taille maximale acceptée pour le descripteur de version (refus au-delà). */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    /** Plafond de sécurité sur la taille d'un package téléchargé (512 Mo). */
    private static final long MAX_PACKAGE_BYTES = 512L * 1024 * 1024;

    /** Intervalle minimal entre deux notifications de progression. */
    private static final long PROGRESS_INTERVAL_MS = 200L;

    /**
     * Label given to onStage and repeated in every ProgressSnapshot sent during a download.
     */
    private static final String STAGE = "Mise à jour du launcher";

    private static final Logger LOG = Logger.of(LauncherUpdateService.class);
    private static final Gson GSON = new Gson();

    /**
     * Parsed once in the constructor; every check() reads this same descriptor address.
     */
    private final URI manifestUri;
    /**
     * Null when the installed version text could not be parsed; check() turns that into
     * UNAVAILABLE.
     */
    private final LauncherVersion installedVersion;
    private final FileTransport transport;
    private final UrlPolicy policy;
    /**
     * Holds the final installers, their ".part" files and the leftovers removed by
     * cleanStaleDownloads.
     */
    private final Path downloadDirectory;

    /** Résultat possible d'une vérification. */
    public enum CheckOutcome
    {
        /** La version locale est déjà la dernière publiée. */
        UP_TO_DATE,
        /** Une mise à jour optionnelle est disponible. */
        UPDATE_AVAILABLE,
        /** Une mise à jour obligatoire doit être appliquée avant tout lancement. */
        UPDATE_REQUIRED,
        /** Vérification impossible (hors-ligne, manifeste illisible) : on n'entrave pas le joueur. */
        UNAVAILABLE
    }

    /**
     * Issue d'une vérification de mise à jour.
     *
     * @param outcome classement du résultat
     * @param update descripteur de la version publiée (présent si une mise à jour existe)
     * @param reason motif lisible lorsque {@link CheckOutcome#UNAVAILABLE}
     */
    public record Check(CheckOutcome outcome, Optional<LauncherUpdate> update, String reason)
    {
        /**
         * reason is not checked, so only outcome and update are guaranteed non-null.
         */
        public Check
        {
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(update, "update");
        }

        static Check upToDate()
        {
            return new Check(CheckOutcome.UP_TO_DATE, Optional.empty(), "");
        }

        static Check available(LauncherUpdate update)
        {
            // Both UPDATE_REQUIRED and UPDATE_AVAILABLE carry the descriptor, so hasUpdate() is
            // true for either, while blocksStartup() is true only for the mandatory one.
            return new Check(update.mandatory() ? CheckOutcome.UPDATE_REQUIRED : CheckOutcome.UPDATE_AVAILABLE,
                    Optional.of(update), "");
        }

        static Check unavailable(String reason)
        {
            return new Check(CheckOutcome.UNAVAILABLE, Optional.empty(), reason);
        }

        /** @return {@code true} si une mise à jour est disponible (optionnelle ou obligatoire) */
        public boolean hasUpdate()
        {
            return update.isPresent();
        }

        /** @return {@code true} si la mise à jour doit être appliquée avant tout lancement */
        public boolean blocksStartup()
        {
            return outcome == CheckOutcome.UPDATE_REQUIRED;
        }
    }

    /**
     * @param manifestUrl URL du descripteur de mise à jour
     * @param installedVersion version locale du launcher
     * @param transport transport de téléchargement
     * @param policy politique d'URL
     * @param downloadDirectory répertoire de dépôt de l'installateur
     */
    public LauncherUpdateService(String manifestUrl, String installedVersion, FileTransport transport,
                                 UrlPolicy policy, Path downloadDirectory)
    {
        this.policy = Objects.requireNonNull(policy, "policy");
        // The manifest URL goes through the policy before it is turned into a URI.
        policy.require(manifestUrl, "descripteur de mise à jour du launcher");
        this.manifestUri = URI.create(manifestUrl);
        // An unreadable installed version does not fail construction; it is kept as null so that
        // check() can report it.
        this.installedVersion = LauncherVersion.parse(installedVersion).orElse(null);
        this.transport = Objects.requireNonNull(transport, "transport");
        this.downloadDirectory = Objects.requireNonNull(downloadDirectory, "downloadDirectory");
    }

    /**
     * Vérifie la dernière version publiée. Sur échec réseau ou manifeste
     * illisible, renvoie {@link CheckOutcome#UNAVAILABLE} pour que le
     * lancement du joueur ne soit pas bloqué sans raison.
     *
     * @return issue de la vérification
     */
    public Check check()
    {
        // Without a comparable local version, no published version can be judged newer, so the
        // check stops here.
        if (installedVersion == null)
        {
            LOG.warn("Version locale du launcher illisible : vérification abandonnée");
            return Check.unavailable("version locale illisible");
        }

        LauncherUpdate update;
        try
        {
            update = fetchManifest();
        }
        catch (IOException | IllegalArgumentException e)
        {
            LOG.warn("Mise à jour du launcher : vérification impossible (%s)", describe(e));
            return Check.unavailable(describe(e));
        }

        // This cannot throw here, since fetchManifest already ran validate, which rejects an
        // unparseable version.
        LauncherVersion published = update.parsedVersion();
        // An equal or older published version both count as up to date, so the launcher is never
        // offered a downgrade.
        if (!published.isNewerThan(installedVersion))
        {
            LOG.info("Launcher à jour (installé %s, publié %s)", installedVersion, published);
            return Check.upToDate();
        }

        LOG.info("Mise à jour du launcher disponible : %s -> %s%s",
                installedVersion, published, update.mandatory() ? " (obligatoire)" : "");
        return Check.available(update);
    }

    /**
     * Télécharge l'installateur décrit par {@code update}, en progression, le
     * vérifie contre son empreinte SHA-256, puis le dépose dans le répertoire de
     * téléchargement. Rien n'est lancé ici.
     *
     * @param update mise à jour choisie
     * @param listener écouteur de progression
     * @return chemin de l'installateur vérifié, prêt à l'emploi
     * @throws IOException en cas d'échec réseau, de taille aberrante ou d'empreinte incorrecte
     */
    public Path download(LauncherUpdate update, ProgressListener listener) throws IOException
    {
        Objects.requireNonNull(update, "update");
        // Validation is repeated because the caller may pass any descriptor, not only one returned
        // by check().
        update.validate(policy);
        ProgressListener progress = ProgressListener.orNoop(listener);
        progress.onStage(STAGE);

        Files.createDirectories(downloadDirectory);
        // sanitize keeps path separators and spaces out of the file name: version "1.2/3 beta"
        // gives "CymeZa-Setup-1.2_3_beta.exe".
        Path target = downloadDirectory.resolve("CymeZa-Setup-" + sanitize(update.version()) + ".exe");
        // The ".part" suffix is exactly what cleanStaleDownloads deletes, so an interrupted
        // download is cleared on a later run.
        Path partial = downloadDirectory.resolve(target.getFileName() + ".part");
        // Any partial file left by an earlier attempt is removed before a new one is written.
        Files.deleteIfExists(partial);

        long written;
        String actualHash;

        // The try-with-resources closes the output stream before the size and hash checks and the
        // move below, so the file is complete when it is renamed.
        try (FileTransport.RemoteFile remote = transport.open(URI.create(update.url()));
             InputStream in = remote.stream();
             OutputStream out = Files.newOutputStream(partial))
        {
            // The announced total serves only progress reporting; the descriptor's size wins when
            // given, otherwise the transport's content length is used.
            long announced = update.size() > 0 ? update.size() : remote.contentLength();
            MessageDigest digest = HashUtils.newDigest();
            byte[] buffer = new byte[64 * 1024];
            written = 0;
            String detail = target.getFileName().toString();
            // Starting at 0 makes the first chunk always notify, since the current time minus 0 is
            // far above 200 ms.
            long lastNotification = 0;
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                written += read;
                // The cap is checked before the chunk is hashed or written, so the chunk that
                // crosses 512 MiB is never stored.
                if (written > MAX_PACKAGE_BYTES)
                {
                    throw new IOException("Mise à jour anormalement volumineuse, téléchargement interrompu");
                }
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
                long now = System.currentTimeMillis();
                // Progress is sent at most once per 200 ms, however small the chunks are.
                if (now - lastNotification >= PROGRESS_INTERVAL_MS)
                {
                    lastNotification = now;
                    progress.onProgress(new ProgressSnapshot(STAGE, detail, 0, 0, written, announced, 0.0));
                }
            }
            // A final snapshot is always sent, so the listener sees the full byte count even when
            // the last chunk fell inside the 200 ms window.
            progress.onProgress(new ProgressSnapshot(STAGE, detail, 0, 0, written, announced, 0.0));
            actualHash = HashUtils.toHex(digest.digest());
        }
        catch (IOException e)
        {
            // Any I/O failure, including the size cap above, removes the partial file before
            // rethrowing.
            deleteQuietly(partial);
            throw e;
        }

        // The exact byte count is enforced only when the descriptor announced a size; with size 0
        // only the hash decides.
        if (update.size() > 0 && written != update.size())
        {
            deleteQuietly(partial);
            throw new IOException("Mise à jour incomplète : " + written + " octets reçus sur " + update.size());
        }
        // The digest covers exactly the bytes written to the partial file, so a mismatch means
        // that file is deleted and never reaches the target name.
        if (!HashUtils.matches(update.sha256(), actualHash))
        {
            deleteQuietly(partial);
            LOG.error("Mise à jour du launcher REFUSÉE : empreinte SHA-256 non conforme");
            throw new IOException("Empreinte SHA-256 de la mise à jour non conforme, installation refusée");
        }

        // REPLACE_EXISTING overwrites an installer of the same version kept from an earlier
        // download.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Mise à jour %s téléchargée et vérifiée (%s)", update.version(), FileUtils.humanReadableSize(written));
        return target;
    }

    /**
     * Supprime les restes d'une mise à jour précédente : le dossier runtime,
     * l'updater et les téléchargements partiels.
     */
    public void cleanStaleDownloads()
    {
        // A missing directory means nothing was ever downloaded, so there is nothing to clean.
        if (!Files.isDirectory(downloadDirectory))
        {
            return;
        }
        // The "runtime" subfolder is handed to UpdateInstaller.deleteRecursively, and the updater
        // jar is deleted beside it.
        UpdateInstaller.deleteRecursively(downloadDirectory.resolve("runtime"));
        deleteQuietly(downloadDirectory.resolve("cymeza-updater.jar"));
        try (Stream<Path> entries = Files.list(downloadDirectory))
        {
            // Only regular files ending in ".part" are removed; finished installers in the same
            // directory are kept.
            entries.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".part"))
                    .forEach(LauncherUpdateService::deleteQuietly);
        }
        catch (IOException e)
        {
            // A listing failure is only logged, so this method never throws.
            LOG.warn("Nettoyage des téléchargements de mise à jour impossible : %s", e.getMessage());
        }
    }

    /** @return la version locale du launcher, si elle est lisible */
    public Optional<LauncherVersion> installedVersion()
    {
        return Optional.ofNullable(installedVersion);
    }

    /** @return le répertoire de dépôt de l'installateur */
    public Path downloadDirectory()
    {
        return downloadDirectory;
    }

    private LauncherUpdate fetchManifest() throws IOException
    {
        try (FileTransport.RemoteFile remote = transport.open(manifestUri); InputStream in = remote.stream())
        {
            // Reading one byte past the limit tells an exactly full descriptor from an oversized
            // one: 65,536 bytes are accepted and 65,537 are refused.
            byte[] bytes = in.readNBytes(MAX_MANIFEST_BYTES + 1);
            if (bytes.length == 0)
            {
                throw new IOException("Descripteur de mise à jour vide");
            }
            if (bytes.length > MAX_MANIFEST_BYTES)
            {
                throw new IOException("Descripteur de mise à jour trop volumineux");
            }
            LauncherUpdate update;
            try
            {
                update = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), LauncherUpdate.class);
            }
            catch (JsonSyntaxException e)
            {
                throw new IOException("Descripteur de mise à jour illisible", e);
            }
            // Gson can return null instead of an object, for example for a JSON null literal.
            if (update == null)
            {
                throw new IOException("Descripteur de mise à jour vide");
            }
            // validate throws IllegalArgumentException on a bad descriptor, which check() also
            // turns into UNAVAILABLE.
            update.validate(policy);
            return update;
        }
    }

    private static String sanitize(String version)
    {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_"; version
        // must not be null.
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Deletion failures are logged and swallowed, so cleanup never hides the exception that
     * triggered it.
     */
    private static void deleteQuietly(Path path)
    {
        try
        {
            Files.deleteIfExists(path);
        }
        catch (IOException e)
        {
            LOG.warn("Suppression impossible de %s : %s", path.getFileName(), e.getMessage());
        }
    }

    private static String describe(Exception e)
    {
        String message = e.getMessage();
        // An exception with a null or blank message is described by its simple class name instead.
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
