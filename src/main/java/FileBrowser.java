import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser
{
	/**
	 * Utility methods to browse the file system.
	 */


	static FileNode currentFolder;
	private static final String[]	folderNames		= { "Photos", "Videos", "Graphics", "Tones", "Music", "Recordings", "Memorycard" };
	private static final String[]	folderPropertyKeys	= { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings",	"fileconn.dir.memorycard" };
	private static ItemScreen rootScreen;
	public static String rootUrl = "file:///";
	private static FileConnection currentConnection;
	/** The file details (rename) and delete commands of a file row. */
	private static ScreenCommand cmdRename, cmdDelete;


	private static String lastPathSegment(String path)
	{
		if (path == null)
		{
			return path;
		}
		else if (path.endsWith("/"))
		{
			// Remove trailing slash
			path = path.substring(0, path.length()-1);
		}
		
		int index = path.lastIndexOf('/');
		if (index >= 0)
		{
			// For example, "E:/Photos/" gives "Photos". A path with no slash is returned whole.
			return path.substring(index+1, path.length());
		}
		else
		{
			return path;
		}
	}
	
	
	/**
	 * Retrieve the local file systems root entries.
	 * Attempts to take it's data from the file connection properties.
	 * If it fails, retries with the "filconn" spelling of the property names.
	 * @return String[][2], where [x][0] is the root name, [x][1] is the root
	 * path, or null, if no roots were found.
	 */
	public static String[][] getRootEntries()
	{
		// Get root folders from properties
		Hashtable roots = new Hashtable();
		
		// First, try the "fileconn" property names
		String root;
		// folderNames and folderPropertyKeys are matched by index, so both arrays must keep the
		// same length and order.
		for (int i=0; i<folderPropertyKeys.length; i++)
		{
			root = MXit.getSystemProperty(folderPropertyKeys[i], null);
			if (!MXit.isBlank(root))
			{
				root = root.trim();			
				
				// Name of root folder
				String name = MXit.useDeviceNames
					? lastPathSegment(MXit.getSystemProperty(folderPropertyKeys[i] + ".name", folderNames[i]))
					: folderNames[i];
				
				// Entries are keyed by display name, so two roots with the same name keep only the
				// last path.
				roots.put(name, root);
			}
		}
		
		// If we failed, try the "filconn" property names
		if (roots.isEmpty())
		{
			for (int i=0; i<folderPropertyKeys.length; i++)
			{
				root = MXit.getSystemProperty(MXit.replaceAll(folderPropertyKeys[i], "fileconn", "filconn"), null);
				if (!MXit.isBlank(root))
				{
					root = root.trim();
					
					// Name of root folder
					String name = MXit.useDeviceNames
						? lastPathSegment(MXit.getSystemProperty(MXit.replaceAll(folderPropertyKeys[i], "fileconn", "filconn") + ".name", folderNames[i]))
						: folderNames[i];
					
					roots.put(name, root);
				}
			}
		}
		
		if (roots.isEmpty())
			return null;
		
		// Transfer onto array
		int index = 0;
		// Hashtable order is unspecified, so the order of the roots may differ from
		// folderPropertyKeys.
		String[][] result = new String[roots.size()][2];
		Enumeration keys = roots.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			result[index][0] = key;
			result[index++][1] = (String)roots.get(key);
		}
		
		return result;
	}


	private static byte[] readFileBytes(String filepath) throws IOException
	{
		FileConnection connection = null;
		DataInputStream stream = null;
		byte[] fileBytes;
		try
		{
			connection = FileBrowser.openConnection(filepath, Connector.READ);
			stream = connection.openDataInputStream();
			// The buffer is sized from fileSize() as an int, so files of 2 GB or more do not fit
			// in a single array.
			fileBytes = new byte[(int)connection.fileSize()];
			stream.readFully(fileBytes);
			return fileBytes;
		}
		finally
		{
			try
			{
				// Close failures are swallowed so that an exception from the try body is not
				// replaced by one from the close.
				if (stream != null)
					stream.close();
				closeConnection(connection);
			}
			catch (Throwable e) {}
		}
	}


	/**
	 * Determine whether a given filepath is a folder.
	 * @param filepath Filepath to check.
	 * @return True, if the specified filepath is a folder.
	 */
	public static boolean isFolderPath(String filepath)
	{
		// A null path counts as a folder, matching listDirectory, where null stands for the roots
		// or the current folder.
		return filepath == null || filepath.endsWith("/") || filepath.equals("..");
	}


	private static boolean isPlainFileName(String name)
	{
		// This accepts only a single path segment, so a save cannot escape the current folder
		// through separators, "." or "..".
		return name != null && name.length() > 0
			&& name.indexOf('/') == -1 && name.indexOf('\\') == -1
			&& !name.equals(".") && !name.equals("..");
	}


	private static String toDisplayName(String name)
	{
		// The length check keeps "/" itself unchanged instead of reducing it to an empty name.
		if (isFolderPath(name) && name.length() > 1 && name.endsWith("/"))
		{
			// Strip away leading slash and trailing slash
			int beginIndex = 0;
			if (name.startsWith("/"))
				beginIndex++;
			
			// Remove trailing slash
			name = name.substring(beginIndex, name.length() - 1);
		}

		// Strip a "predef" prefix and capitalize the remaining name
		if (MXit.useDeviceNames)
		{
			if (name.startsWith("predef"))
			{
				// For example, with device names on, "predefgallery" is shown as "Gallery".
				StringBuffer displayName = new StringBuffer(name.substring("predef".length(), name.length()));

				// Uppercase first letter
				if (displayName.length() > 0)
					displayName.setCharAt(0, Character.toUpperCase(displayName.charAt(0)));

				name = displayName.toString();
			}
		}
		
		return name;
	}


	/**
	 * Reset the file system connection.  Resets the current directory
	 * to the file system root.
	 */
	public static void resetConnection()
	{
		closeConnection(currentConnection);
		currentConnection = null;
	}


	/**
	 * Open an URL connection.  First tries opening the connection straight,
	 * and if it fails to do so, tries adding the rootUrl as an additional
	 * prefix.
	 * @param url URL of what to open.
	 * @param mode Connector access mode.
	 * @return Opened URL connection.
	 */
	private static FileConnection openConnection(String url, int mode) throws IOException
	{
		try
		{
			// Absolute URLs open on the first try. A bare path fails there and is retried below
			// with rootUrl in front. An error from the retry reaches the caller.
			return (FileConnection)Connector.open(url, mode, false);
		}
		catch (Throwable t)
		{
			return (FileConnection)Connector.open(rootUrl + url, mode, false);
		}
	}


	/**
	 * Retrieve the parent of a given filepath.
	 * Returns a modelled filepath as a substring portion of the given file path.
	 * @param filepath Filepath to determine the parent of.
	 * @return Parent filepath, or null, if no parent.
	 */
	public static String parentPath(String filepath)
	{
		if (filepath == null)
			return null;

		// Check if a root path is specified also
		int startIndex = 0;
		if (filepath.startsWith(rootUrl))
			startIndex = rootUrl.length();

		// Remove trailing slash
		if (filepath.endsWith("/"))
			filepath = filepath.substring(0, filepath.length()-1);

		// The parent separator must lie after the root URL prefix
		int index = filepath.lastIndexOf('/');
		if (index != -1 && index >= startIndex)
			return filepath.substring(0, index+1);
		else
			return null; // No parent path
	}	


	/**
	 * Get directory listing of specified filepath.  If no connection is
	 * open yet, the root URL is prefixed to the filepath when it does not
	 * already begin with it; otherwise the current connection is switched
	 * to the filepath.  A filepath of ".." lists the parent of the current
	 * folder, and null lists the current folder, or the file system roots
	 * if no folder is open.
	 * @param filepath Folder to retrieve listing for.
	 * @return String[][2], where [x][0] is the display name, and [x][1]
	 * is the full filepath to the file entry.
	 */
	public static String[][] listDirectory(String filepath) throws IOException
	{
		// Parent folder entry: reopen at the parent of the current folder
		Enumeration eDirectory;
		if (filepath != null && filepath.equals(".."))
		{
			String currentPath;
			// The URL is read only when a connection exists and points at a folder. Otherwise the
			// listing restarts from the file system roots.
			if (currentConnection != null && (currentPath = currentConnection.getURL()).endsWith("/"))
				filepath = parentPath(currentPath.substring(currentPath.startsWith(rootUrl) ? rootUrl.length() : 0, currentPath.length()));
			else
				filepath = null;
			
			// Opening from scratch
			resetConnection();
		}

		// Collect directory entries
		Vector entries = new Vector();

		// Root level
		if (filepath == null)
		{
			// List roots, if no currently connection
			if (currentConnection == null)
			{
				eDirectory = FileSystemRegistry.listRoots();
			}
			else
			{
				// With a folder open, a null filepath lists that folder again. A ".." entry is
				// kept first so the user can step back up.
				entries.addElement("..");
				eDirectory = currentConnection.list();
			}

		}

		// Child level
		else
		{
			entries.addElement("..");

			if (currentConnection == null)
			{
				// Open with the root url prefix
				if (!filepath.startsWith(rootUrl))
					filepath = rootUrl + filepath;
				// Only the first listing below the roots opens a connection. Later listings reuse
				// it through setFileConnection until resetConnection is called.
				currentConnection = (FileConnection)Connector.open(filepath, Connector.READ, false);
			}
			else
			{
				// Switch the current directory connection
				currentConnection.setFileConnection(filepath);
			}
			eDirectory = currentConnection.list();
		}

		// Collect them into entries array
		while (eDirectory.hasMoreElements())
		{
			entries.addElement(eDirectory.nextElement());
		}

		// Transfer onto string array
		String[][] files = new String[entries.size()][2];
		int fileIndex = 0;
		Enumeration eFiles = entries.elements();
		while (eFiles.hasMoreElements())
		{
			String name = (String)eFiles.nextElement();
			files[fileIndex][0] = toDisplayName(name);
			// Column 1 keeps the raw name, so ".." and trailing slashes still reach isFolderPath.
			// Column 0 holds the name only for display.
			files[fileIndex++][1] = name;
		}

		return files;
	}


	/**
	 * Close file connection specified by filepath through safe wrapper method.
	 * @param connection Opened file connection close.
	 */
	private static void closeConnection(FileConnection connection)
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception e) {}
	}


	/**
	 * Saves a file on the system.
	 * @param cmd, the command with the reference to the FileContent object.
	 *   Set the flag parameter. The flag indicates whether this method should
	 *   check for file existence and display a confirmation dialog if it exists.
	 *   Usually, the flag is set to true, and only reset to false when
	 *   confirmed that the existing file may be overwritten, in which case
	 *   the file saving will be performed.
	 */
	public static void saveFile(ScreenCommand cmd, boolean confirmOverwrites)
	{
		// Save downloaded file, prompt for overwrites, if exists
		DataOutputStream out = null;
		FileConnection connection = null;
		try
		{
			FileContent content = (FileContent)cmd.data;

			// Check for reserved filenames
			if (App.isReservedName(content.name) || !isPlainFileName(content.name))
			{
				App.showError(1136, cmd.screen, false);
				return;
			}

			// Check if file exists on file system also
			// With no folder open yet (a save from a chat), the file goes to the first root.
			connection = openConnection((currentConnection==null?rootUrl + FileSystemRegistry.listRoots().nextElement():currentConnection.getURL()) + content.name, Connector.READ_WRITE);
			boolean exists = connection.exists();
			// When the file exists and confirmOverwrites is set, nothing is written. The confirm
			// command carries the same content, so a second call can pass false and overwrite.
			if (exists && confirmOverwrites)
			{
				// Prompt for overwrites (the file can only be saved if this
				// confirmation command is executed)
				connection.close();
				App.showConfirm(App.currentScreen(), MXit.getStringById(1015) + content.name, new ScreenCommand(343, 4, 3, (short) 119, cmd.data));
				return;
			}

			else
			{
				// Truncate the file if it overwrites an existing one
				if (exists)
				{
					// Truncating to zero ensures that a shorter new file leaves no tail of the old
					// bytes.
					connection.truncate(0);
				}
				else
				{
					// Create it if it does not exist
					connection.create();
				}
			}


			// Write the bytes of the file content
			out = connection.openDataOutputStream();
			out.write(content.data);

			// Refresh the file browser screen
			if (currentFolder != null)
				currentFolder.reload();

			// Go back to file browser
			navigateTo(cmd, 3);
			return;
		}
		catch (SecurityException s)
		{
			App.showError(1114, cmd.screen, false);
		}
		catch (Exception e)
		{
			App.showError(1113, cmd.screen, false);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
				closeConnection(connection);
			}
			catch (Exception ee)
			{
				// Errors while closing are ignored
			}
		}
	}



	/**
	 * Break off file browser navigation, and display the file
	 * browser view.  Remembers then the file position if returning.
	 * @param cmd Position ScreenCommand launched from.
	 * @param mode Navigation mode (1, 2, 3, 5 or 6); it decides the
	 *   commands offered by the file browser view.
	 */
	public static void navigateTo(ScreenCommand cmd, int mode)
	{
		try
		{
			ItemScreen posScreen;
			// Modes 5 and 6 always return to the command's screen. The other modes use the
			// navigator's current screen, unless it is busy.
			if (mode != 5 && mode != 6 && !App.busy)
			{
				posScreen = App.currentScreen();
			}
			else if (cmd.screen == null)
			{
				posScreen = App.mainScreen;
			}
			else
			{
				posScreen = cmd.screen.isMainMode()
						? cmd.screen.parent
						: cmd.screen;
			}

			// Create the file browser view, if need to
			if (rootScreen == null)
			{
				rootScreen = new ItemScreen(null, "/", 0, 48);
				rootScreen.registerScreen();
				cmdRename = new ScreenCommand(25, 1, 3, (short) 127);
				cmdDelete = new ScreenCommand(1250, 1, 3, (short) 134);


				// Preload the file browser nodes on first access
				if (currentFolder == null)
				{
					// Create the root node
					currentFolder = new FileNode(MXit.getStringById(67), null, null, rootScreen, 
							(getRootEntries() == null ? 2 : 1));


					// Build the chain of nodes leading to the recent folder
					if (MXit.lastUrl != null)
					{
						Vector v = new Vector();
						String previousNode = parentPath(MXit.lastUrl);
						// Parents are walked upward and inserted at the front, so v runs from the
						// outermost folder down to the recent folder.
						while (previousNode != null)
						{
							v.insertElementAt(previousNode, 0);
							previousNode = parentPath(previousNode);
						}
						v.addElement(MXit.lastUrl);

						FileNode lastNode = null;
						FileNode node = currentFolder;
						for (int i=0; i<v.size(); i++)
						{
							String parentPath = (String)v.elementAt(i);

							// Remove trailing slash
							String nodeName = parentPath;
							if (nodeName.endsWith("/"))
								nodeName = nodeName.substring(0, nodeName.length()-1);

							// Use folder name
							int index = nodeName.lastIndexOf('/');
							if (index != -1)
								nodeName = nodeName.substring(index+1, nodeName.length());

							// Each node is linked under the previous one. The deepest node becomes
							// currentFolder.
							FileNode parent = new FileNode(
									FileBrowser.toDisplayName(nodeName),
									parentPath, node, rootScreen, 0);

							lastNode = parent;
							node = parent;
						}

						if (lastNode != null)
							currentFolder = lastNode;
					}
				}

				// Expand the current directory
				currentFolder.setExpanded(true);

				// Load contents of current directory
				currentFolder.reload();
			}
			else
			{
				// List the current directory again: its files may have changed
				currentFolder.reload();
			}

			// Remove files related options
			rootScreen.clearCommands();

			// Remember the navigation mode
			rootScreen.data = new Integer(mode);

			// Re-arrange and configure commands
			switch (mode)
			{
				case 1:
					rootScreen.setParent(posScreen);

					// Back functionality (browsing for file, we require
					// easy way back)
					ScreenCommand.BACK.data = cmd.screen.data;

				// Case 1 has no break, so mode 1 also runs this case: it sets the parent again,
				// adds the navigate command and refreshes the menu.
				case 2:
					rootScreen.setParent(posScreen);
					rootScreen.addCommand(ScreenCommand.cmdNavigate);
					refreshMenu();
					break;

				case 3:
					rootScreen.setParent(posScreen);
					rootScreen.addCommand(ScreenCommand.cmdBrowse);
					refreshMenu();
					break;

				case 5:
				case 6:
					rootScreen.setParent(posScreen);
					rootScreen.addCommand(ScreenCommand.cmdNavigate);
					refreshMenu();
					break;

				default:
					break;
			}

			// Display the file browser
			App.canvas.show(rootScreen);
		}
		catch (SecurityException s)
		{
			// Releases potentially invalid file system root
			rootScreen = null;

			// Notify lack of authorization
			App.showError(1114, cmd.screen, false);
		}
		catch (Exception e)
		{
			rootScreen = null;
			App.showError(mode == 1
					? 1113
							: 1111, cmd.screen, false);
		}
	}

	
	public static void handleCommand(ScreenCommand cmd)
	{
		try
		{
			// The confirmed overwrite of a save
			if (cmd.id == 119)
			{
				saveFile(cmd, false);
				return;
			}
			FileNode node = (FileNode)rootScreen.getSelectedItem();
			if (node == null) return;
			// The new name from the file details form
			if (cmd.id == 46)
			{
				String name = cmd.screen.getLabel(413);
				if (App.isReservedName(name) || !isPlainFileName(name))
				{
					App.showError(1136, cmd.screen, false);
					return;
				}
				FileConnection connection = openConnection(node.path, Connector.READ_WRITE);
				connection.rename(name);
				closeConnection(connection);
				App.showPrevious();
				currentFolder.reload();
				return;
			}

			if (FileBrowser.isFolderPath(node.path))
			{
				// File system directory - expand it
				node.reload();
				refreshMenu();
			}
			else
			{
				// The whole file is read before the command is checked, even for delete. That is
				// why OutOfMemoryError is handled on its own below.
				FileContent content = new FileContent(readFileBytes(node.path), node.fileName);
				switch (cmd.id)
				{
					// Fire or Open on a file shows it (or installs a skin or emoticon pack)
					case 9:
					case 41:
					case 42:
					case 90:
						int code = content.display(rootScreen);
						if (code != -1) App.showError(code, null, false);
						break;
					case 127:
					{
						// Limit the proposed name to 32 characters, keeping the extension
						String name = content.name;
						if (name.length() > 32)
						{
							String extension = "";
							// An extension of 32 characters or more (with its dot) is not kept.
							if (content.name.lastIndexOf('.') > name.length() - 32)
								extension = content.name.substring(content.name.lastIndexOf('.'));
							// For example, with a 40 character name ending in ".jpeg", the first
							// 27 characters are kept and ".jpeg" is added, giving 32.
							name = name.substring(0, 32 - extension.length()) + extension;
						}
						ItemScreen form = new ItemScreen(rootScreen, 25, 49);
						form.addTextField(413, name, 32, MXit.getStoreLimit());
						form.addTextField(324, "", 256, MXit.getStoreLimit());
						FormItem field = form.findItemById(324);
						field.setFlag(true, 32);
						form.setStatusText(Long.toString(content.data.length) + MXit.getStringById(357));
						form.addCommand(ScreenCommand.cmdRenameOk);
						ScreenCommand.cmdRenameOk.data = content;
						App.canvas.show(form);
						break;
					}
					case 134:
						// Ask for confirmation before deleting
						App.showConfirm(rootScreen, App.formatText(634, node.fileName), new ScreenCommand(343, 4, 3, (short) 135));
						break;
					case 135:
					{
						FileConnection connection = openConnection(node.path, Connector.READ_WRITE);
						// An exception from delete skips the reload; the connection is closed anyway.
						try
						{
							connection.delete();
						}
						finally
						{
							closeConnection(connection);
						}
						currentFolder.reload();
						break;
					}
					case 179:
						App.fileSender.send(content);
						return;
					default:
						return;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			App.showError(1112, cmd.screen, false);
		}
		catch (SecurityException s)
		{
			App.showError(1114, cmd.screen.parent, false);
		}
		catch (Throwable t)
		{
			App.showError(1111, cmd.screen, false);
		}
	}


	/**
	 * Updates the file browser menu.
	 */
	public static void refreshMenu()
	{
		rootScreen.removeCommandsByType(50);

		// Remove file related command buttons
		rootScreen.removeCommand(ScreenCommand.cmdSearch);
		rootScreen.removeCommand(ScreenCommand.cmdEdit);
		rootScreen.removeCommand(ScreenCommand.cmdSave);
		rootScreen.removeCommand(ScreenCommand.BACK);
		rootScreen.removeCommand(ScreenCommand.cmdSend);
		rootScreen.removeCommand(cmdRename);
		rootScreen.removeCommand(cmdDelete);

		if (rootScreen == null || rootScreen.data == null)
			return;

		FileNode node = (FileNode)rootScreen.getSelectedItem();

		// data holds the navigation mode that navigateTo stored as an Integer.
		int navmode = ((Integer)rootScreen.data).intValue();

		// Common back operation
		if (navmode == 1)
		{
			// Show back on any sub-folder level, and with no row selected
			if (node == null || node.parent == null
					|| (node.parent.kind != 2
							&& node.parent.kind != 1))
			{
				rootScreen.addCommand(ScreenCommand.BACK);
			}

			App.canvas.refresh(rootScreen);
			return;
		}


		// Back returns to the screen the browser was opened from
		rootScreen.addCommand(ScreenCommand.BACK);

		// Filesystem of file browser related open operations
		if (node == null)
			return;

		rootScreen.removeCommand(ScreenCommand.cmdClose);

		if (navmode == 2
				|| navmode == 6)
		{
			// If a folder
			if (FileBrowser.isFolderPath(node.path) || node.kind == 2
					|| node.kind == 1)
			{
				rootScreen.addCommand(ScreenCommand.cmdClose);
			}

			else
			{
				// Details and delete are allowed for all file types (the browser has nothing to save)
				if (App.supportsSearch())
					rootScreen.addCommand(ScreenCommand.cmdSearch);

				rootScreen.addCommand(cmdRename);
				rootScreen.addCommand(cmdDelete);

				if (node.category == 21)
				{
					rootScreen.addCommand(ScreenCommand.cmdEdit);
				}

				else if (node.category == 23)
				{
					rootScreen.addCommand(ScreenCommand.cmdEdit);
				}
			}
		}

		if (navmode == 5
				|| navmode == 6)
		{
			// If a folder
			if (FileBrowser.isFolderPath(node.path) || node.kind == 2
					|| node.kind == 1)
			{
				rootScreen.addCommand(ScreenCommand.cmdClose);
			}

			else
			{
				// Any file may be sent
				if (MXit.canSendImages)
					rootScreen.addCommand(ScreenCommand.cmdSend);
			}
		}

		// Refresh screen to display updated menu
		App.canvas.refresh(rootScreen);
	}
}
