/*
 * Callback interface handed one decoded packet of type R per onReceive call.
 */
package com.yy.ent.commons.client;

import com.yy.ent.commons.protopack.base.Packet;

import java.util.EventListener;

/**
 * socket数据包监听
 * 
 * @param <R>
 *            数据包
 */
public interface ReceiveListener<R extends Packet> extends EventListener {
	public void onReceive(R packet);
}
