package com.yy.ent.commons.client;

import com.yy.ent.commons.protopack.base.Packet;

import java.io.IOException;

/**
 * 客户端接口
 * 
 * @param <S>
 *            发送数据包
 * @param <R>
 *            接受数据包
 */
public interface Client<S extends Packet, R extends Packet> {
	/**
	 * 分配资源并连接客户端
	 * 
	 * @throws Exception
	 */
	public void reconnect() throws Exception;

	/**
	 * 检查是否连接
	 * 
	 * @return 是否已连接
	 */
	public boolean isConnected();

	/**
	 * 关闭连接
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;

	/**
	 * 设置超时时间
	 * 
	 * @param millisecond
	 * @throws Exception
	 */
	public void setTimeout(int millisecond) throws Exception;

	/**
	 * 发送数据
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void send(S data) throws Exception;

	/**
	 * 接受数据
	 * 
	 * @return 接收到的数据包
	 * @throws Exception
	 */
	public R receive() throws Exception;
}
