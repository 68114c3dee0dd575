/*
 * Evaluates the Mojang `rules` arrays attached to libraries and conditional arguments. Each rule
 * pairs an action with optional OS and feature conditions. `matches` requires all present
 * conditions to hold, and `allows` walks a list so that the last matching rule decides. Gson
 * creates instances through the private constructor, and the static factories build rules in code.
 */
package fr.cymeza.launcher.minecraft.version;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Règle de filtrage des librairies/arguments du profil de version (format
 * Mojang).
 *
 * <p>Sémantique : une entrée est retenue si la dernière de ses règles qui
 * {@link #matches} est {@code allow} ; sans règles, elle est autorisée, et si
 * aucune règle ne correspond, elle est refusée. Les conditions
 * {@link OsCondition} testées : {@code name}, {@code arch}, {@code version}
 * (expression régulière).</p>
 */
public final class Rule {

    /**
     * A null action counts as `allow`; any value other than `allow`, ignoring case, counts as
     * disallow.
     */
    private String action;
    private OsCondition os;
    /** Conditions de feature flags (ex. {@code is_demo_user}). */
    private Map<String, Boolean> features;

    private Rule() {
    }

    Rule(final String action, final OsCondition os, final Map<String, Boolean> features) {
        this.action = action;
        this.os = os;
        this.features = features;
    }

    /** Conditions OS d'une règle. Les champs absents ne contraignent pas. */
    public static final class OsCondition {
        private String name;
        private String version;
        private String arch;

        private OsCondition() {
        }

        OsCondition(final String name, final String version, final String arch) {
            this.name = name;
            this.version = version;
            this.arch = arch;
        }

        /** Vrai si les conditions présentes s'appliquent au contexte. */
        boolean matches(final RuleContext context) {
            // Every present condition must hold; the OS name and arch are compared ignoring case.
            if (name != null && !name.equalsIgnoreCase(context.osName())) {
                return false;
            }
            if (arch != null && !arch.equalsIgnoreCase(context.osArch())) {
                return false;
            }
            if (version != null && !version.isBlank()) {
                // L'expression est appliquée telle quelle ; invalide, elle ne correspond pas.
                try {
                    // `find` accepts a match anywhere in the string, so a pattern of `^10\.`
                    // matches an OS version of `10.0`, while a pattern without anchors can match
                    // any part of it. The pattern is compiled on every call.
                    return Pattern.compile(version)
                            .matcher(context.osVersion()).find();
                } catch (PatternSyntaxException ex) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Vrai si l'action est {@code allow}. */
    public boolean isAllow() {
        return action == null || "allow".equalsIgnoreCase(action);
    }

    /**
     * Vrai si la règle s'applique au contexte (conditions OS + features).
     *
     * @param context contexte du système courant
     * @return {@code true} si les conditions OS et features présentes
     *         correspondent, {@code false} dès qu'une diverge
     */
    public boolean matches(final RuleContext context) {
        if (os != null && !os.matches(context)) {
            return false;
        }
        if (features != null) {
            for (Map.Entry<String, Boolean> required : features.entrySet()) {
                // A null map value is read as false, so the feature must then be absent or
                // disabled in the context.
                boolean expected = Boolean.TRUE.equals(required.getValue());
                if (context.hasFeature(required.getKey()) != expected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Évalue une liste de règles dans l'ordre : la dernière qui matche
     * décide. Une liste vide est équivalente à « aucune restriction ».
     *
     * @param rules   règles de l'entrée (peut être {@code null})
     * @param context contexte courant
     * @return {@code true} si l'entrée est autorisée
     */
    public static boolean allows(final List<Rule> rules, final RuleContext context) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        // Starts as false, so a non-empty list in which no rule matches denies the entry.
        boolean allowed = false;
        for (Rule rule : rules) {
            // Null elements are skipped. For example, `[allow, disallow os=osx]` on `osx` first
            // sets true, then false; on `linux` only the first rule matches and the result is
            // true.
            if (rule != null && rule.matches(context)) {
                allowed = rule.isAllow();
            }
        }
        return allowed;
    }

    /** Règle {@code allow} conditionnée à un OS. */
    public static Rule allow(final String osName, final String arch) {
        // Passing null for `osName` or `arch` leaves that condition unchecked.
        return new Rule("allow", new OsCondition(osName, null, arch), null);
    }

    /** Règle {@code disallow} conditionnée à un OS. */
    public static Rule disallow(final String osName) {
        return new Rule("disallow", new OsCondition(osName, null, null), null);
    }

    /** Règle {@code allow} conditionnée à un feature flag activé. */
    public static Rule allowFeature(final String feature) {
        return new Rule("allow", null, Map.of(feature, Boolean.TRUE));
    }
}
