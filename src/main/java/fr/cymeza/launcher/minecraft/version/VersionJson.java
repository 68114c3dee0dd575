/*
 * Holds one parsed `version.json` exactly as Gson reads it, with no merging. Every field is set by
 * reflection through the private no-arg constructors. The nested types mirror the JSON objects,
 * and the getters mostly return raw values. The exceptions are the list getters and the two
 * argument accessors, which turn absent data into empty lists. The argument accessors also cover
 * both the newer `arguments` object and the older space-separated `minecraftArguments` string.
 * `VersionProfileResolver` reads these getters across an inheritance chain to build a
 * `ResolvedVersion`.
 */
package fr.cymeza.launcher.minecraft.version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Modèle du profil de version Minecraft (fichier {@code version.json} de
 * Mojang), désérialisé avec Gson. La logique de fusion d'héritage est dans
 * {@link VersionProfileResolver}.
 *
 * <p>Un profil hérite souvent d'une autre version ({@link #inheritsFrom}) : les
 * champs spécifiques à la version ({@code mainClass},
 * {@code minecraftArguments}…) surchargent ceux du parent, tandis que les
 * caches ({@code assetIndex}, {@code downloads.client}) et les librairies sont
 * hérités.</p>
 */
public final class VersionJson {

    /**
     * `id` names the profile; `merge` falls back to the root's id when the leaf's is null.
     */
    private String id;
    /**
     * A null or blank value ends the chain in `VersionProfileResolver.loadChain`.
     */
    private String inheritsFrom;
    /**
     * The resolver skips blank values, so a child with an empty `mainClass` still takes its
     * parent's.
     */
    private String mainClass;
    private String type;
    private String assets;
    private AssetIndexInfo assetIndex;
    /**
     * Keyed by download kind; the resolver only looks up `client`.
     */
    private Map<String, Download> downloads;
    /**
     * Elements are `Library` objects deserialized by reflection; rule lists inside them use the
     * same Gson instance.
     */
    private List<Library> libraries;
    /** Format actuel : listes {@code jvm}/{@code game}. */
    private Arguments arguments;
    /** Format hérité : arguments de jeu en chaîne, espacés. */
    private String minecraftArguments;
    private Logging logging;
    private JavaVersion javaVersion;

    /** Téléchargement générique (jar client/serveur). */
    public static final class Download {
        private String url;
        private String sha1;
        private long size;

        private Download() {
        }

        public Download(final String url, final String sha1, final long size) {
            this.url = url;
            this.sha1 = sha1;
            this.size = size;
        }

        public String url() {
            return url;
        }

        public String sha1() {
            return sha1;
        }

        public long size() {
            return size;
        }
    }

    /** Référence à l'index d'assets. */
    public static final class AssetIndexInfo {
        private String id;
        private String url;
        private String sha1;
        private long size;
        /**
         * Filled only by deserialization; the public constructor leaves it at 0.
         */
        private long totalSize;

        private AssetIndexInfo() {
        }

        /**
         * Sets everything except `totalSize`.
         */
        public AssetIndexInfo(final String id, final String url, final String sha1, final long size) {
            this.id = id;
            this.url = url;
            this.sha1 = sha1;
            this.size = size;
        }

        public String id() {
            return id;
        }

        public String url() {
            return url;
        }

        public String sha1() {
            return sha1;
        }

        public long size() {
            return size;
        }

        public long totalSize() {
            return totalSize;
        }
    }

    /** Listes d'arguments JVM et de jeu. */
    public static final class Arguments {
        private List<ArgumentEntry> jvm;
        private List<ArgumentEntry> game;

        private Arguments() {
        }

        public Arguments(final List<ArgumentEntry> jvm, final List<ArgumentEntry> game) {
            this.jvm = jvm;
            this.game = game;
        }

        public List<ArgumentEntry> jvm() {
            // Absent lists read as empty, so callers can concatenate without null checks.
            return jvm == null ? List.of() : jvm;
        }

        public List<ArgumentEntry> game() {
            return game == null ? List.of() : game;
        }
    }

    /** Configuration de log du client Minecraft. */
    public static final class Logging {
        private ClientLogging client;

        private Logging() {
        }

        public ClientLogging client() {
            return client;
        }

