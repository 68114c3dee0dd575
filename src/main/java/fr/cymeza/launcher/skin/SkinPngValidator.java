/*
 * Checks a skin file offline before upload. readAndValidate handles file access and the size
 * limit, then hands the bytes to validate. validate checks size and the PNG signature, walks every
 * chunk with CRC checks and requires a leading 64×64 IHDR. It also refuses animation chunks and
 * requires IEND to end the data exactly. Every failure is an InvalidSkinFileException with a
 * message ready for display, and the class holds no state.
 */
package fr.cymeza.launcher.skin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Validation locale d'un PNG de skin avant tout envoi à l'API : taille, signature PNG, structure
 * des chunks et dimensions sont contrôlées sur le fichier lui-même, sans réseau. Limites : 24 Ko,
 * 64×64, chunks APNG refusés.
 *
 * <p>La conversion d'un skin 64×32 (ancien format) n'est volontairement pas faite ici : l'erreur
 * explique la marche à suivre.
 */
public final class SkinPngValidator {

    /** Dimension unique acceptée : le skin moderne 64×64 (Steve et Alex partagent ce format). */
    public static final int SIZE = 64;

    /** Taille maximale du fichier. */
    public static final int MAX_BYTES = 24 * 1024;

    /**
     * Eight-byte PNG signature that must open every accepted file.
     */
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    /** Longueur du {@code IHDR} (données PNG) : 4 + 4 + 1 + 1 + 3. */
    private static final int IHDR_LENGTH = 13;

    /** Octets par chunk au-delà de ses données : longueur (4) + type (4) + CRC (4). */
    private static final int CHUNK_OVERHEAD = 12;

    /** Chunks d'un PNG animé ; un skin n'en a pas besoin, leur présence est refusée. */
    private static final Set<String> ANIMATION_CHUNKS = Set.of("acTL", "fcTL", "fdAT");

    private SkinPngValidator() {
    }

    /**
     * Problème de fichier, avec un message prêt à l'emploi dans l'interface.
     */
    public static final class InvalidSkinFileException extends Exception {

        private static final long serialVersionUID = 1L;

        public InvalidSkinFileException(String message) {
            super(message);
        }
    }

    /**
     * Lit et valide le fichier choisi d'un coup : le contrôle de taille précède la lecture, qui
     * borne de toute façon le volume lu (un fichier qui grossit pendant la lecture est rejeté
     * par {@link #validate}).
     *
     * @return les octets du PNG, prêts à être envoyés à l'API
     * @throws InvalidSkinFileException fichier absent, illisible, trop gros ou pas un PNG 64×64
     */
    public static byte[] readAndValidate(Path file) throws InvalidSkinFileException {
        // Declared outside the try so it stays definitely assigned for the size test after it.
        final long size;
        try {
            // Missing paths and directories are both reported as not found.
            if (!Files.isRegularFile(file)) {
                throw new InvalidSkinFileException("Fichier introuvable.");
            }
            size = Files.size(file);
        } catch (IOException e) {
            throw new InvalidSkinFileException("Fichier illisible.");
        }
        // Rejecting on the reported size avoids reading a file that is already known to be too
        // big.
        if (size > MAX_BYTES) {
            throw tooLarge();
        }
        final byte[] bytes;
        try (InputStream in = Files.newInputStream(file)) {
            // Reads at most MAX_BYTES + 1: a file that grew after Files.size yields 24577 bytes
            // and is then rejected by validate's size check.
            bytes = in.readNBytes(MAX_BYTES + 1);
        } catch (IOException e) {
            throw new InvalidSkinFileException("Fichier illisible.");
        }
        // validate throws on any problem, so the bytes returned have passed every check.
        validate(bytes);
        return bytes;
    }

