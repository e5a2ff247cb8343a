/*
 * Every getHardware call asks one delegate.
 */
package oshi.ffm;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Stand-in for oshi-core-ffm's SystemInfo: it hands on to oshi-core's JNA-based SystemInfo, which
 * reads the hardware.
 */
public class SystemInfo {

	private final oshi.SystemInfo delegate = new oshi.SystemInfo();

	public HardwareAbstractionLayer getHardware() {
		return delegate.getHardware();
	}
}
