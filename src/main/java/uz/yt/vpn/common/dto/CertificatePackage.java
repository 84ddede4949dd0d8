/*
 * Marks a data package subclass that adds nothing to its parent.
 */
package uz.yt.vpn.common.dto;

public class CertificatePackage extends DataPackage {

    public CertificatePackage() {
    }

    public CertificatePackage(byte[] content) {
        super(content);
    }
}
