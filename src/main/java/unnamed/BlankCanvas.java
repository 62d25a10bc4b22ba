/*
 * A canvas that paints nothing; its constructor ignores the VideoCapture it is given.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas
{
	BlankCanvas(VideoCapture vc)
	{

	}

   protected final void paint(Graphics graphics) {

   }


}
