/*
 * Single-byte type tags; the last two exceed 0x7F, so need byte casts.
 */
package uz.yt.vpn.common.dto;

public abstract class Package {
    public final static byte CERTIFICATE = 0x50;
    public final static byte DATA = (byte) 0xD0;
    public final static byte ENCRYPTED = (byte) 0xEE;
}
