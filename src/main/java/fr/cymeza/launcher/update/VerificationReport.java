package fr.cymeza.launcher.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rapport de vérification de l'installation : répartition des fichiers
 * entre valides, manquants et corrompus.
 */
public record VerificationReport(List<ManifestEntry> valid,
                                 List<ManifestEntry> missing,
                                 List<ManifestEntry> corrupted) {

    /** Garantit l'immutabilité des listes. */
    public VerificationReport {
        // A null list becomes empty, and other lists are copied so later changes by the caller
        // cannot alter the report.
        valid = immutable(valid);
        missing = immutable(missing);
        corrupted = immutable(corrupted);
    }

    private static List<ManifestEntry> immutable(List<ManifestEntry> entries) {
        return entries == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** @return les fichiers manquants OU corrompus (= à télécharger) */
    public List<ManifestEntry> toDownload() {
        // Missing entries come before corrupted ones; this is the order given to the download
        // manager.
        List<ManifestEntry> all = new ArrayList<>(missing.size() + corrupted.size());
        all.addAll(missing);
        all.addAll(corrupted);
        return Collections.unmodifiableList(all);
    }

    /** @return vrai si le jeu est déjà parfaitement installé */
    public boolean isUpToDate() {
        return missing.isEmpty() && corrupted.isEmpty();
    }

    /** @return total de fichiers inspectés */
    public int totalFiles() {
        return valid.size() + missing.size() + corrupted.size();
    }

    /** @return nombre de fichiers à télécharger (manquants + corrompus) */
    public int fileCountToDownload() {
        return missing.size() + corrupted.size();
    }

    /** @return volume total en octets des fichiers à télécharger */
    public long bytesToDownload() {
        // Rebuilds the combined list on each call; sizes 10 and 30 give 40.
        return toDownload().stream().mapToLong(ManifestEntry::size).sum();
    }

    /** @return résumé lisible de l'état */
    public String summary() {
        if (isUpToDate()) {
            return "Installation à jour";
        }
        int count = fileCountToDownload();
        // Zero never reaches this line because isUpToDate returns earlier; 1 gives the singular
        // form.
        return count + (count > 1 ? " fichiers à télécharger" : " fichier à télécharger");
    }

    /** @return détail chiffré pour les journaux */
    public String details() {
        return String.format("%d valide(s), %d manquant(s), %d corrompu(s)",
                valid.size(), missing.size(), corrupted.size());
    }
}
