/*
 * Encrypts outgoing byte buffers into checksummed EncryptedDataPackage chunks and turns incoming
 * packages back into byte buffers. It closes the channel and throws when decryption or the
 * checksum check fails. One CryptEngine and one CRC32 instance serve both directions.
 */
package uz.yt.vpn.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.zip.CRC32;

import uz.yt.vpn.common.dto.EncryptedDataPackage;
import uz.yt.vpn.common.engine.CryptEngine;
import uz.yt.vpn.common.exception.EngineException;

public class CrypterCodec extends MessageToMessageCodec<EncryptedDataPackage, ByteBuf>{
	private final CryptEngine engine;
	private final CRC32 crc32 = new CRC32();
	/**
	 * Chunk size for plain data: 20000 readable bytes become chunks of 9632, 9632 and 736.
	 */
	private final int ENCRYPTED_SIZE_LIMIT = 9632;
	
	public CrypterCodec(CryptEngine engine) {
		this.engine = engine;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, ByteBuf msg,
			List<Object> out) throws Exception {
		// split the plain data into chunks, each encrypted with the CRC32 of its plain content
		while(msg.isReadable()){
			int size = Math.min(ENCRYPTED_SIZE_LIMIT, msg.readableBytes());
			byte[] content = new byte[size];
			msg.readBytes(content);
			// The CRC32 object is shared with decode, so it is reset before each chunk.
			crc32.reset();
			crc32.update(content);
			byte[] encrypted = engine.encrypt(content);
			// getValue returns an unsigned 32-bit value in a long; the int cast keeps the same
			// bits, and decode compares them the same way.
			EncryptedDataPackage edp = new EncryptedDataPackage(encrypted, (int)crc32.getValue());
			out.add(edp);
		}		
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, EncryptedDataPackage msg,
			List<Object> out) throws Exception {
		if(msg instanceof EncryptedDataPackage){
			byte[] encrypted = msg.getContent();
			byte[] data;
			try{
				data = engine.decrypt(encrypted);
			}catch(EngineException e){
				ctx.channel().close();
				throw new Exception("ERROR ! UNABLE TO DECRYPT PACKAGE", e);
			}
			crc32.reset();
			crc32.update(data);
			if((int)crc32.getValue() != msg.getCrc32()){
				ctx.channel().close();
				throw new Exception("ERROR ! PACKAGE CRC32 IS BAD");
			}
			ByteBuf buf = ctx.alloc().buffer(data.length);
			buf.writeBytes(data);
			out.add(buf);
		}else{
			ctx.channel().close();
			throw new Exception("ERROR ! EncryptedDataPackage IS EXPECTED");
		}
		
	}
	
	

}
