package com.norleren.carddeck.events;

import com.norleren.carddeck.callback.Completion;

public interface CallbackRegistry {

	void addCallback(Completion callback);

	void removeCallback(Completion callback);

}
