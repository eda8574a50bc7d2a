/*
 * Turns touch coordinates into key-mask bits that are ORed into SwordGameCanvas.keyState, and
 * draws a matching on-screen pad; both are chosen from SwordGameCanvas.currentState. handleTouch
 * stores the point in touchX/touchY, tests it against the table for the current state and then
 * against commonButtons. hasTouch and consumeTap read the same pair, and resetTouch clears it.
 * draw picks layout type 1, 2 or 4 through the same state switch and calls drawBase and then
 * drawHighlight, which reads the bits back through SwordGameCanvas.isKeyDown.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

//------------------------------------------------------------------------------
// Touch controls

public final class KeyPadOverlay
{
	/**
	 * Passed to every UiRenderer.drawImageRotated call in drawBase and drawHighlight.
	 */
	public static p sheet;
	public static String keyPadName = "keyPad";

	// Each row: key mask, x, y, w, h
	private static final int[][] normalButtons =
	{
	//    key,    x,   y,   w,  h
		{ 8256,   231, 530, 54, 54 },
		{ 4112,   81,  530, 54, 54 },
		{ 16388,  154, 476, 54, 54 },
		{ 33024,  154, 584, 54, 54 },
		{ 65568,  147, 536, 68, 44 },
		{ 131072, 0,   600, 68, 40 },
		{ 262144, 292, 600, 68, 40 }
	};

	/**
	 * Used in state 10 and placed to match draw type 1. It adds two 40x40 keys (512 and 1) near
	 * the bottom and lifts the arrows and centre 46 px above normalButtons (up arrow at y 430
	 * instead of 476).
	 */
	private static final int[][] altButtons =
	{
	//    key,    x,   y,   w,  h
		{ 512,    250, 600, 40, 40 },
		{ 1,       70, 600, 40, 40 },
		{ 131072,   0, 600, 68, 40 },
		{ 262144, 292, 600, 68, 40 },
		{ 33024,  154, 538, 54, 54 },
		{ 8256,   231, 484, 54, 54 },
		{ 16388,  154, 430, 54, 54 },
		{ 4112,   81,  484, 54, 54 },
		{ 65568,  147, 490, 68, 44 }
	};

	/**
	 * Used in state 8 and matched to draw type 4. It has the same rows as normalButtons moved up
	 * 35 px (up arrow at y 441 instead of 476), with the soft keys still at y 600.
	 */
	private static final int[][] compactButtons =
	{
	//    key,    x,   y,   w,   h
		{ 8256,   231, 495, 54, 54 },
		{ 4112,   81,  495, 54, 54 },
		{ 16388,  154, 441, 54, 54 },
		{ 33024,  154, 549, 54, 54 },
		{ 65568,  147, 501, 68, 44 },
		{ 131072, 0,   600, 68, 40 },
		{ 262144, 292, 600, 68, 40 }
	};

	/**
	 * Tested after the state table on every recorded touch. The last row spans the whole 360x640
	 * area, so a touch that misses both soft keys sets 2048, while a touch on a soft key stops at
	 * that row and does not set 2048.
	 */
	private static final int[][] commonButtons =
	{
	//    key,    x,   y,   w,   h
		{ 131072,   0, 600,  68, 40 },
		{ 262144, 292, 600,  68, 40 },
		{ 2048,     0,   0, 360, 640 }	// whole screen, catches any other touch
	};

	/**
	 * A value of -1 in either coordinate means no touch: handleTouch then sets no bits and
	 * hasTouch reports false.
	 */
	public static int touchX = -1;
	public static int touchY = -1;

	/**
	 * Sets both coordinates to -1 so hasTouch reports false. Bits already ORed into SwordGameCanvas.keyState
	 * are left as they are.
	 */
	public static void resetTouch()
	{
		KeyPadOverlay.reset();
	}

	/**
	 * Records the touch, then ORs at most one mask from the state's table and at most one from
	 * commonButtons into SwordGameCanvas.keyState. This method never clears bits, so a touch on an arrow also
	 * sets 2048.
	 */
	public static void handleTouch(
	final int x, final int y )
	{
		// The point is stored before the -1 check, so handleTouch(-1, -1) also clears an earlier
		// touch, just as resetTouch does.
		touchX = x;
		touchY = y;

		if( touchX == -1 || touchY == -1 )
			return;

		// States without a case here reach only commonButtons below.
		switch( SwordGameCanvas.currentState )
		{
			case -3:
			case 5:
			case 11:
			case 13:
			case 15:
			case 16:
			{
				hitAny( normalButtons );
				break;
			}
			case 8:
			{
				hitAny( compactButtons );
				break;
			}
			case 10:
			{
				// In state 10, while Dialog.isBusy() is true, the pad is neither hit-tested nor
				// drawn, because drawAll checks the same flag.
				if( !Dialog.isBusy() )
				{
					hitAny( altButtons );
				}
				break;
			}
			case 3:
			{
				// States 3 and 4 test the same flag, so on the title screen only commonButtons
				// respond.
				if( !SwordGameCanvas.titleScreen )
				{
					hitAny( normalButtons );
				}
				break;
			}
			case -2:
			{
				if( SwordGameCanvas.inMenu )
				{
					hitAny( normalButtons );
				}
				break;
			}
			case 4:
			{
				if( !SwordGameCanvas.titleScreen )
				{
					hitAny( normalButtons );
				}
				break;
			}
		}

		// Runs for every state, including states where the table above was skipped. Its result is
		// ignored, as is the result of the call above.
		hitAny( commonButtons );
	}

	public static void draw( o g )
	{
		// Only drawing is suppressed while messageActive is set. handleTouch does not check this
		// flag, so touches still set bits.
		if( !SwordGameCanvas.messageActive )
			drawAll( g );
	}

