/*
 * Shows a live camera preview, takes a snapshot and offers it for sending or storing.
 * ensureStarted first tries startPreview, which puts direct video on the canvas at a 4:3 preset
 * size centred in the item area. If that fails it tries startInForm, which embeds the camera in a
 * native Form that getScreen returns. Both try capture locators in order and release the camera
 * after each failure. onCommand drives the rest: options shows the format and size list from
 * buildEncodingList, Done stores the choices, and command 35 snapshots with the chosen encoding,
 * releases the camera and opens a preview screen for naming and sending.
 */
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends ItemScreen implements CommandHandler
{
	/**
	 * Static, so all instances share one camera; ensureStarted opens a new one only while this is
	 * null, and releaseCamera sets it back to null.
	 */
	static Player player;
	/**
	 * Set by whichever start method succeeded; cleared with the player by releaseCamera.
	 */
	VideoControl vidctrl;
	/**
	 * Holds the last snapshot between capture and send, store or discard; null otherwise.
	 */
	private FileContent fc;
	/**
	 * Built once; both builders do nothing while this is non-null.
	 */
	private ItemScreen encodingList;
	/**
	 * Set only by startInForm and cleared by releaseCamera; cast back in getScreen.
	 */
	private static Object form;
	/**
	 * Set when startPreview succeeded; paintContent then draws a border around the video.
	 */
	private boolean showFrameBorder;
	/**
	 * Set when startInForm succeeded; paintContent then shows this screen on each paint.
	 */
	private boolean showScreenOnStart;
	boolean videoVisible = true;
	/**
	 * True during a snapshot; it blocks a second capture and stops paintContent from restarting
	 * the player.
	 */
	private boolean saving = false;
	
	public CameraScreen(ItemScreen parent, int click, int index)
	{
		super(parent, 21, 37);
		listener = this;
		ensureStarted();
	}
	
	// Opens the camera inside a native Form; used when direct video on the canvas is not available
	private boolean startInForm()
	{
		// Tried in order until one gives a player with a VideoControl.
		String[] cams = {"image", "devcam0", "camera", "video", "video?encoding=jpeg", "encoding=jpeg", "camera?encoding=jpeg", "image?encoding=jpeg"};
		for (int i = 0; i < cams.length;)
		{
			try
			{
				Widget area = getItemLayout();
				// i is advanced here, so the catch handlers name the failed locator as cams[i-1]
				// and continue moves to the next one.
				player = Manager.createPlayer("capture://"+cams[i++]);
				player.realize();
				player.prefetch();
				while (player.getState() != Player.PREFETCHED) MXit.sleepMs(50L);
				MXit.sleepMs(1000L);
				vidctrl = (VideoControl) player.getControl("VideoControl");
				// A player without a VideoControl cannot be shown, so it is released and the next
				// locator is tried.
				if (vidctrl == null) { releaseCamera(); continue; }
				Form f2 = new Form(MXit.getStringById(21));
				// USE_GUI_PRIMITIVE with a null class gives an Item that can be appended to the
				// Form.
				f2.append((Item) vidctrl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
				form = f2;
				f2.addCommand(ScreenCommand.capture);
				f2.addCommand(ScreenCommand.options);
				f2.addCommand(ScreenCommand.BACK);
				mode = 5;
				while (player.getState() != Player.PREFETCHED) MXit.sleepMs(50L);
				player.start();
				vidctrl.setDisplaySize(App.screenWidth, App.screenHeight);
				// Orientation is taken from the shape of the item area.
				buildEncodingList(area.innerHeight > area.innerWidth);
				f2.setCommandListener(MXit.getInstance());
				return true;
			}
			catch (IOException ioe) { releaseCamera(); ("IOException in starting camera ["+cams[i-1]+"] "+ioe.getMessage()).toString(); }
			catch (MediaException ie) { releaseCamera(); ("MediaException in starting camera ["+cams[i-1]+"] "+ie.getMessage()).toString(); }
			catch (Exception e) { releaseCamera(); ("Exception in starting camera ["+cams[i-1]+"] "+e.getMessage()).toString(); }
		}
		// No locator worked, so the shared fields are left cleared.
		vidctrl = null;
		player = null;
		return false;
	}
	
	private final boolean resumePlayer()
	{
		// On a MediaException the camera is released and reopened through startPreview, which then
		// sees a null player and does not call back here.
		try { player.start(); return true; }
		catch (MediaException me) { releaseCamera(); return startPreview(); }
		catch (Exception e) { releaseCamera(); return false; }
	}
	
	// Shows the camera directly on the canvas, centred inside the item area
	private boolean startPreview()
	{
		// An existing player is only restarted.
		if (player != null) return resumePlayer();
		String[] cams = {"image", "camera", "video", "video?encoding=jpeg", "encoding=jpeg", "camera?encoding=jpeg", "image?encoding=jpeg"};
		for (int i = 0; i < cams.length;)
		{
			try
			{
				Widget area = getItemLayout();
				player = Manager.createPlayer("capture://"+cams[i++]);
				player.realize();
				vidctrl = (VideoControl) player.getControl("VideoControl");
				vidctrl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, App.canvas);
				int w, h;
				int panelWidth = 0, panelHeight = 0;
				try
				{
					// Switching to full screen is used only to read the panel size when
					// fullScreenMode is set; any failure leaves both at 0, which counts as
					// landscape.
					vidctrl.setDisplayFullScreen(true);
					if (MXit.fullScreenMode)
					{
						panelWidth = vidctrl.getDisplayWidth();
						panelHeight = vidctrl.getDisplayHeight();
						vidctrl.setDisplayFullScreen(false);
					}
				}
				catch (Throwable e) { }
				boolean portrait = panelHeight > panelWidth;
				if (portrait)
				{
					w = vidctrl.getDisplayWidth();
					h = vidctrl.getDisplayHeight();
				}
				else
				{
					w = vidctrl.getDisplayWidth();
					h = vidctrl.getDisplayHeight();
				}
				MXit.sleepMs(1000L);
				int sx = area.posX, sy = area.posY, sw = area.width, sh = area.height;
				int sizes[] = {120, 160, 240, 320, 480, 640};
				int j = sizes.length - 1;
				// In portrait the limit is the item area height, in landscape its width.
				int maxDimension = portrait ? sh : sw;
				int maxScreenSize = portrait ? h : w;
				boolean done = false;
				// Take the largest preset size that fits, in a 4:3 ratio
				while (!done && j >= 0)
				{
					// j is kept across passes, so each retry starts one preset below the last
					// pick. Example, landscape sw=300, sh=150: 240 gives h=180, which is not <
					// 150; the next pass takes 160, giving h=120 and 160x120. With no preset
					// left, the last size is kept.
					for (; j >= 0; j--)
					{
						if (sizes[j] <= maxDimension)
						{
							maxScreenSize = sizes[j--];
							break;
						}
					}
					if (portrait)
					{
						h = maxScreenSize;
						w = (maxScreenSize/4)*3;
						// The picked size is accepted only when the derived side is strictly
						// smaller than the area.
						done = w < sw;
					}
					else
					{
						w = maxScreenSize;
						h = (maxScreenSize/4)*3;
						done = h < sh;
					}
				}
				vidctrl.setDisplaySize(w, h);
				buildEncodingList(vidctrl.getDisplayWidth(), vidctrl.getDisplayHeight());
				// Centres the video: with sw=300 and w=160 the offset is (140>>1)=70.
				vidctrl.setDisplayLocation(sx + ((sw - w) >> 1), sy + ((sh - h) >> 1));
				// i was already advanced, so this holds when the locator just opened is the last
				// in the list.
				if (i == cams.length)
				{
					// Released, so that the Form (startInForm) can open the same camera.
					releaseCamera();
					return false;
				}
				// the Form's commands (startInForm), here on the canvas
				addCommand(ScreenCommand.capture);
				addCommand(ScreenCommand.options);
				addCommand(ScreenCommand.BACK);
				player.start();
				return true;
			}
			catch (Exception e) {releaseCamera();}
		}
		// Every locator failed, so ensureStarted goes on to startInForm.
		return false;
	}

	private void buildEncodingList(int maxScreenWidth, int maxScreenHeight)
	{
		if (encodingList == null)
		{
			// The property lists space-separated entries such as
			// encoding=jpeg&width=320&height=240.
			String extra = MXit.getSystemProperty("video.snapshot.encodings", "");
			ItemScreen list = encodingList = new ItemScreen(null, 208, 45);
			encodingList.setListener(this);
			encodingList.addCommand(new ScreenCommand(1, 2, 1, (short)49));
			list.addHeading(374);
			boolean isPng = false;
			// PNG is offered only when listed; JPEG is added when PNG is absent or JPEG is also
			// listed, so at least one format item exists.
			if (extra.indexOf("=png") != -1)
			{
				list.addChoiceItem("   "+MXit.getStringById(375)).selectedChild = "png";
				isPng = true;
			}
			if (!isPng || extra.indexOf("=jpeg") != -1)
			{
				list.addChoiceItem("   "+MXit.getStringById(376)).selectedChild = "jpg";
			}
			FormItem selected;
			// Preselects the format matching the value stored in serverPort, or else the last item
			// added.
			if ((selected = list.findItemByValue(MXit.serverPort, 0)) == null) selected = list.getItemAt(list.getItemCount() - 1);
			selected.setChecked(true);
			list.addHeading(377);
			String[] supportedSizes = MXit.splitText(extra, ' ');
			int numSupportedSizes = 0;
			String widthStr, heightStr, unit = MXit.getStringById(319);
			// Add supported camera encoding sizes {larger than 640 are exluded}
			for (int i = supportedSizes.length - 1; i >= 0; i--)
			{
				try
				{
					widthStr = MXit.extractParam("width", supportedSizes[i], '&');
					heightStr = MXit.extractParam("height", supportedSizes[i], '&');
					if ("".equals(widthStr) || "".equals(heightStr)) continue;
					int width = MXit.parseIntOrDefault(widthStr, 0);
					int height = MXit.parseIntOrDefault(heightStr, 0);
					if (width > 640 || height > 640) continue;
					++numSupportedSizes;
					list.addChoiceItem("   "+widthStr + " x " + heightStr + " " + unit).selectedChild = supportedSizes[i];
				}
				catch (Exception e) {}
			}
			// Add some generic sizes
			if (numSupportedSizes == 0)
			{
				// Fallback sizes halve from 640: landscape gives 640x480, 320x240, 160x120,
				// portrait gives 480x640, 240x320, 120x160, and equal sides give 480x480 and so
				// on. With hasWapPush the 120x160 entry is left out.
				int dimension = 640;
				for (int i = 0; i < 3; i++)
				{
					int width = maxScreenWidth > maxScreenHeight ? dimension : (dimension/4)*3;
					int height = maxScreenHeight > maxScreenWidth ? dimension : (dimension/4)*3;
					if (MXit.hasWapPush && width == 120 && height == 160) break;
					list.addChoiceItem("   "+width + " x " + height + " " + unit).selectedChild = "encoding=jpeg&width=" + width + "&height=" + height;
					dimension /= 2; // next size
				}
			}
			// The size choice is preselected from serverHost in the same way.
			if ((selected = list.findItemByValue(MXit.serverHost, 0)) == null) selected = list.getItemAt(list.getItemCount() - 1);
			selected.setChecked(true);
			list.layoutItems();
		}
	}

	// Releases the camera and waits until the player is closed
	public final void releaseCamera()
	{
		try
		{
			if (player != null)
			{
				if (vidctrl != null)
				{
					// The video is hidden before the player is stopped.
					vidctrl.setVisible(false);
				}
				player.stop();
				player.deallocate();
				player.close();
				// Spins until the player reports CLOSED; any exception skips this, and the fields
				// below are cleared either way.
				while (player.getState() != Player.CLOSED) { }
			}
		}
		catch (Exception e) {}
		player = null;
		vidctrl = null;
		form = null;
	}
	
	public final boolean handleKey(final int k, final int kc)
	{
		final ItemScreen s = App.currentScreen();
		// For key code 2, screens of kind 3 or 45 keep the camera running; any other kind releases
		// it before returning to the parent.
		if (kc == 2)
		{
			switch (s.kind)
			{
				case 3: case 45:
				{
					ensureStarted();
					App.canvas.show(parent);
					break;
				}
				default:
				{
					releaseCamera();
					App.canvas.show(parent);
					break;
				}
			}
			
			return true;
		}
		return super.handleKey(k, kc);
	}
	
	public final void paintContent(Graphics g, int w, int h)
	{
		try
		{
			paintItems(g);
			if (player != null && vidctrl != null && !saving)
			{
				// Form mode: showing this screen brings the native Form up.
				if (showScreenOnStart)
				{
					App.canvas.show(this);
				} else if (showFrameBorder)
				{
					// Draw border
					g.setColor(Palette.getColor(0));
					// The display coordinates are absolute, so the translation and clip are reset
					// to the whole screen first; the rectangle sits one pixel outside the video.
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					g.setClip(0, 0, App.screenWidth, App.screenHeight);
					g.drawRect(vidctrl.getDisplayX()-1, vidctrl.getDisplayY()-1, vidctrl.getDisplayWidth()+1, vidctrl.getDisplayHeight()+1);
					vidctrl.setVisible(videoVisible);
				}
				// The player is restarted on each paint unless a snapshot is in progress; errors
				// are ignored.
				player.start();
			}
		}
		catch (Exception e) {}
		
	}

	public final Screen getScreen()
	{
		// The Form that ensureStarted opened the camera in (startInForm); null while form is unset.
		return (Screen) form;
	}

	/**
	 * Same list as buildEncodingList(int, int), except that it is parented to this screen and
	 * orientation comes from the caller.
	 */
	private void buildEncodingList(boolean isPortrait)
	{
		if (encodingList == null)
		{
			String extra = MXit.getSystemProperty("video.snapshot.encodings", "");
			// Unlike the other builder, this list is parented to this screen and gets no extra
			// command.
			final ItemScreen list = encodingList = new ItemScreen(this, 208, 45);
			encodingList.setListener(this);
			list.addHeading(374);
			boolean isPng = false;
			if (extra.indexOf("=png") != -1)
			{
				list.addChoiceItem("   "+MXit.getStringById(375)).selectedChild = "png";
				isPng = true;
			}
			if (!isPng || extra.indexOf("=jpeg") != -1)
			{
				list.addChoiceItem("   "+MXit.getStringById(376)).selectedChild = "jpg";
			}
			FormItem selected;
			if ((selected = list.findItemByValue(MXit.serverPort, 0)) == null) selected = list.getItemAt(list.getItemCount() - 1);
			selected.setChecked(true);
			list.addHeading(377);
			String[] supportedSizes = MXit.splitText(extra, ' ');
			int numSupportedSizes = 0;
			String unit = MXit.getStringById(319);
			for (int i = supportedSizes.length - 1; i >= 0; i--)
			{
				try
				{
					String widthStr = MXit.extractParam("width", supportedSizes[i], '&'), heightStr = MXit.extractParam("height", supportedSizes[i], '&');
					if (MXit.isBlank(widthStr) || MXit.isBlank(heightStr)) continue;
					int width = MXit.parseIntOrDefault(widthStr, 0), height = MXit.parseIntOrDefault(heightStr, 0);
					if (width > 640 || height > 640) continue;
					++numSupportedSizes;
					list.addChoiceItem("   "+widthStr + " x " + heightStr + " " + unit).selectedChild = supportedSizes[i];
				}
				catch (Exception e) {}
			}
			if (numSupportedSizes == 0)
			{
				int dimension = 640;
				for (int i = 0; i < 3; i++)
				{
					int width = !isPortrait ? dimension : (dimension>>2)*3;
					int height = isPortrait ? dimension : (dimension>>2)*3;
					if (MXit.hasWapPush && width==120 && height==160) break;
					list.addChoiceItem("   "+width + " x " + height + " " + unit).selectedChild = "encoding=jpeg&width=" + width + "&height=" + height;
					dimension /= 2; // next size
				}
			}
			if ((selected = list.findItemByValue(MXit.serverHost, 0)) == null) selected = list.getItemAt(list.getItemCount() - 1);
			selected.setChecked(true);
			list.layoutItems();
		}
	}

	public final void onCommand(ScreenCommand cmd)
	{
		switch (cmd.id)
		{
			case 3:
			{
				ItemScreen s;
				// Goes back only when the parent is a screen of kind 4; otherwise nothing happens.
				if ((s = cmd.screen.parent) != null)
				if (s.kind == 4)
				{
					App.canvas.show(s);
					return;
				}
				break;
			}
			case 5:
			{
				// Discards the snapshot and restarts the camera.
				this.fc = null;
				ensureStarted();
				App.canvas.show(this);
				break;
			}
			case 2:
			{
				try
				{
					// With no snapshot held, the exception is swallowed and nothing is sent.
					if (fc.recordId != -1L)
					{
						App.currentContact.getSession().addInfo(fc.name + MXit.getStringById(333) + fc.owner, -1);
						ServerSession.sendRemove(fc, App.currentContact);
						fc = null;
					}
				}
				catch (Exception e) {}
				return;
			}
			case 12:
			{
				FormItem child = encodingList.findGroupItem(374);
				if (child != null)
				{
					// The chosen format goes into serverPort and the chosen size into serverHost;
					// the camera is released and the settings are saved.
					MXit.serverPort = child.selectedChild == null ? "" : (String)child.selectedChild;
					releaseCamera();
				}
				child = encodingList.findGroupItem(377);
				if (child != null)
				{
					MXit.serverHost = child.selectedChild == null ? "" : (String)child.selectedChild;
					releaseCamera();
				}
				App.applySettings();
				MXit.markSettingsDirty();
				break;
			}
			case 36:
			{
				if (this.fc != null)
				{
					String name;
					FormItem link;
					// A non-empty name from field 413 replaces the generated one.
					if ((name = cmd.screen.getLabel(413)) != null && name.length() > 0) fc.name = name;
					try
					{
						// Already stored: only log it in the history and forward it
						if (fc.recordId != -1L)
						{
							App.currentContact.getSession().addInfo(fc.name + MXit.getStringById(333) + fc.owner, -1);
							ServerSession.sendRemove(fc, App.currentContact);
							fc = null;
							break;
						}
						// Checkbox 328 is added only for some contacts; when present it sets
						// loaded.
						if ((link = cmd.screen.findItemById(328)) != null) fc.loaded = link.isChecked();
						if (ServerSession.sendMessage(fc))
						{
							// After a successful send the counter is increased, the settings are
							// saved, and control returns to the parent strip's current item, the
							// parent in list mode, or else the grandparent.
							MXit.versionMinor++;
							MXit.markSettingsDirty();
							App.canvas.show(parent instanceof ItemStrip ? ((ItemStrip)parent).getCurrent() : parent.isListMode() ? parent : parent.parent);
						}
					}
					catch(Exception e){ App.showAlert(fc.name + MXit.getStringById(439), cmd.screen, false); }
					return;
				}
				break;
			}
			case 35:
			{
				int error = 0;
				try
				{
					// A capture already under way is ignored.
					if (saving) break;
					saving = true;
					byte[] raw = null;
					String encodingResolution = null;
					FormItem choice;
					if ((choice = encodingList.findGroupItem(377)) != null) encodingResolution = (String)choice.selectedChild;
					// For PNG the size string is lowercased with jpeg replaced by png, or becomes
					// encoding=png when no size was chosen.
					if ((choice = encodingList.findGroupItem(374)) != null && choice.selectedChild != null && choice.selectedChild.equals("png")) encodingResolution = (encodingResolution == null ? "encoding=png" : MXit.replaceAll(encodingResolution.toLowerCase(), "jpeg", "png"));
					if (encodingResolution == null) encodingResolution = "encoding=png";
					// A SecurityException records error 1109; other failures retry with null, the
					// device's default encoding.
					try { raw = vidctrl.getSnapshot(encodingResolution); }
					catch (SecurityException se) { error = 1109; }
					catch (Exception e) { try { raw = vidctrl.getSnapshot(null); } catch (SecurityException se) { error = 1109; } catch (Exception e2) {} }

					if (raw != null)
					{
						fc = new FileContent(raw);
						fc.owner = App.currentContact;
						// Width and height come from the encoding string and are 0 when absent, as
						// with plain encoding=png.
						fc.width = MXit.parseIntOrDefault(MXit.extractParam("width", encodingResolution, '&'), 0);
						fc.height = MXit.parseIntOrDefault(MXit.extractParam("height", encodingResolution, '&'), 0);
						fc.name = MXit.getStringById(355) + MXit.formatVersion() + FileContent.getExtensionForMime(fc.mimeType);
						fc.displayFlags = 1025;
						releaseCamera();
						ItemScreen cp = new ItemScreen(this, 353, 4);
						cp.setListener(this);
						cp.clearCommands();
						cp.addCommand(ScreenCommand.CANCEL);
						// Under a parent of kind 102 the screen offers Store, and only with an
						// open session, in place of Send.
						boolean storeItem = parent.kind == 102;
						if (MXit.sessionOpen && storeItem) cp.addCommand(ScreenCommand.store);
						cp.addTextField(413, MXit.truncateLeft(fc.name, 32), 32, MXit.getStoreLimit());
						int width = fc.width;
						int height = fc.height;
						cp.addHeading(356).setFlag(true, 32);
						cp.addLabelItem(width+ " x"+ height + " - " + fc.getSize() + MXit.getStringById(357));
						// Skips the preview when the image has more than four times the screen's
						// pixels: on a 240x320 screen the limit is 307200, so 640x480 (exactly
						// 307200) is still shown.
						if (width*height > ((App.screenWidth*App.screenHeight)<<2)) { cp.addHeading(1117); }
						else
						{
							Image image = MXit.createImage(fc.data);
							// Images wider than the screen are scaled to three quarters of its
							// width keeping aspect: on a 240 wide screen, 640x480 becomes 180x135.
							if (width > App.screenWidth) { int w = (App.screenWidth>>2)*3; image = SpriteSheet.splitGrid(image, w, (image.getHeight() * w)/image.getWidth()); }
							cp.addImageItem(image);
							Contact contact;
							// The checkbox is added only when a contact with flag 8192 exists, is
							// not the owner, and the owner is not a system contact whose nickname
							// equals that contact's address.
							if ((contact = Contact.getFirstByFlags(8192)) != null)
							{
								if (!fc.owner.isSystemContact() || !contact.address.equals(fc.owner.nickname))
								{
									if (fc.owner != contact)
									{
										cp.addCheckBox(328).setChecked(false);
									}
								}
							}
						}
						if (!storeItem) cp.addCommand(ScreenCommand.send);
						App.canvas.show(cp);
					}
				}
				catch(OutOfMemoryError e)
				{
					fc = null;
					error = 1112;
				}
				catch(Throwable t)
				{
					fc = null;
					error = 1110;
				}
				// On success fc is kept for the preview screen; otherwise the parent or an error
				// is shown and the camera is released.
				if (fc != null && fc.data != null)
				{
					releaseCamera();
				}
				else
				{
					if (error == 0)
						App.canvas.show(parent);
					else
						App.showError(error, parent, false);
					releaseCamera();
					refresh();
				}
				saving = false;
				break;
			}
			case 179:
			{
				App.resetScreens();
				App.canvas.show(parent.parent);
				// Saves the held snapshot through the file manager after returning to the
				// grandparent.
				App.fileManager.save(fc);
				break;
			}
			case 37:
			{
				// The list returns to this screen's parent, gets Cancel and Done, and the camera
				// is released while it is open.
				encodingList.setParent(parent);
				releaseCamera();
				encodingList.clearCommands();
				encodingList.addCommand(ScreenCommand.CANCEL);
				encodingList.addCommand(ScreenCommand.DONE);
				App.canvas.show(encodingList);
				break;
			}
			case 98:
			{
				String name;
				// Any name in field 413 is applied, then the snapshot goes to screen 98 as the
				// command's data.
				if ((name = cmd.screen.getLabel(413)) != null) fc.name = name;
				cmd.data = this.fc;
				ItemScreen.openScreen(98, cmd);
				break;
			}
			case 49:
			{
				ensureStarted();
				App.canvas.show(this);
				break;
			}
			case 55:
			{
				releaseCamera();
				App.canvas.show(parent);
				break;
			}
			case 213:
			{
				super.onCommand(cmd);
				// When hasNewFormat is set, a button item's value opens its text box.
				if (MXit.hasNewFormat)
				{
					if (cmd.item != null && cmd.item.isButton())
					{
						((MultiTapTextField)cmd.item.value).openTextBox();
					}
				}
				break;
			}
		}
	}
	
	// Prefer the direct canvas preview, fall back to the native Form
	private void ensureStarted()
	{
		// Only starts a camera when none is open; the flag records which display path paintContent
		// should use.
		if (player == null)
		{
			if (startPreview()) showFrameBorder = true;
			else if (startInForm()) showScreenOnStart = true;
		}
	}

	public final void onHide()
	{
		videoVisible = true;
	}

	/**
	 * Overridden with an empty body, so a layout call on this screen does nothing.
	 */
	@Override
	public final void layoutItems()
	{
	}
}
