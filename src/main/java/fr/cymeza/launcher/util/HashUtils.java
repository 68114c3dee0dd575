/*
 * Static helpers for the SHA-256 and SHA-1 digests that the launcher checks on every downloaded or
 * installed file: digest creation without checked exceptions, lower-case hex encoding, null-safe
 * case-insensitive comparison and format checks of expected hashes.
 */
package fr.cymeza.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** Calcul et comparaison d'empreintes (SHA-256, SHA-1). */
public final class HashUtils {

    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");
    private static final int BUFFER_SIZE = 64 * 1024;

    private HashUtils() {
    }

    /** Nouveau condensat SHA-256. */
    public static MessageDigest newDigest() {
        return newDigest("SHA-256");
    }

    /** Nouveau condensat de l'algorithme donné (fourni par toute JVM : SHA-256, SHA-1). */
    public static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Algorithme d'empreinte indisponible : " + algorithm, e);
        }
    }

    /** Hexadécimal minuscule. */
    public static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Égalité insensible à la casse ; faux si l'une des deux valeurs manque. */
    public static boolean matches(String expected, String actual) {
        return expected != null && actual != null && expected.trim().equalsIgnoreCase(actual.trim());
    }

    public static boolean isValidSha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    public static boolean isValidSha1(String value) {
        return value != null && SHA1.matcher(value).matches();
    }

    /** SHA-256 du fichier, en hexadécimal minuscule. */
    public static String sha256(Path file) throws IOException {
        return hash(file, newDigest());
    }

    /** SHA-1 du fichier, en hexadécimal minuscule. */
    public static String sha1(Path file) throws IOException {
        return hash(file, newDigest("SHA-1"));
    }

    /** SHA-256 des octets, en hexadécimal minuscule. */
    public static String sha256(byte[] bytes) {
        return toHex(newDigest().digest(bytes));
    }

    private static String hash(Path file, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }
}
