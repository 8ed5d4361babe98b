/*
 * Unchecked packaging failure that carries a string code, such as UNAVAILABLE, besides its
 * message.
 */
package ch.so.agi.gretl.packager;

public class PackageException extends RuntimeException {
    private final String code;

    public PackageException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
