import java.io.IOException;

/**
 * A row of the file browser: one file or folder. Kind 1 is the root over the named device folders,
 * kind 2 the root over the file system roots, 0 any other node. Folder paths end in "/"; the ".."
 * row stands for the folder above.
 */
public final class FileNode extends FormItem
{
	/** Category by FileContent.getExtensionIndex: chat log 23, skin 24, image 21, audio 22. */
	private static final int[] CATEGORIES = { 0, 23, 24, 21, 22 };

	public String path;
	public String fileName;
	public int kind;
	public int category;
	public FileNode parent;
	private ItemScreen screen;

	public FileNode(String display, String path, FileNode parentNode, ItemScreen screen, int kind)
	{
		super(2, display);
		this.path = path;
		this.parent = parentNode;
		this.screen = screen;
		this.kind = kind;
		// The search starts at length - 2, so a folder's trailing "/" is kept in its own name. For
		// example, "a/docs/" gives "docs/", and a path with no other "/" is used whole.
		fileName = path == null ? display : path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
		category = CATEGORIES[FileContent.getExtensionIndex(fileName)];
	}

	/**
	 * Lists this folder into the screen, which it then shows as the current folder.
	 */
	public final void reload() throws IOException
	{
		// For the ".." row, parent is the folder being listed, so the folder above it is
		// parent.parent.
		if ("..".equals(path) && parent.parent != null)
		{
			parent.parent.reload();
			return;
		}
		String[][] entries;
		if (path == null && kind == 1)
		{
			entries = FileBrowser.getRootEntries();
		}
		else
		{
			// A fresh connection, so that listDirectory opens the full path
			FileBrowser.resetConnection();
			// If this throws, the screen keeps its old rows and the current folder is unchanged,
			// because nothing has been cleared yet.
			entries = FileBrowser.listDirectory(path);
		}
		screen.clearItems();
		for (int i = 0; i < entries.length; i++)
		{
			String name = entries[i][1];
			// A child's path is this folder's path plus its name. The ".." row and entries under a
			// root (path null) keep the bare name.
			screen.addItem(new FileNode(entries[i][0], "..".equals(name) || path == null ? name : path + name, this, screen, 0));
		}
		FileBrowser.currentFolder = this;
		FileBrowser.refreshMenu();
		screen.refresh();
	}
}
