/*
 * Data package that carries an extra int beside its content.
 */
package uz.yt.vpn.common.dto;

public class EncryptedDataPackage extends DataPackage {

    /**
     * Stored as given by the constructor or setter; nothing here computes it.
     */
    private int crc32;

    public EncryptedDataPackage() {
    }

    public EncryptedDataPackage(byte[] content, int crc32) {
        super(content);
        this.crc32 = crc32;
    }

    public int getCrc32() {
        return crc32;
    }

    public void setCrc32(int crc32) {
        this.crc32 = crc32;
    }
}
