// Views draw into real bitmaps, so screenshots are real PNG files.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.dalribex.racingslips;

import org.robolectric.annotation.GraphicsMode;
