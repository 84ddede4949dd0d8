/*
 * Checked exception with Exception's four usual constructors, each passing message and cause
 * unchanged to the superclass; it adds no state.
 */
package uz.yt.vpn.common.exception;

public class CertificateIsNotVerifiedException extends Exception {

    public CertificateIsNotVerifiedException() {
    }

    public CertificateIsNotVerifiedException(String message) {
        super(message);
    }

    public CertificateIsNotVerifiedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateIsNotVerifiedException(Throwable cause) {
        super(cause);
    }
}
