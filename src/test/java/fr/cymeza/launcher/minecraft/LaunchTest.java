/*
 * The launch job through MinecraftLauncherService, with a FileTransport that serves a small
 * version manifest, version profile, client jar (holding StandInGame), asset index and a Forge
 * installer without processors. The stand-in game starts with the resolved main class and game
 * arguments, the listener sees start then stop, and onExit receives the exit code. A second Forge
 * version extracts its installer's own data files, and a derived profile's legacy argument string
 * replaces its parent's.
 */
package fr.cymeza.launcher.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.cymeza.launcher.LauncherTestSupport;
import fr.cymeza.launcher.app.LauncherContext;
import fr.cymeza.launcher.minecraft.install.ForgeInstallService;
import fr.cymeza.launcher.minecraft.install.MojangMetadataService;
import fr.cymeza.launcher.minecraft.version.VersionProfileResolver;
import fr.cymeza.launcher.update.FileTransport;
import fr.cymeza.launcher.update.ParallelDownloader;
import fr.cymeza.launcher.util.HashUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launch job against a FileTransport that answers only from an in-memory map of URLs.
 * servePack fills that map with a version manifest, a vanilla profile, an asset index with one
 * object, a client jar holding StandInGame's class, and a Forge installer whose profile inherits
 * the vanilla one and names StandInGame as main class. The launch test then watches the started
 * process through files it writes and reads in the game directory. The other tests exercise
 * ForgeInstallService and VersionProfileResolver directly on temporary folders.
 */
class LaunchTest {

    /**
     * Base of the made-up metadata URLs; only the map below decides what they return.
     */
    private static final String META = "https://meta.test/";
    /**
     * Keyed by the exact URI string that transport is asked for; each test instance starts with an
     * empty map.
     */
    private final Map<String, byte[]> served = new HashMap<>();

    /**
     * Registers the content and returns its url, sha1 and size as a JSON fragment to embed in a
     * descriptor, so the downloader's checks match what is served. A 5-byte body gives "size":5.
     */
    private String serve(String url, byte[] content) {
        served.put(url, content);
        return "\"url\":\"" + url + "\",\"sha1\":\"" + HashUtils.toHex(HashUtils.newDigest("SHA-1").digest(content))
                + "\",\"size\":" + content.length;
    }

