/*
 * Maps install_profile.json: fields mirror its JSON keys, and the accessors turn missing lists and
 * maps into empty ones so callers can iterate without null checks, while plain strings may stay
 * null. Processor describes one install step and DataEntry one client/server value of the data
 * table.
 */
package fr.cymeza.launcher.minecraft.install;

import fr.cymeza.launcher.minecraft.version.Library;

import java.util.List;
import java.util.Map;

/**
 * Profil d'installation Forge ({@code install_profile.json} des installeurs), lu par Gson.
 */
public final class InstallProfile {

    private String profile;
    private String version;
    private String minecraft;
    /**
     * Path of the version profile entry inside the installer, possibly with a leading slash,
     * exposed as jsonPath.
     */
    private String json;
    private String path;
    private List<Library> libraries;
    private List<Processor> processors;
    private Map<String, DataEntry> data;

    public String profileName() {
        return profile;
    }

    public String version() {
        return version;
    }

    public String minecraft() {
        return minecraft;
    }

    public String jsonPath() {
        return json;
    }

    public String path() {
        return path;
    }

    /**
     * Returns an empty list when the key is absent, so the library loop in the install service
     * simply does nothing.
     */
    public List<Library> libraries() {
        return libraries == null ? List.of() : libraries;
    }

    public List<Processor> processors() {
        return processors == null ? List.of() : processors;
    }

    public Map<String, DataEntry> data() {
        // Returns an empty map when the data block is absent, leaving only the built-in tokens.
        return data == null ? Map.of() : data;
    }

    /**
     * Étape d'installation : un jar exécutable avec son classpath et ses arguments,
     * souvent des jetons ({@code {BINPATCH}}, {@code [coordonnée]}) à résoudre. Le champ
     * {@code sides} borne l'étape à un côté lorsqu'il est renseigné.
     */
    public static final class Processor {
        private List<String> sides;
        private String jar;
        private List<String> classpath;
        private List<String> args;
        /**
         * Keys are output file paths and values their expected SHA-1, possibly null or quoted;
         * both may contain tokens to substitute.
         */
        private Map<String, String> outputs;

        public List<String> sides() {
            return sides == null ? List.of() : sides;
        }

        public String jar() {
            return jar;
        }

        public List<String> classpath() {
            return classpath == null ? List.of() : classpath;
        }

        public List<String> args() {
            return args == null ? List.of() : args;
        }

        public Map<String, String> outputs() {
            return outputs == null ? Map.of() : outputs;
        }

        /** Une étape sans {@code sides} s'applique à toutes les cibles. */
        public boolean appliesToClient() {
            // Because sides() is never null, a missing or empty sides list makes the step apply to
            // the client.
            return sides().isEmpty() || sides().contains("client");
        }
    }

    /**
     * Entrée de la table {@code data} : le client et le serveur y sont distingués. Une
     * valeur entre crochets désigne une coordonnée Maven, entre apostrophes une chaîne
     * littérale, sinon un fichier à extraire de l'installeur.
     */
    public static final class DataEntry {
        /**
         * Holds the raw client value, resolved by the install service according to its brackets,
         * apostrophes or entry path.
         */
        private String client;
        private String server;

        public String client() {
            return client;
        }

        public String server() {
            return server;
        }
    }
}
