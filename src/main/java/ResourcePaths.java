/**
 * The text files, one per language, in the order of the language menu: entry i loads paths[i].
 * Each holds 165 UTF-8 lines, line n being text id n.
 */
public final class ResourcePaths {
    /**
     * Classpath resources, so the language menu must list its entries in this order.
     */
    public static final String[] paths = {
        "/text/en.txt", "/text/fr.txt", "/text/de.txt",
        "/text/es.txt", "/text/it.txt", "/text/pt.txt"
    };

    private ResourcePaths() {
    }
}