    /**
     * Writes each entry as one zip entry; with Map.of the entry order is unspecified, which a zip
     * does not depend on.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Served in dependency order: the manifest points to the vanilla profile, which points to the
     * asset index and client jar, while the Forge installer carries a profile inheriting that
     * vanilla version.
     */
    private void servePack() throws Exception {
        String gameClass = StandInGame.class.getName().replace('.', '/') + ".class";
        // StandInGame's compiled class is read from the test classpath and packed into the client
        // jar, so launching the game runs it.
        try (InputStream in = StandInGame.class.getClassLoader().getResourceAsStream(gameClass)) {
            byte[] asset = "icone".getBytes(StandardCharsets.UTF_8);
            // "icone" is 5 UTF-8 bytes, matching the size the asset index declares for it.
            String assetHash = HashUtils.toHex(HashUtils.newDigest("SHA-1").digest(asset));
            // Objects are fetched under the first two hex characters of their SHA-1, then the full
            // hash.
            served.put(MojangMetadataService.RESOURCES_URL + assetHash.substring(0, 2) + "/" + assetHash, asset);
            // The asset index id "5" is what ${assets_index_name} becomes in the launched
            // arguments.
            String vanilla = "{\"id\":\"1.20.1\",\"type\":\"release\",\"mainClass\":\"net.minecraft.client.main.Main\","
                    + "\"javaVersion\":{\"majorVersion\":17},"
                    + "\"assetIndex\":{\"id\":\"5\"," + serve(META + "5.json", ("{\"objects\":{\"icon.png\":{\"hash\":\""
                    + assetHash + "\",\"size\":5}}}").getBytes(StandardCharsets.UTF_8)) + "},"
                    + "\"downloads\":{\"client\":{" + serve(META + "client.jar", zip(Map.of(gameClass, in.readAllBytes())))
                    + "}},\"libraries\":[],\"arguments\":{\"jvm\":[\"-cp\",\"${classpath}\"],"
                    + "\"game\":[\"--username\",\"${auth_player_name}\",\"--assetIndex\",\"${assets_index_name}\"]}}";
            // The manifest itself is stored without a hash; only the files it lists carry one.
            served.put(MojangMetadataService.VERSION_MANIFEST_URL, ("{\"versions\":[{\"id\":\"1.20.1\",\"type\":\"release\","
                    + serve(META + "1.20.1.json", vanilla.getBytes(StandardCharsets.UTF_8)) + "}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The Forge profile overrides mainClass and adds game arguments, which come after the
        // inherited ones.
        String forge = "{\"id\":\"1.20.1-forge-47.2.0\",\"inheritsFrom\":\"1.20.1\",\"mainClass\":\""
                + StandInGame.class.getName() + "\",\"arguments\":{\"game\":[\"--launchTarget\",\"forgeclient\"]},"
                + "\"libraries\":[]}";
        // Empty data and processors let installation finish by copying version.json alone.
        served.put(ForgeInstallService.FORGE_MAVEN
                        + "net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar",
                zip(Map.of("install_profile.json", "{\"json\":\"/version.json\",\"data\":{},\"processors\":[]}"
                        .getBytes(StandardCharsets.UTF_8), "version.json", forge.getBytes(StandardCharsets.UTF_8))));
    }

    private FileTransport transport() {
        // Any URL outside the map fails with FileNotFoundException, so a request the test did not
        // expect fails the run.
        return uri -> {
            byte[] content = served.get(uri.toString());
            if (content == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return new FileTransport.RemoteFile(new ByteArrayInputStream(content), content.length);
        };
    }

    private MinecraftLauncherService service(LauncherContext context) {
        // Only the transport differs from the context's own wiring.
        return new MinecraftLauncherService(context.config(), context.javaManager(), context.paths(), transport());
    }

    @Test
    void launchesTheResolvedGameAndReportsItsExit(@TempDir Path home) throws Exception {
        servePack();
        LauncherContext context = LauncherTestSupport.boot(home, null);
        MinecraftLauncherService service = service(context);
        // A thread-safe list, since the listener may be called from a thread other than the
        // test's.
        List<String> events = new CopyOnWriteArrayList<>();
        service.setGameStateListener(new GameStateListener() {
            @Override
            public void onGameStarted(long pid) {
                events.add("start");
            }

            @Override
            public void onGameStopped(long pid, int exitCode) {
                events.add("stop " + exitCode);
            }
        });
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        Path game = context.gameDirectory();
        // The exit callback completes the future with the game's exit code.
        service.launch(GameSession.forPlayer("alice", UUID.randomUUID()), game, 512, "",
                LaunchAttachment.NONE, null, exit::complete);
        // launch returns once the process has started, so the game already counts as running.
        assertTrue(service.isGameRunning());
        Path arguments = game.resolve("standin-args.txt");
        // Polls up to 200 × 50 ms, about 10 seconds, for StandInGame to write its arguments.
        for (int i = 0; i < 200 && !Files.exists(arguments); i++) {
            Thread.sleep(50);
        }
        // The vanilla arguments with their placeholders filled, followed by Forge's; JVM arguments
        // are not part of this file.
        assertEquals(List.of("--username", "alice", "--assetIndex", "5", "--launchTarget", "forgeclient"),
                Files.readAllLines(arguments));
        // The test writes "3" to this file and then expects exit code 3 from the game.
        Files.writeString(game.resolve("standin-exit"), "3");
        assertEquals(3, exit.get(20, TimeUnit.SECONDS));
        // start is reported before stop, and stop carries the same exit code as the callback.
        assertEquals(List.of("start", "stop 3"), events);

        Path profile = game.resolve("versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json");
        // Puts an unknown placeholder into the installed Forge profile; prepare reads the profile
        // back from disk and must refuse it.
        Files.writeString(profile, Files.readString(profile).replace("forgeclient", "${inconnue}"));
        LaunchException unknown = assertThrows(LaunchException.class, () -> service.prepare(
                GameSession.forPlayer("alice", UUID.randomUUID()), game, 512, "", null));
        // The error names the unknown placeholder.
        assertTrue(unknown.getMessage().contains("inconnue"));
        context.shutdown();
    }

    @Test
    void eachForgeVersionGetsTheDataFilesOfItsOwnInstaller(@TempDir Path directory) throws Exception {
        ForgeInstallService forge = new ForgeInstallService(directory.resolve("game"), directory.resolve("work"),
                new ParallelDownloader(directory.resolve("tmp"), transport()), null);
        // Both versions install into the same work folder, one after the other.
        for (String version : List.of("47.2.0", "47.3.0")) {
            // Each installer's data/client.lzma holds its own version string, so the extracted
            // file shows which installer it came from.
            served.put(ForgeInstallService.FORGE_MAVEN + "net/minecraftforge/forge/1.20.1-" + version
                    + "/forge-1.20.1-" + version + "-installer.jar", zip(Map.of("install_profile.json",
                    ("{\"json\":\"/version.json\",\"data\":{\"BINPATCH\":{\"client\":\"/data/client.lzma\"}},"
                            + "\"processors\":[]}").getBytes(StandardCharsets.UTF_8), "version.json",
                    ("{\"id\":\"1.20.1-forge-" + version + "\",\"libraries\":[]}").getBytes(StandardCharsets.UTF_8),
                    "data/client.lzma", version.getBytes(StandardCharsets.UTF_8))));
            forge.ensureForge("1.20.1", version, null);
            // After each install, the BINPATCH client data is the current version's file, not a
            // copy left by the previous version.
            assertEquals(version, Files.readString(directory.resolve("work/data/binpatch-client.lzma")));
        }
    }

    @Test
    void legacyArgumentStringOfADerivedProfileReplacesItsParents(@TempDir Path game) throws Exception {
        // The parent and the derived profile both use the legacy minecraftArguments string instead
        // of an arguments object.
        for (String[] profile : new String[][] {
                {"1.7.10", "{\"id\":\"1.7.10\",\"mainClass\":\"net.minecraft.client.main.Main\","
                        + "\"minecraftArguments\":\"--username ${auth_player_name}\"}"},
                {"1.7.10-Forge", "{\"id\":\"1.7.10-Forge\",\"inheritsFrom\":\"1.7.10\","
                        + "\"minecraftArguments\":\"--username ${auth_player_name} --tweakClass Fml\"}"}}) {
            Path file = VersionProfileResolver.versionJsonPath(game, profile[0]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, profile[1]);
        }
        // The derived string replaces the parent's rather than being appended, so --username
        // appears once, and placeholders stay unresolved at this stage.
        assertEquals(List.of("--username", "${auth_player_name}", "--tweakClass", "Fml"),
                new VersionProfileResolver().resolve(game, "1.7.10-Forge").gameArguments().stream()
                        .flatMap(argument -> argument.values().stream()).toList());
    }
}
