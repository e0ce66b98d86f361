package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

import java.util.Properties;

public class LoadTestConfig {

	public double activity = 0.0d;
	public double groupSwitchRate = 0.0d;
	public double positionUpdatesPerMinute = 0.0d;
	public PositionWalker positionWalker = null;
	private Properties properties = null;
	public int speechRateBytes = 0;
	public long speechRateMS = 0;
	public long waitUpToMS;

	public LoadTestConfig() {

	}

	public LoadTestConfig(Properties props) {
		properties = props;
		load(properties);
	}

	/**
	 * Every key has a default, but a value that is present and not numeric throws
	 * NumberFormatException.
	 */
	private void load(Properties props) {
		positionWalker = new PositionWalker(
				Double.parseDouble(props.getProperty("fixLonglitude", "10")),
				Double.parseDouble(props.getProperty("fixLatitude", "53")),
				Double.parseDouble(props.getProperty(
						"longlitudeMaxVariation", "0.6")),
				Double.parseDouble(props
						.getProperty("latitudeMaxVariation", "0.3")),
				Double.parseDouble(props
						.getProperty("longlitudeVariation", "0.01")),
				Double.parseDouble(props
						.getProperty("latitudeVariation", "0.01")));

		// These two keys are read from StressTest.properties, not from props.
		activity = Double.parseDouble(StressTest.properties.getProperty(
				"activity", "0.5"));
		groupSwitchRate = Double.parseDouble(StressTest.properties
				.getProperty("groupswitchrate", "1.0"));
		positionUpdatesPerMinute = Double.parseDouble(props.getProperty(
				"positionUpdatesPerMinute", "3"));
		waitUpToMS = Long.parseLong(props.getProperty(
				"waitUpToMSUntilStartActions", "10000"));
		// The keys are spelled "speachRate..." here, so a "speechRate..." key is not read.
		speechRateBytes = Integer.parseInt(props.getProperty(
				"speachRateBytes", "1600"));
		speechRateMS = Long.parseLong(props.getProperty("speachRateMS", "100"));
	}

	public LoadTestConfig copy() {
		LoadTestConfig n = new LoadTestConfig();
		n.activity = activity;
		n.groupSwitchRate = groupSwitchRate;
		n.positionUpdatesPerMinute = positionUpdatesPerMinute;
		n.waitUpToMS = waitUpToMS;
		n.speechRateBytes = speechRateBytes;
		n.speechRateMS = speechRateMS;
		if (positionWalker != null) {
			n.positionWalker = positionWalker.copy();
		} else {
			n.positionWalker = null;
		}

		// properties is shared, not copied. The walker is a new copy that starts again at its fix
		// point.
		n.properties = properties;
		return n;
	}

	public static long jitter(long value, double d) {
		// Returns a random value from value*(1-d) up to just under value*(1+d). For example, value
		// 10000 and d 0.2 give 8000 to 11999.
		return (long) (value - d * value + (long) (2 * d * value * Math.random()));
	}
}
