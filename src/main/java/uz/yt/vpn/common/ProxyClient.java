/*
 * Relays data from a remote connection back to an already accepted channel, on that channel's
 * event loop. The object is its own channel initializer: the constructor builds the bootstrap,
 * connect opens the remote side, and initChannel installs the subclass pipeline and then an inner
 * handler. That handler writes each read message to the inbound channel, flushes when a read batch
 * ends, and closes the inbound channel when the remote side goes inactive or fails. write, flush
 * and close act on the channel given to setOutboundChannel.
 */
package uz.yt.vpn.common;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public abstract class ProxyClient extends ChannelInitializer{
	protected final Bootstrap b;
	protected final Channel inboundChannel;
	protected Channel outboundChannel;
	
	public ProxyClient(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
		b = new Bootstrap();
		// Registering on the inbound channel's own event loop keeps both channels of a pair on one
		// thread.
		b.group(inboundChannel.eventLoop());
		b.channel(NioSocketChannel.class);
		b.handler(this);
		// Called from the constructor, so a subclass override runs before the subclass's own field
		// initializers.
		configure(b);
	}
	
	public ChannelFuture connect(InetSocketAddress connect){
		return b.connect(connect);
	}
	
	public void setOutboundChannel(Channel outboundChannel){
		this.outboundChannel = outboundChannel;
	}
	
	protected void configure(Bootstrap bootstrap){}
	
	protected abstract void buildPipeline(Channel ch) throws Exception;
	
	private class InternalChannelHandler extends ChannelHandlerAdapter{
		
		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			active(ctx);
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
				throws Exception {
			event(ctx, evt);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg)
				throws Exception {
			interceptRead(ctx, msg);
			// Written without a flush; channelReadComplete flushes once per read batch.
			inboundChannel.write(msg);
		}

		@Override
		public void channelReadComplete(ChannelHandlerContext ctx)
				throws Exception {
			inboundChannel.flush();
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			inactive(ctx);
			inboundChannel.close();
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
				throws Exception {
			exception(ctx, cause);
			cause.printStackTrace();
			inboundChannel.close();
		}
	}
	
	protected void interceptRead(ChannelHandlerContext ctx, Object msg){}
	
	@Override
	protected void initChannel(Channel ch) throws Exception {
		buildPipeline(ch);
		ch.pipeline().addLast("handler", new InternalChannelHandler());
	}
	
	protected void write(Object msg){
		// outboundChannel must be set through setOutboundChannel before write or flush; only close
		// checks it for null.
		outboundChannel.write(msg);
	}
	
	protected void flush(){
		outboundChannel.flush();
	}
	
	protected void close(){
		if(outboundChannel != null){
			outboundChannel.close();
		}
	}
	
	protected void active(ChannelHandlerContext ctx){}
	protected void inactive(ChannelHandlerContext ctx){}
	protected void exception(ChannelHandlerContext ctx, Throwable cause){}

	protected void event(ChannelHandlerContext ctx, Object evt){}
	protected void event(Object evt){}
	protected abstract void exception(Throwable cause);
}
