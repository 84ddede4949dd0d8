/*
 * Holds a package's raw bytes and a separate size field. The byte-array constructor sets size from
 * the content's length, but each setter changes only its own field.
 */
package uz.yt.vpn.common.dto;

public class DataPackage extends Package {

    private int size;
    private byte[] content;

    public DataPackage() {
    }

    /**
     * Reads content.length, so a null array throws NullPointerException here.
     */
    public DataPackage(byte[] content) {
        this.content = content;
        this.size = content.length;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
