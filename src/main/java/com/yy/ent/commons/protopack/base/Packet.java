package com.yy.ent.commons.protopack.base;

/**
 * 数据包
 */
public interface Packet {
	/**
	 * Writes the packet's fields into the pack, in the order its reader pops them.
	 */
	public void marshal(Pack pack);
}
