/*
 * Answers OS and hardware questions from system properties and the platform management bean,
 * mainly to build the one-line machine description used in error reports. OS checks use a
 * lowercased copy of os.name read once at class load, while osName returns the raw value. Total
 * memory is read by reflection and falls back to a fixed value with a warning when unreadable.
 */
package fr.cymeza.launcher.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Locale;

/**
 * Détection du système d'exploitation et du matériel.
 *
 * La mémoire physique est interrogée via {@code com.sun.management.OperatingSystemMXBean}, une API non standardisée.
 *
 * Si la lecture est impossible (JVM restreinte, méthode absente), on retombe sur une valeur prudente
 * ({@value #FALLBACK_TOTAL_MEMORY_MB} Mo).
 */
public final class SystemInfo {

    /**
     * Used only for the memory fallback warning, so describe can emit a log line.
     */
    private static final Logger LOG = Logger.of(SystemInfo.class);

    private static final long BYTES_PER_MB = 1024L * 1024L;

    /** Valeur de repli si la mémoire physique n'est pas lisible. */
    private static final int FALLBACK_TOTAL_MEMORY_MB = 8 * 1024;

    /**
     * Lowercased with Locale.ROOT so the substring checks don't depend on the default locale; a
     * missing property gives unknown, which matches no OS check.
     */
    private static final String OS_NAME = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);

    private SystemInfo() {
    }

    // Système d'exploitation

    public static boolean isWindows() {
        return OS_NAME.contains("win");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    /** Linux & variantes Unix. */
    public static boolean isLinux() {
        return OS_NAME.contains("nux") || OS_NAME.contains("nix");
    }

    /** Nom brut du système d'exploitation, pour les informations de diagnostic (rapport d'erreur). */
    public static String osName() {
        return System.getProperty("os.name", "unknown");
    }

    public static String osArch() {
        return System.getProperty("os.arch", "unknown");
    }

    /** Vrai si l'architecture rapportée par la JVM est en 64 bits. */
    public static boolean is64Bit() {
        String arch = osArch().toLowerCase(Locale.ROOT);
        // Examples: amd64 and aarch64 contain 64, x86 does not.
        return arch.contains("64");
    }

    // Matériel

    /** Mémoire physique totale de la machine, en Mo. Repli sur une valeur prudente si indisponible. */
    public static int totalMemoryMb() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        Long bytes = readLongAttribute(bean, "getTotalMemorySize");
        if (bytes == null) {
            // The second attribute name is tried when the first is absent or returns no number.
            bytes = readLongAttribute(bean, "getTotalPhysicalMemorySize");
        }
        if (bytes != null && bytes > 0) {
            // Integer division: 17179869184 bytes / 1048576 = 16384 Mo; zero or negative values
            // fall through to the fallback.
            return (int) (bytes / BYTES_PER_MB);
        }
        // Logged on every call that falls back, including each describe.
        LOG.warn("Mémoire physique non détectable, repli sur %d Mo", FALLBACK_TOTAL_MEMORY_MB);
        return FALLBACK_TOTAL_MEMORY_MB;
    }

    /** Lecture par réflexion d'un attribut de {@code com.sun.management.OperatingSystemMXBean}. */
    private static Long readLongAttribute(OperatingSystemMXBean bean, String methodName) {
        try {
            Class<?> sunBean = Class.forName("com.sun.management.OperatingSystemMXBean");
            // A bean that is not the com.sun variant yields null, so the caller falls back.
            if (!sunBean.isInstance(bean)) {
                return null;
            }
            Object value = sunBean.getMethod(methodName).invoke(bean);
            // A non-numeric result counts as unreadable.
            return value instanceof Number n ? n.longValue() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Description lisible du matériel et de l'OS, destinée au rapport d'erreur.
     */
    public static String describe() {
        // Shape: os.name (os.arch), memory in Mo, then java.version, or ? when that property is
        // unset.
        return String.format("%s (%s), %d Mo de RAM, Java %s",
                osName(), osArch(), totalMemoryMb(), System.getProperty("java.version", "?"));
    }
}
