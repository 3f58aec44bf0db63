/*
 * Stand-in for the outside crypto library (stubs/, see README): hands on to the JDK.
 */
package cfca.sadk.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileHelper {

	private FileHelper() {
	}

	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
