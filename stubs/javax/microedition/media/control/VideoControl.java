/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator 2.0.4 does not ship:
 * the members the client calls, nothing more. The host has no capture player that hands one out.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
	/**
	 * In JSR-135 this belongs to GUIControl, VideoControl's parent.
	 */
	int USE_GUI_PRIMITIVE = 0;
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);

	int getDisplayX();

	int getDisplayY();

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