//------------------------------------------------------------------------------

	private static void drawBase(
	o g, byte type )
	{
		g.g( 0, 0, 360, 640 );

		// Type values other than 1, 2 and 4 draw nothing more. The bottom and left arrows reuse
		// the top and right arrow regions; they differ only in the argument after the size (1 and
		// 2 instead of 0).
		switch( type )
		{
			case 1:
			{
				// Top arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 0, 163, 440 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 430 );
				// Bottom arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 1, 163, 555 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 540 );
				// Right arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 0, 240, 495 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 230, 485 );
				// Left arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 2, 90, 495 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 80, 485 );
				// Centre button
				UiRenderer.drawImageRotated( g, sheet, 183, 90, 43, 30, 0, 159, 496 );
				UiRenderer.drawImageRotated( g, sheet, 0, 32, 67, 40, 0, 147, 492 );

				// Left soft button
				UiRenderer.drawImageRotated( g, sheet, 0, 4, 40, 22, 0, 13, 611 );
				UiRenderer.drawImageRotated( g, sheet, 0, 32, 67, 40, 0, 0, 600 );
				// Right soft button
				UiRenderer.drawImageRotated( g, sheet, 42, 4, 40, 22, 0, 306, 611 );
				UiRenderer.drawImageRotated( g, sheet, 0, 32, 67, 40, 0, 293, 600 );

				// Small right button
				UiRenderer.drawImageRotated( g, sheet, 135, 2, 16, 25, 0, 262, 610 );
				UiRenderer.drawImageRotated( g, sheet, 68, 32, 40, 40, 0, 250, 600 );
				// Small left button
				UiRenderer.drawImageRotated( g, sheet, 154, 2, 16, 25, 0, 82, 610 );
				UiRenderer.drawImageRotated( g, sheet, 68, 32, 40, 40, 0, 70, 600 );
			}
			break;

			// Draws the same pieces as type 1 without the soft and small buttons, 45 px lower: the
			// top arrow sits at y 485 instead of 440.
			case 2:
			{
				// Top arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 0, 163, 485 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 475 );
				// Bottom arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 1, 163, 600 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 585 );
				// Right arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 0, 240, 540 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 230, 530 );
				// Left arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 2, 90, 540 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 80, 530 );
				// Centre button
				UiRenderer.drawImageRotated( g, sheet, 183, 90, 43, 30, 0, 159, 541 );
				UiRenderer.drawImageRotated( g, sheet, 0, 32, 67, 40, 0, 147, 537 );
			}
			break;

			// Type 2 moved up 35 px (485 to 450), the same shift that compactButtons applies to
			// normalButtons.
			case 4:
			{
				// Top arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 0, 163, 450 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 440 );
				// Bottom arrow
				UiRenderer.drawImageRotated( g, sheet, 156, 46, 35, 30, 1, 163, 565 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 154, 550 );
				// Right arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 0, 240, 505 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 230, 495 );
				// Left arrow
				UiRenderer.drawImageRotated( g, sheet, 172, 2, 30, 35, 2, 90, 505 );
				UiRenderer.drawImageRotated( g, sheet, 0, 74, 53, 53, 0, 80, 495 );
				// Centre button
				UiRenderer.drawImageRotated( g, sheet, 183, 90, 43, 30, 0, 159, 506 );
				UiRenderer.drawImageRotated( g, sheet, 0, 32, 67, 40, 0, 147, 502 );
			}
			break;
		}
	}

	/**
	 * Stops at the first row that holds the point. Example: a touch at (100, 550) misses
	 * normalButtons row one, because 100 - 231 < 0. It hits {4112, 81, 530, 54, 54}, since 19 and
	 * 20 both lie in 0..54, so 4112 is ORed in.
	 */
	private static boolean hitAny(
	final int[][] buttons )
	{
		boolean result = false;

		for( byte i = 0; i < buttons.length; i++ )
			if( inside( touchX, touchY, buttons[i][1], buttons[i][2], buttons[i][3], buttons[i][4] ))
			{
				SwordGameCanvas.keyState |= buttons[i][0];
				result = true;
				break;
			}

		return( result );
	}

	private static void reset()
	{
		touchX = -1;
		touchY = -1;
	}

	private static void drawHighlight(
	o g, byte type )
	{
		// Draws at most one highlight per call, because each break inside an if leaves the whole
		// switch. The order of priority is up, down, left, right, centre and, for type 1, the left
		// and then the right soft key.
		switch( type )
		{
			case 1:
			{
				if( SwordGameCanvas.isKeyDown( 16388 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 430 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 33024 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 540 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 4112 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 80, 485 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 8256 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 230, 485 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 65568 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 113, 82, 67, 40, 0, 147, 492 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 131072 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 113, 82, 67, 40, 0, 0, 600 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 262144 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 113, 82, 67, 40, 0, 293, 600 );
					break;
				}

				// The small keys are highlighted only when isKeyDown is false for 2, 8 and 128,
				// and 512 takes precedence over 1.
				if( !SwordGameCanvas.isKeyDown( 2 ) && !SwordGameCanvas.isKeyDown( 8 ) && !SwordGameCanvas.isKeyDown( 128 ))
				{
					if( SwordGameCanvas.isKeyDown( 512 ))
					{
						UiRenderer.drawImageRotated( g, sheet, 109, 32, 40, 40, 0, 250, 600 );
					}
					else
					if( SwordGameCanvas.isKeyDown( 1 ))
					{
						UiRenderer.drawImageRotated( g, sheet, 109, 32, 40, 40, 0, 70, 600 );
					}
				}
			}
			break;

			// Types 2 and 4 highlight only the arrows and the centre.
			case 2:
			{
				if( SwordGameCanvas.isKeyDown( 16388 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 475 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 33024 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 585 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 4112 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 80, 530 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 8256 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 230, 530 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 65568 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 113, 82, 67, 40, 0, 147, 537 );
				}
			}
			break;

			case 4:
			{
				if( SwordGameCanvas.isKeyDown( 16388 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 440 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 33024 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 154, 550 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 4112 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 80, 495 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 8256 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 55, 74, 53, 53, 0, 230, 495 );
					break;
				}
				if( SwordGameCanvas.isKeyDown( 65568 ))
				{
					UiRenderer.drawImageRotated( g, sheet, 113, 82, 67, 40, 0, 147, 502 );
					break;
				}
			}
			break;
		}
	}

	private static boolean inside(
	final int x, final int y, final int x1, final int y1, final int w, final int h )
	{
		// Edges are inclusive, so a 54-wide button at x 81 accepts x from 81 to 135.
		return( x - x1 >= 0 && x - x1 <= w && y - y1 >= 0 && y - y1 <= h );
	}

	private static void drawAll(
	o g )
	{
		// Mirrors the switch in handleTouch, so each drawn layout matches its hit table: type 2
		// goes with normalButtons, type 4 (state 8) with compactButtons, and type 1 (state 10)
		// with altButtons.
		switch( SwordGameCanvas.currentState )
		{
			case -3: // $FALL-THROUGH$
			case 5: // $FALL-THROUGH$
			case 11: // $FALL-THROUGH$
			case 13: // $FALL-THROUGH$
			case 15: // $FALL-THROUGH$
			case 16:
			{
				drawBase( g, (byte) 2 );
				drawHighlight( g, (byte) 2 );
			}
			break;

			case 10:
			{
				if( !Dialog.isBusy() )
				{
					drawBase( g, (byte) 1 );
					drawHighlight( g, (byte) 1 );
				}
			}
			break;

			case 3:
			{
				if( !SwordGameCanvas.titleScreen )
				{
					drawBase( g, (byte) 2 );
					drawHighlight( g, (byte) 2 );
				}
			}
			break;

			case -2:
			{
				if( SwordGameCanvas.inMenu )
				{
					drawBase( g, (byte) 2 );
					drawHighlight( g, (byte) 2 );
				}
			}
			break;

			case 8:
			{
				drawBase( g, (byte) 4 );
				drawHighlight( g, (byte) 4 );
			}
			break;

			case 4:
			{
				if( !SwordGameCanvas.titleScreen )
				{
					drawBase( g, (byte) 2 );
					drawHighlight( g, (byte) 2 );
				}
			}
			break;
		}
	}

	public static boolean hasTouch()
	{
		// The bounds are strict, unlike inside(). A touch at x 0 or y 0 still sets bits through
		// the tables, but hasTouch reports false for it.
		return( touchX > 0 && touchY > 0 && touchX < 360 && touchY < 640 );
	}

	/**
	 * True once per touch: the touch that hasTouch reports is consumed.
	 */
	public static boolean consumeTap()
	{
		// A touch on the border is never consumed and stays stored.
		if( !hasTouch() )
			return false;
		resetTouch();
		return true;
	}
}
