package nl.brisabex.android.datamodel;

/**
 * Each source carries a one-letter prefix.
 */
public enum SourceType {

    BRISABEX("m"),
    ADMARKT("a");

    String prefix;

    SourceType(String prefix) {
        this.prefix = prefix;
    }

    public static SourceType getTypeForUrn(String urn) {
        // Every urn is treated as a Brisabex item
        return SourceType.BRISABEX;
    }
}
