/*
 * One entry of a version profile's jvm or game arguments: the values, and the rules that decide
 * whether they apply on this machine. A plain string argument has no rules.
 */
package fr.cymeza.launcher.minecraft.version;

import java.util.List;

/**
 * Argument de profil : valeurs et règles d'application.
 *
 * @param rules  règles (vide : toujours appliqué)
 * @param values valeurs de l'argument, dans l'ordre
 */
public record ArgumentEntry(List<Rule> rules, List<String> values) {

    public ArgumentEntry {
        rules = rules == null ? List.of() : List.copyOf(rules);
        values = values == null ? List.of() : List.copyOf(values);
    }

    /** Argument simple, sans règle. */
    public static ArgumentEntry of(String value) {
        return new ArgumentEntry(List.of(), List.of(value));
    }

    /** Vrai si l'argument s'applique dans ce contexte (même sens que {@link Library#isAllowed}). */
    public boolean isAllowed(RuleContext context) {
        return Rule.allows(rules, context);
    }
}
