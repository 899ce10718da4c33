package indexing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * A data file and the channel it is read through; the channel is opened when
 * first asked for, and again after it was closed.
 */
public class FileWrapper {
	protected File fFile;
	protected FileChannel fChannel;

	public FileWrapper(File file) {
		fFile = file;
	}

	public FileWrapper(String fileName) {
		this(new File(fileName));
	}

	/** The name of the file, without its directory */
	public String getFileName() {
		return fFile.getName();
	}

	public synchronized FileChannel getFileChannel() throws IOException {
		if (fChannel == null || !fChannel.isOpen()) {
			fChannel = new RandomAccessFile(fFile, "r").getChannel();
		}
		return fChannel;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof FileWrapper) && getFileName().equals(((FileWrapper) o).getFileName());
	}

	@Override
	public int hashCode() {
		return getFileName().hashCode();
	}
}
