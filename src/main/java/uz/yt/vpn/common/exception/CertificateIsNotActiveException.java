/*
 * Checked exception with Exception's four usual constructors, each passing message and cause
 * unchanged to the superclass; it adds no state.
 */
package uz.yt.vpn.common.exception;

public class CertificateIsNotActiveException extends Exception {

    public CertificateIsNotActiveException() {
    }

    public CertificateIsNotActiveException(String message) {
        super(message);
    }

    public CertificateIsNotActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateIsNotActiveException(Throwable cause) {
        super(cause);
    }
}
