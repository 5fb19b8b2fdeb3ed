package com.obtevia.enigma.io;

/**
 * A map of values over throttle position and engine speed, with an optional dwell row.
 */
public interface InjectionData {
	public void setInjection(int val, int throttlePosition, int engineSpeed);

	public int getInjecton(int throttlePosition, int engineSpeed);

	public int getInjectionWithIndex(int index);

	public void setInjectionWithIndex(int val, int index);

	public int maxInjection();

	public int minInjection();

	public int minEngineSpeed();

	public int maxEngineSpeed();

	public int scaleOfEngineSpeed();

	public int minThrottlePosition();

	public int maxThrottlePosition();

	public int scaleOfThrottlePosition();

	public int getColumnCount();

	public int getDwellWithIndex(int index);

	public void setDwellWithIndex(int val, int index);

	public boolean hasDwell();
}
