/*
 * Represents a temperature report for a device. The device comes from DeviceEventImpl through
 * getDevice(). Listeners receive newEvent without a location and then newTemperatureEvent.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.TemperatureEvent;

class TemperatureEventImpl extends DeviceEventImpl implements TemperatureEvent {

	private final Float mTemperature;

	TemperatureEventImpl(EMsg msg) throws EException {
		super(msg);
		mTemperature = msg.getFloat("temperature");
	}

	/**
	 * Auto-unboxes the stored Float into the primitive return type.
	 */
	@Override
	public float getTemperature() {
		return mTemperature;
	}

	@Override
	protected void callListener(IEngineEventListener listener) {
		listener.newEvent(this, getDevice(), null);
		listener.newTemperatureEvent(this, getDevice());
	}

	@Override
	public String toString() {
		return super.toString() + " [temperature=" + mTemperature + "]";
	}
}