    /**
     * Valide l'image en mémoire : signature PNG, structure des chunks (CRC vérifiés, aucun octet
     * résiduel), dimensions 64×64 et absence de chunk d'animation.
     *
     * @throws InvalidSkinFileException message exploitable tel quel par l'interface
     */
    public static void validate(byte[] png) throws InvalidSkinFileException {
        // Null and zero-length input are reported as empty before any other check.
        if (png == null || png.length == 0) {
            throw new InvalidSkinFileException("Le fichier est vide.");
        }
        if (png.length > MAX_BYTES) {
            throw tooLarge();
        }
        // The ranged Arrays.equals compares only the first eight bytes; the length test before it
        // keeps that range in bounds.
        if (png.length < SIGNATURE.length
                || !Arrays.equals(png, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
            throw new InvalidSkinFileException("Ce fichier n'est pas une image PNG.");
        }

        // Parcours des chunks : longueur (big-endian signé), type ASCII, données, CRC vérifié.
        ByteBuffer buffer = ByteBuffer.wrap(png);
        // Chunks start right after the eight-byte signature.
        buffer.position(SIGNATURE.length);
        // The first chunk gets its own checks; the flag is cleared once it passes.
        boolean first = true;
        while (true) {
            // Each chunk needs at least 12 bytes for length, type and CRC; data that ends before
            // IEND is rejected here.
            if (buffer.remaining() < CHUNK_OVERHEAD) {
                throw damaged();
            }
            // ByteBuffer reads big-endian by default, as PNG stores lengths; a length with its top
            // bit set reads as negative.
            int length = buffer.getInt();
            // Type and CRC still need 8 bytes after the data: with 20 bytes remaining a length
            // above 12 is rejected, so the reads below never run past the end.
            if (length < 0 || length > buffer.remaining() - 8) {
                throw damaged();
            }
            byte[] typeBytes = new byte[4];
            buffer.get(typeBytes);
            // ISO-8859-1 turns each byte into one char, so the type compares byte for byte with
            // names such as IHDR.
            String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
            byte[] data = new byte[length];
            buffer.get(data);
            int crc = buffer.getInt();
            CRC32 expected = new CRC32();
            expected.update(typeBytes); // le CRC couvre type et données, jamais la longueur
            expected.update(data);
            // getValue returns the unsigned CRC in a long; the int cast matches it with the signed
            // int read from the buffer.
            if ((int) expected.getValue() != crc) {
                throw damaged();
            }
            if (first) {
                // Exactly 13 IHDR data bytes are required, which keeps the width and height reads
                // below inside data.
                if (!"IHDR".equals(type) || length != IHDR_LENGTH) {
                    throw damaged();
                }
                // Width and height are the first two big-endian ints of the IHDR data.
                int width = ByteBuffer.wrap(data, 0, 4).getInt();
                int height = ByteBuffer.wrap(data, 4, 4).getInt();
                if (width != SIZE || height != SIZE) {
                    // Wrong dimensions get a message with the sizes found instead of the
                    // damaged-file text.
                    throw new InvalidSkinFileException(dimensionsMessage(width, height));
                }
                first = false;
                // Skips the remaining checks for the IHDR chunk.
                continue;
            }
            // Animation chunks are refused wherever they appear after IHDR.
            if (ANIMATION_CHUNKS.contains(type)) {
                throw new InvalidSkinFileException("Les PNG animés ne sont pas acceptés.");
            }
            if ("IEND".equals(type)) {
                // Any byte after IEND counts as trailing data and is refused.
                if (buffer.hasRemaining()) {
                    throw damaged();
                }
                return;
            }
        }
    }

    private static String dimensionsMessage(int width, int height) {
        String found = "Le skin doit mesurer " + SIZE + "×" + SIZE
                + " pixels (image de " + width + "×" + height + ")";
        // Only a 64×32 image gets the conversion hint; 32×64 or any other size just reports the
        // sizes found.
        if (width == SIZE && height == 32) {
            return found + " : ancien format 64×32, convertissez-le au format 64×64.";
        }
        return found + '.';
    }

    /**
     * Same wording as SkinError.TOO_LARGE; both quote the 24 KiB of MAX_BYTES.
     */
    private static InvalidSkinFileException tooLarge() {
        return new InvalidSkinFileException("Fichier trop volumineux (24 Ko maximum).");
    }

    private static InvalidSkinFileException damaged() {
        return new InvalidSkinFileException("Image PNG endommagée ou incomplète.");
    }
}
