/*
 * Hooks run when the server connection is restored or lost.
 */
package com.norleren.carddeck.events;

import com.norleren.carddeck.callback.Completion;

public interface CallbackRegistry {

	void onReconnected(Completion callback);

	void onDisconnected(Completion callback);

}
