/*
 * Turns a resolved version profile and a launch context into the argument list for the game
 * process. The constructor fills a variable table once, from the session, directories, version and
 * classpath. expand filters profile entries through the rule context, substitutes ${name}
 * placeholders from that table, and fails on any unknown name. redact produces a copy of a command
 * in which session values and reserved launcher properties are masked for logging.
 */
package fr.cymeza.launcher.minecraft;

import fr.cymeza.launcher.minecraft.version.ArgumentEntry;
import fr.cymeza.launcher.minecraft.version.ResolvedVersion;
import fr.cymeza.launcher.minecraft.version.RuleContext;
import fr.cymeza.launcher.minecraft.version.VersionJson;
import fr.cymeza.launcher.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Construit la ligne de commande Java complète. Hors mémoire et valeurs de repli, les arguments
 * game/jvm viennent du profil de version. Les valeurs sensibles (token de session) sont
 * masquées avant journalisation : voir {@link #redact(List)}.
 */
public final class GameArgumentsBuilder {

    public static final String REDACTED = "[REDACTED]";

    private static final Logger LOG = Logger.of(GameArgumentsBuilder.class);
    /**
     * Only names made of ASCII letters, digits and underscores match, so text such as ${a-b} is
     * left untouched and is never reported as unresolved.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");
    /**
     * Cap on the number of user-supplied JVM tokens that parseExtraJvmArgs keeps; tokens past it
     * are dropped silently.
     */
    private static final int MAX_EXTRA_JVM_ARGS = 32;

    /** Préfixe réservé aux propriétés internes du launcher. */
    public static final String RESERVED_PROPERTY_PREFIX = "-Deternalz.auth.";

    private static final Set<String> SENSITIVE_ARGUMENTS = Set.of("--accessToken", "--session", "--clientId");

    private final ResolvedVersion version;
    private final LaunchContext context;
    private final RuleContext rules;
    private final List<Path> classpath;
    private final Map<String, String> variables;

    public GameArgumentsBuilder(ResolvedVersion version, LaunchContext context,
                                RuleContext rules, List<Path> classpath) {
        this.version = version;
        this.context = context;
        this.rules = rules;
        this.classpath = classpath;
        this.variables = buildVariables();
    }

    /**
     * auth_session reuses the access token, while auth_xuid, clientid and user_properties are
     * fixed constants ("0", "0", "{}") not taken from the session; assets_root and game_assets
     * both name the assets directory.
     */
    private Map<String, String> buildVariables() {
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("auth_player_name", context.session().username());
        vars.put("auth_uuid", context.session().uuid());
        vars.put("auth_access_token", context.session().accessToken());
        vars.put("auth_session", context.session().accessToken());
        vars.put("user_type", context.session().userType());
        vars.put("auth_xuid", "0");
        vars.put("clientid", "0");
        vars.put("user_properties", "{}");
        vars.put("version_name", version.id());
        vars.put("version_type", version.type());
        vars.put("game_directory", context.gameDirectory().toString());
        vars.put("assets_root", context.assetsDirectory().toString());
        vars.put("game_assets", context.assetsDirectory().toString());
        vars.put("assets_index_name", version.assetIndexId());
        vars.put("natives_directory", context.nativesDirectory().toString());
        vars.put("library_directory", context.librariesDirectory().toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("classpath", buildClasspath(classpath));
        vars.put("launcher_name", context.launcherName());
        vars.put("launcher_version", context.launcherVersion());
        return vars;
    }

    /** Commande complète : exécutable Java + arguments JVM + classe principale + arguments jeu. */
    public List<String> buildCommand(JavaInstallation java) throws LaunchException {
        List<String> command = new ArrayList<>();
        // The console flag of the context picks which of the installation's two executables is
        // used.
        command.add(java.executable(context.withConsole()).toString());
        command.addAll(buildJvmArguments());
        // The main class separates JVM options from game arguments: everything after it goes to
        // the game's main method instead of being read by the JVM.
        command.add(version.mainClass());
        command.addAll(buildGameArguments());
        return command;
    }

    public List<String> buildJvmArguments() throws LaunchException {
        List<String> args = new ArrayList<>();
        // Initial and maximum heap both take the configured RAM, e.g. 4096 gives -Xms4096M and
        // -Xmx4096M.
        args.add("-Xms" + context.ramMb() + "M");
        args.add("-Xmx" + context.ramMb() + "M");

        List<String> fromProfile = expand(version.jvmArguments());
        // Les profils sans arguments JVM reçoivent le strict nécessaire à un lancement
        // fonctionnel.
        if (fromProfile.isEmpty()) {
            // Also applies when every profile entry is rejected by the rules; it reuses the same
            // classpath string as the ${classpath} variable.
            fromProfile = List.of(
                    "-Djava.library.path=" + context.nativesDirectory(),
                    "-cp",
                    buildClasspath(classpath));
        }
        args.addAll(fromProfile);

        String logging = loggingArgument();
        if (logging != null) {
            args.add(logging);
        }

        // User tokens come after the profile and logging arguments, and reserved properties have
        // already been filtered out by parseExtraJvmArgs.
        args.addAll(parseExtraJvmArgs(context.extraJvmArgs()));
        // En dernier : une propriété du launcher ne peut pas être écrasée par le profil ou les
        // réglages utilisateur.
        args.addAll(context.launcherJvmArgs());
        return args;
    }

    public List<String> buildGameArguments() throws LaunchException {
        return expand(version.gameArguments());
    }

    private String loggingArgument() {
        VersionJson.Logging logging = version.logging();
        if (logging == null || logging.client() == null) {
            return null;
        }
        VersionJson.Logging.ClientLogging client = logging.client();
        if (client.argument() == null || client.file() == null || client.file().id() == null) {
            return null;
        }
        Path configFile = context.gameDirectory().resolve("assets").resolve("log_configs")
                .resolve(client.file().id());
        // Sans fichier de configuration de logs, on ignore l'argument plutôt que de lancer Java
        // avec un chemin vers rien.
        if (!Files.isRegularFile(configFile)) {
            return null;
        }
        // ${path} is not a key of the variable table, so it is handled here by plain text
        // replacement with the resolved config file path.
        return client.argument().replace("${path}", configFile.toString());
    }

    /** Développe les entrées autorisées par les règles et substitue les variables. */
    private List<String> expand(List<ArgumentEntry> entries) throws LaunchException {
        List<String> expanded = new ArrayList<>();
        // Unknown names are collected across all entries, so a single exception lists each one
        // once, in first-seen order.
        Set<String> unresolved = new LinkedHashSet<>();
        for (ArgumentEntry entry : entries) {
            // Entries rejected by the rules are skipped before substitution, so unknown variables
            // inside them are never reported.
            if (!entry.isAllowed(rules)) {
                continue;
            }
            for (String value : entry.values()) {
                expanded.add(substitute(value, unresolved));
            }
        }
        if (!unresolved.isEmpty()) {
            LOG.error("Variables de profil inconnues : %s", String.join(", ", unresolved));
            throw new LaunchException("Le profil de version utilise des variables inconnues du launcher : "
                    + String.join(", ", unresolved) + ".");
        }
        // On ne journalise pas les arguments développés : --accessToken y figure en clair.
        return expanded;
    }

    /**
     * Replaces every ${name} in value with its table entry; an unknown name is added to unresolved
     * and its original text is kept, so "--width ${w}" stays as is and "w" is recorded.
     * quoteReplacement keeps $ and \ in a value literal.
     */
    String substitute(String value, Set<String> unresolved) {
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = variables.get(name);
            if (replacement == null) {
                unresolved.add(name);
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Map<String, String> variables() {
        return Map.copyOf(variables);
    }

    /** Version sûre à journaliser : les valeurs sensibles sont masquées. */
    public static List<String> redact(List<String> command) {
        List<String> redacted = new ArrayList<>(command.size());
        boolean maskNext = false;
        for (String argument : command) {
            if (maskNext) {
                redacted.add(REDACTED);
                maskNext = false;
                continue;
            }
            if (SENSITIVE_ARGUMENTS.contains(argument)) {
                maskNext = true;
                redacted.add(argument);
                continue;
            }
            int equals = argument.indexOf('=');
            if (equals > 0 && argument.startsWith(RESERVED_PROPERTY_PREFIX)) {
                redacted.add(argument.substring(0, equals + 1) + REDACTED);
                continue;
            }
            if (equals > 0 && SENSITIVE_ARGUMENTS.contains(argument.substring(0, equals))) {
                redacted.add(argument.substring(0, equals + 1) + REDACTED);
                continue;
            }
            redacted.add(argument);
        }
        return redacted;
    }

    /**
     * Rejects launcher-reserved properties and any token touching the JVM attach mechanism, so
     * user settings cannot set them.
     */
    static boolean isReserved(String token) {
        return token.startsWith(RESERVED_PROPERTY_PREFIX) || token.contains("DisableAttachMechanism")
                || token.startsWith("-Djdk.attach.");
    }

    /**
     * Joins entries with the platform path separator, ":" on Unix and ";" on Windows; an empty
     * list gives an empty string.
     */
    static String buildClasspath(List<Path> entries) {
        return entries.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * Splits on runs of whitespace, so quoted values containing spaces are cut apart. Tokens that
     * do not start with "-", and reserved tokens, are dropped without counting toward the cap:
     * "-Xss2M foo -Deternalz.auth.x=1 -XX:+UseG1GC" yields -Xss2M and -XX:+UseG1GC. Null or blank
     * input gives an empty list.
     */
    static List<String> parseExtraJvmArgs(String raw) {
        List<String> parsed = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return parsed;
        }
        for (String token : raw.trim().split("\\s+")) {
            if (!token.startsWith("-") || isReserved(token)) {
                continue;
            }
            if (parsed.size() >= MAX_EXTRA_JVM_ARGS) {
                break;
            }
            parsed.add(token);
        }
        return parsed;
    }
}
