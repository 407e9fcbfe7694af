/*
 * NonBlockingClient calls onReconnect on its worker thread after a pending connect finishes.
 */
package com.yy.ent.commons.client;

import java.util.EventListener;

public interface ReconnectListener extends EventListener {
	public void onReconnect();
}
