/*
 * Frames packages on a byte stream and parses them back with a small state machine. A frame is one
 * type byte, a four-byte size and that many content bytes, plus a four-byte CRC32 for encrypted
 * data packages only. Decoding keeps its state, the package type and a partly filled package in
 * fields between calls.
 */
package uz.yt.vpn.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

import uz.yt.vpn.common.dto.CertificatePackage;
import uz.yt.vpn.common.dto.DataPackage;
import uz.yt.vpn.common.dto.EncryptedDataPackage;

public class PackageCodec extends ByteToMessageCodec<uz.yt.vpn.common.dto.Package>{
	/**
	 * Largest content size accepted when decoding; a negative or larger size closes the channel.
	 */
	private final int PACKAGE_SIZE_LIMIT = 12040;
	private static final int TYPE_SIZE = 1;
	private static final int SIZE_SIZE = 4;
	private static final int CRC32_SIZE = 4;
	
	private enum State{ TYPE, SIZE, CONTENT, CRC32 }
	private enum PackageType{CERTIFICATE_PACKAGE, ENCRYPTED_DATA_PACKAGE}
	private State state = State.TYPE;
	private PackageType packageType = PackageType.ENCRYPTED_DATA_PACKAGE;
	/**
	 * Package being filled across decode calls; each type byte creates a new one.
	 */
	private uz.yt.vpn.common.dto.Package currentPackage = null;
	
	

	@Override
	protected void encode(ChannelHandlerContext ctx,
			uz.yt.vpn.common.dto.Package msg, ByteBuf out) throws Exception {
		// wire format: type byte, size, content, and for encrypted data a trailing CRC32
		if(msg instanceof CertificatePackage){
			CertificatePackage dp = (CertificatePackage)msg;
			out.writeByte(uz.yt.vpn.common.dto.Package.CERTIFICATE);
			out.writeInt(dp.getSize());
			out.writeBytes(dp.getContent());
		}
		// For an encrypted package with 3 content bytes, the frame is 1 + 4 + 3 + 4 = 12 bytes.
		if(msg instanceof EncryptedDataPackage){
			EncryptedDataPackage edp = (EncryptedDataPackage)msg;
			out.writeByte(uz.yt.vpn.common.dto.Package.ENCRYPTED);
			out.writeInt(edp.getSize());
			out.writeBytes(edp.getContent());
			out.writeInt(edp.getCrc32());
		}
		
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
			throws Exception {
		// Most calls advance one state. Netty's decoder loop calls decode again while bytes are
		// being consumed, so a fully buffered frame is still parsed in one pass. A part that is
		// not complete yet returns without reading anything and waits for more data.
		switch (state) {
		case TYPE:
			if(!in.isReadable(TYPE_SIZE)){
				return;
			}
			byte type = in.readByte();
			switch(type){
			case uz.yt.vpn.common.dto.Package.ENCRYPTED:
				currentPackage = new EncryptedDataPackage();
				packageType = PackageType.ENCRYPTED_DATA_PACKAGE;
				break;
			case uz.yt.vpn.common.dto.Package.CERTIFICATE:
				currentPackage = new CertificatePackage();
				packageType = PackageType.CERTIFICATE_PACKAGE;
				break;
			default:
				ctx.channel().close();
				throw new Exception("ERROR ! INVALID PACKAGE");
			}
			state = State.SIZE;
			break;
			
		case SIZE:
			if(!in.isReadable(SIZE_SIZE)){
				return;
			}
			int size = in.readInt();
			if(size < 0 || size > PACKAGE_SIZE_LIMIT){
				ctx.channel().close();
				throw new Exception("ERROR ! INVALID PACKAGE SIZE");
			}
			((DataPackage)currentPackage).setSize(size);
			state = State.CONTENT;
			break;
			
		case CONTENT:
			// Nothing is read until the whole content is buffered, so the stored size still holds
			// on the next call.
			if(!in.isReadable(((DataPackage)currentPackage).getSize())){
				return;
			}
			byte[] buf = new byte[((DataPackage)currentPackage).getSize()];
			in.readBytes(buf);
			((DataPackage)currentPackage).setContent(buf);
			switch (packageType) {
			case CERTIFICATE_PACKAGE:
				// certificate packages carry no CRC32
				out.add(currentPackage);
				state = State.TYPE;
				return;
			case ENCRYPTED_DATA_PACKAGE:
				state = State.CRC32;
				break;
			default:
				throw new AssertionError(packageType.name());
			}
		// The inner switch ends without a break, so an encrypted package falls through into this
		// case and reads its checksum at once if four bytes are already buffered.
		case CRC32:
			if(!in.isReadable(CRC32_SIZE)){
				return;
			}
			int crc = in.readInt();
			((EncryptedDataPackage)currentPackage).setCrc32(crc);
			out.add(currentPackage);
			state = State.TYPE;
			break;
		default:
			throw new AssertionError(state.name());
		}		
	}
	

	

	
}
