/*
 * Adds nothing to the MIDP Canvas; GameScreen extends it.
 */
package com.norlelix.crabball;

import javax.microedition.lcdui.Canvas;

abstract class MyCanvas extends Canvas {
}
