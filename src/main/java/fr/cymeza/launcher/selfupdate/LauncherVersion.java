/*
 * Comparable launcher version made of dot-separated numbers ("0.2.0"). parse gives empty for null
 * or unreadable text, so callers decide what an unknown version means. Missing trailing parts
 * count as zero: 1.2 equals 1.2.0.
 */
package fr.cymeza.launcher.selfupdate;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Version du launcher, comparable partie numérique par partie numérique.
 */
public final class LauncherVersion implements Comparable<LauncherVersion>
{
    private static final Pattern FORMAT = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){0,3}");

    private final int[] parts;
    private final String text;

    private LauncherVersion(int[] parts, String text)
    {
        this.parts = parts;
        this.text = text;
    }

    /**
     * @param value texte de version, par exemple {@code 0.2.0}
     * @return la version, ou vide si le texte est absent ou illisible
     */
    public static Optional<LauncherVersion> parse(String value)
    {
        if (value == null || !FORMAT.matcher(value.trim()).matches())
        {
            return Optional.empty();
        }
        String trimmed = value.trim();
        int[] parts = Arrays.stream(trimmed.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return Optional.of(new LauncherVersion(parts, trimmed));
    }

    /** @return vrai si cette version est strictement plus récente que {@code other} */
    public boolean isNewerThan(LauncherVersion other)
    {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(LauncherVersion other)
    {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++)
        {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs)
            {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
