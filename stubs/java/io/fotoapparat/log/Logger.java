package io.fotoapparat.log;

/**
 * Stand-in for Fotoapparat 1.x's logger.
 */
public interface Logger {
    void log(String message);
}
