/*
 * Turns an exception into a short, masked one-line summary: rootCause walks the cause chain, and
 * describeRootCause pairs the root's class name with its message passed through sanitize. sanitize
 * flattens whitespace, replaces the user home path, applies a fixed sequence of regex masks and
 * finally caps the length. Everything is static and stateless; the only outside inputs are the
 * user.home property and the Windows check from SystemInfo.
 */
package fr.cymeza.launcher.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyse défensive des exceptions avant de les afficher ou de les journaliser.
 *
 * <p>Les causes imbriquées contiennent souvent des chemins absolus et parfois des URL paramétrées (jetons,
 * tickets). Ce formatage ne conserve que le type d'origine et un message borné, après masquage du répertoire
 * personnel et des formes courantes d'identifiants.
 *
 * <p>Ce filtrage reste heuristique : ne journalisez jamais volontairement un objet de session, un en-tête
 * d'autorisation brut ou un corps de réponse contenant un secret, même non nommé explicitement comme tel.
 */
public final class Throwables {

    private static final int MAX_MESSAGE_LENGTH = 300;
    private static final String MASK = "***";

    /** Nom de clé suivi d'un séparateur et d'une valeur automatiquement masquée. */
    private static final Pattern SECRET_ASSIGNMENT = Pattern.compile(
            "(?i)(\"?(?:password|passwd|pwd|mot[_ -]?de[_ -]?passe|secret|token|access[_-]?token|refresh[_-]?token|id[_-]?token|api[_-]?key|authorization|cookie|session[_-]?id|ticket|proof|signature)\"?\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s&,;]+)");
    private static final Pattern BEARER = Pattern.compile("(?i)\\b(bearer|basic)\\s+[A-Za-z0-9._~+/=-]+");
    private static final Pattern JWT = Pattern.compile("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    /**
     * Any run of 32 or more such characters, with up to two = of padding, is masked whatever it
     * holds, for example a 40-character hex digest.
     */
    private static final Pattern OPAQUE = Pattern.compile("\\b[A-Za-z0-9+_-]{32,}={0,2}");
    private static final Pattern URL_CREDENTIALS = Pattern.compile("(?i)([a-z][a-z0-9+.-]*://)[^/\\s:@]+:[^/\\s@]+@");
    /**
     * Parameter names only need to start with one of these words, so tokenId= or keyName= values
     * are masked as well.
     */
    private static final Pattern URL_QUERY = Pattern.compile("(?i)([?&](?:token|key|code|password|secret|sig)[^=&\\s]*=)[^&\\s]+");

    private Throwables() {
        // Utilitaire sans état.
    }

    /** Dernière cause non nulle, avec garde-fou contre une chaîne de causes cyclique. */
    public static Throwable rootCause(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable current = throwable;
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // visited.add returns false for a throwable seen before, ending the walk; for a cycle
        // A→B→A it stops and returns A.
        while (current.getCause() != null && visited.add(current)) {
            current = current.getCause();
        }
        return current;
    }

    /** Résumé assaini, sans pile d'appels ni chemin du profil utilisateur. */
    public static String describeRootCause(Throwable throwable) {
        Throwable root = rootCause(throwable);
        if (root == null) {
            return null;
        }
        String message = sanitize(root.getMessage());
        // A null or blank message gives just the class name, since sanitize returns an empty
        // string for both.
        return message.isEmpty()
                ? root.getClass().getName()
                : root.getClass().getName() + " : " + message;
    }

    /** Masque les formes courantes de chemin local, d'identifiant et de jeton dans un message. */
    public static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        // Line breaks and tabs become single spaces so the summary stays on one line.
        String sanitized = message.replaceAll("[\\r\\n\\t]+", " ").trim();
        // Done first, while the home path is still intact, before other masks can rewrite part of
        // it.
        sanitized = maskUserHome(sanitized);
        sanitized = URL_CREDENTIALS.matcher(sanitized).replaceAll("$1" + MASK + "@");
        sanitized = URL_QUERY.matcher(sanitized).replaceAll("$1" + MASK);
        // Must run before SECRET_ASSIGNMENT: for Authorization: Bearer abc, the assignment mask
        // alone stops its value at the space and masks only Bearer, leaving abc.
        sanitized = BEARER.matcher(sanitized).replaceAll("$1 " + MASK);
        sanitized = SECRET_ASSIGNMENT.matcher(sanitized).replaceAll("$1" + MASK);
        // Runs before OPAQUE because the dots split a token into parts that OPAQUE only catches
        // when each is 32 characters or longer.
        sanitized = JWT.matcher(sanitized).replaceAll(MASK);
        sanitized = OPAQUE.matcher(sanitized).replaceAll(MASK);
        // Truncation comes after masking, so a secret cut at the boundary is already hidden; a
        // 350-character result keeps 300 characters plus an ellipsis.
        if (sanitized.length() > MAX_MESSAGE_LENGTH) {
            sanitized = sanitized.substring(0, MAX_MESSAGE_LENGTH) + "…";
        }
        return sanitized;
    }

    private static String maskUserHome(String message) {
        String home = System.getProperty("user.home");
        // A home of one or two characters, such as /, is skipped because masking it would rewrite
        // every occurrence in the message.
        if (home == null || home.length() < 3) {
            return message;
        }
        // Quoted so path characters match literally, and case-insensitive so a differently cased
        // spelling of the same path is masked too.
        Matcher matcher = Pattern.compile(Pattern.quote(home), Pattern.CASE_INSENSITIVE).matcher(message);
        String replacement = SystemInfo.isWindows() ? "%USERPROFILE%" : "~";
        // quoteReplacement keeps % and any $ or backslash literal in the replacement.
        String sanitized = matcher.replaceAll(Matcher.quoteReplacement(replacement));
        String slashHome = home.replace('\\', '/');
        // Backslash homes are also masked in forward-slash form, as in C:/Users/name.
        if (!slashHome.equals(home)) {
            sanitized = Pattern.compile(Pattern.quote(slashHome), Pattern.CASE_INSENSITIVE)
                    .matcher(sanitized)
                    .replaceAll(Matcher.quoteReplacement(replacement));
        }
        return sanitized;
    }
}
