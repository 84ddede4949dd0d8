/*
 * Accepts TCP connections and pairs each one with a ProxyClient made by the subclass. start binds
 * the listen address and blocks until the server channel closes, then shuts down both event loop
 * groups. For each accepted channel, initChannel adds the subclass pipeline and then an inner
 * handler. On activation that handler creates the client and stores it in the channel's
 * PROXY_CLIENT attribute. Later callbacks fetch it from there to pass on reads, flushes, user
 * events, errors and closure, and they skip the client when none is stored.
 */
package uz.yt.vpn.common;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

public abstract class ProxyServer extends ChannelInitializer{
	/**
	 * Per-channel slot for the paired client; channelActive sets it and channelInactive removes
	 * it.
	 */
	public static AttributeKey<ProxyClient> PROXY_CLIENT = AttributeKey.newInstance("ProxyClient");
	protected final InetSocketAddress listen;
	protected final InetSocketAddress[] connect;
	
	public ProxyServer(InetSocketAddress listen,
			InetSocketAddress[] connect) {
		this.listen = listen;
		this.connect = connect;
	}
	
	protected abstract void buildPipeline(Channel ch) throws Exception;
	
	
	private class InternalChannelHandler extends ChannelHandlerAdapter{
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
				throws Exception {
			// The subclass hook sees the event first, then the client gets it through its
			// single-argument event method.
			event(ctx, evt);
			ProxyClient client = ctx.attr(PROXY_CLIENT).get();
			if(client != null){
				client.event(evt);
			}
		}

		@Override
		public void channelReadComplete(ChannelHandlerContext ctx)
				throws Exception {
			ProxyClient client = ctx.attr(PROXY_CLIENT).get();
			if(client != null){
				client.flush();
			}
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg)
				throws Exception {
			// interceptWrite sees each message before it is queued on the client's outbound
			// channel, which is flushed once per batch in channelReadComplete.
			interceptWrite(ctx, msg);
			ProxyClient client = ctx.attr(PROXY_CLIENT).get();
			if(client != null){
				client.write(msg);
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			inactive(ctx);
			ProxyClient client = ctx.attr(PROXY_CLIENT).get();
			if(client != null){
				client.close();
				// After removal, later callbacks on this channel find no client and do nothing
				// with it.
				ctx.attr(PROXY_CLIENT).remove();
			}
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			active(ctx);
			ProxyClient client = createProxyClient(ctx.channel());
			ctx.attr(PROXY_CLIENT).set(client);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
				throws Exception {
			exception(ctx, cause);
			ProxyClient client = ctx.attr(PROXY_CLIENT).get();
			if(client != null){
				client.exception(cause);
			}
		}
	}
	
	@Override
	protected void initChannel(Channel ch) throws Exception {
		buildPipeline(ch);
		// Added last, so the subclass handlers process inbound data before it is forwarded.
		ch.pipeline().addLast(new InternalChannelHandler());
	}
	
	protected abstract ProxyClient createProxyClient(Channel ch);
	
	protected void interceptWrite(ChannelHandlerContext ctx, Object msg){}
	
	protected void configure(ServerBootstrap bootstrap){}
	
	protected void active(ChannelHandlerContext ctx){}
	protected void inactive(ChannelHandlerContext ctx){}
	protected void exception(ChannelHandlerContext ctx, Throwable cause){}
	protected void event(ChannelHandlerContext ctx, Object evt){}
	
	
	public void start() throws InterruptedException{
		EventLoopGroup serviceGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try{
			ServerBootstrap b = new ServerBootstrap();
			b.group(serviceGroup, workerGroup);
			b.channel(NioServerSocketChannel.class);
			b.childHandler(this);
			b.option(ChannelOption.SO_BACKLOG, 128);
			b.childOption(ChannelOption.SO_KEEPALIVE, true);
			configure(b);
			// Blocks the calling thread until the server channel closes; the finally block still
			// releases both groups if binding throws.
			b.bind(listen).sync().channel().closeFuture().sync();
		}finally{
			workerGroup.shutdownGracefully();
			serviceGroup.shutdownGracefully();
		}		
	}
}