        /** Argument JVM, fichier et type de la configuration de log. */
        public static final class ClientLogging {
            private String argument;
            private LoggingFile file;
            private String type;

            private ClientLogging() {
            }

            public String argument() {
                return argument;
            }

            public LoggingFile file() {
                return file;
            }

            public String type() {
                return type;
            }
        }

        /** Fichier de configuration de log. */
        public static final class LoggingFile {
            private String id;
            private String url;
            private String sha1;
            private long size;

            private LoggingFile() {
            }

            public String id() {
                return id;
            }

            public String url() {
                return url;
            }

            public String sha1() {
                return sha1;
            }

            public long size() {
                return size;
            }
        }
    }

    /** Version de Java requise par le profil. */
    public static final class JavaVersion {
        private String component;
        private int majorVersion;

        private JavaVersion() {
        }

        public String component() {
            return component;
        }

        public int majorVersion() {
            return majorVersion;
        }
    }

    /** Identifiant du profil ({@code id} Mojang). */
    public String id() {
        return id;
    }

    /** Identifiant du profil parent, ou {@code null} si racine. */
    public String inheritsFrom() {
        return inheritsFrom;
    }

    public boolean inherits() {
        // A blank `inheritsFrom` counts as a root, the same test `loadChain` uses to stop.
        return inheritsFrom != null && !inheritsFrom.isBlank();
    }

    /** Classe principale (peut être absente dans un profil héritant). */
    public String mainClass() {
        return mainClass;
    }

    /** Type de version ({@code release}/{@code snapshot}/...). */
    public String type() {
        return type;
    }

    /** Identifiant d'index d'assets de la version, ou {@code null}. */
    public String assets() {
        return assets;
    }

    public AssetIndexInfo assetIndex() {
        return assetIndex;
    }

    /** Téléchargement nommé (ex. {@code client}), ou {@code null}. */
    public Download download(final String kind) {
        // Returns null both when the `downloads` object is absent and when it lacks the requested
        // kind.
        return downloads == null ? null : downloads.get(kind);
    }

    public List<Library> libraries() {
        // The returned list is Gson's own, not a copy.
        return libraries == null ? List.of() : libraries;
    }

    public Arguments arguments() {
        return arguments;
    }

    /** Arguments de jeu du format hérité, espacés. */
    public String minecraftArguments() {
        return minecraftArguments;
    }

    public Logging logging() {
        return logging;
    }

    public JavaVersion javaVersion() {
        return javaVersion;
    }

    /**
     * Arguments de jeu unifiés : {@code arguments.game} si présent, sinon la
     * chaîne héritée {@code minecraftArguments} éclatée par espaces.
     *
     * @return jamais {@code null}, liste vide si le profil n'en déclare aucun
     */
    public List<ArgumentEntry> gameArguments() {
        // An `arguments` object with an empty `game` list does not hide `minecraftArguments`; the
        // legacy string is still used then.
        if (arguments != null && !arguments.game().isEmpty()) {
            return arguments.game();
        }
        if (hasLegacyGameArguments()) {
            List<ArgumentEntry> converted = new ArrayList<>();
            // Trimming first avoids an empty leading token, so `--username ${auth_player_name}
            // --version ${version_name}` becomes four entries, each with no rules.
            for (String token : minecraftArguments.trim().split("\\s+")) {
                converted.add(ArgumentEntry.of(token));
            }
            return converted;
        }
        return List.of();
    }

    /** Vrai si les arguments de jeu viennent de la chaîne héritée {@code minecraftArguments}. */
    public boolean hasLegacyGameArguments() {
        return (arguments == null || arguments.game().isEmpty())
                && minecraftArguments != null && !minecraftArguments.isBlank();
    }

    /** Arguments JVM {@code arguments.jvm} ou vide (profils hérités). */
    public List<ArgumentEntry> jvmArguments() {
        // Older profiles have only `minecraftArguments`, so they contribute no JVM arguments.
        return arguments == null ? List.of() : arguments.jvm();
    }

    @Override
    public String toString() {
        // Reports only the library count, not the libraries themselves.
        return "VersionJson{id=" + id + (inherits() ? ", inheritsFrom=" + inheritsFrom : "")
                + ", libraries=" + libraries().size() + "}";
    }
}
