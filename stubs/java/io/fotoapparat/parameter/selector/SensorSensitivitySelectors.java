package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's SensorSensitivitySelectors; see SelectorFunction.
 */
public class SensorSensitivitySelectors {
    public static SelectorFunction highestSensorSensitivity() {
        return new SelectorFunction("highest sensitivity");
    }
}
