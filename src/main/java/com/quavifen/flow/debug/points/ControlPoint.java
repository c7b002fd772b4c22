package com.quavifen.flow.debug.points;

import com.quavifen.debug.spi.Point;

/**
 * A point where the control of the flow changes (a shared flow called or returning, an error, a
 * break).
 */
public interface ControlPoint extends Point {
}
