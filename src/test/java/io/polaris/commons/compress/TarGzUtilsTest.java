/*
 * Exercises TarGzUtils round trips. Archives are built either from in-memory name and byte pairs
 * or from files under a temporary folder, written to a File or an OutputStream, and either plain
 * tar or gzip-compressed. They are then read back through a callback that gets each entry's name
 * and stream, or extracted into a folder. Results are compared as sorted name-to-text maps, so
 * entry order never matters. Other tests check refusals: non-folder sources or targets, entries
 * escaping the target, callback failures, and names in a non-default charset.
 */
package io.polaris.commons.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.polaris.core.io.IO;
import io.polaris.core.tuple.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarGzUtilsTest {

	/**
	 * JUnit supplies a fresh directory for each test, so files written by one test never reach
	 * another.
	 */
	@TempDir
	Path tmp;

	/**
	 * The name is 5 + 30×4 + 4 = 129 characters, longer than the 100-byte name field of a classic
	 * tar header, so reading it back whole checks long-name handling.
	 */
	private static final String LONG_NAME = "deep/" + String.join("", Collections.nCopies(30, "abcd")) + ".txt";

	private static List<Tuple2<String, byte[]>> contents() {
		return Arrays.asList(new Tuple2<>("a.txt", bytes("alpha")), new Tuple2<>(LONG_NAME, bytes("long")));
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Creating the parents first lets nested paths such as "src/sub/y.txt" be written in one call.
	 */
	private File write(String relative, String text) throws IOException {
		Path path = tmp.resolve(relative);
		Files.createDirectories(path.getParent());
		return Files.write(path, bytes(text)).toFile();
	}

	/** Reads every file under dir into relative name (with '/') : text. */
	private static Map<String, String> tree(File dir) throws IOException {
		// A TreeMap keeps keys sorted, so assertEquals compares contents regardless of the order
		// Files.walk visits them.
		Map<String, String> map = new TreeMap<>();
		Files.walk(dir.toPath()).filter(Files::isRegularFile).forEach(p -> {
			try {
				// Replacing the platform separator with '/' makes keys match the expected maps on
				// Windows too.
				map.put(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'),
						new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			}
			catch (IOException e) {
				// forEach cannot throw checked exceptions, so the IOException is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		});
		return map;
	}

	private static void collect(Map<String, String> into, String name, InputStream in) throws IOException {
		// Drains the entry stream fully into memory without closing it, then decodes the bytes as
		// UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IO.copy(in, out);
		into.put(name, new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> expectedContents() {
		Map<String, String> expected = new TreeMap<>();
		expected.put("a.txt", "alpha");
		expected.put(LONG_NAME, "long");
		return expected;
	}

	private Map<String, String> expectedSource() {
		Map<String, String> expected = new TreeMap<>();
		expected.put("x.txt", "x");
		expected.put("sub/y.txt", "y");
		return expected;
	}

	/**
	 * Builds src/x.txt and src/sub/y.txt; expectedSource holds the same files named relative to
	 * src.
	 */
	private File sourceFolder() throws IOException {
		write("src/x.txt", "x");
		write("src/sub/y.txt", "y");
		return tmp.resolve("src").toFile();
	}

	@Test
	void tarGzipOfContentsToFileIsReadByCallback() throws IOException {
		File archive = tmp.resolve("c.tar.gz").toFile();
		TarGzUtils.writeTarGzip(archive, contents());
		Map<String, String> read = new TreeMap<>();
		TarGzUtils.readTarGz(archive, (name, in) -> collect(read, name, in));
		assertEquals(expectedContents(), read);
	}

	@Test
	void tarOfContentsToStreamIsReadByCallback() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TarGzUtils.writeTar(out, contents());
		Map<String, String> read = new TreeMap<>();
		TarGzUtils.readTar(new ByteArrayInputStream(out.toByteArray()), (name, in) -> collect(read, name, in));
		assertEquals(expectedContents(), read);
	}

	@Test
	void tarGzipOfFilesUnderBaseExtractsFromFile() throws IOException {
		File base = sourceFolder();
		File archive = tmp.resolve("f.tar.gz").toFile();
		// Passing the directory "sub" brings in its contents, named relative to base, giving
		// "sub/y.txt". The target out/new does not exist yet, so extraction must create it.
		TarGzUtils.writeTarGzip(archive, base, Arrays.asList(new File(base, "x.txt"), new File(base, "sub")));
		File target = tmp.resolve("out/new").toFile();
		TarGzUtils.readTarGz(archive, target);
		assertEquals(expectedSource(), tree(target));
	}

	@Test
	void tarOfFilesUnderBaseExtractsFromStream() throws IOException {
		File base = sourceFolder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only "sub" is listed, so x.txt must be absent after extraction.
		TarGzUtils.writeTar(out, base, Collections.singletonList(new File(base, "sub")));
		File target = tmp.resolve("out").toFile();
		TarGzUtils.readTar(new ByteArrayInputStream(out.toByteArray()), target);
		assertEquals(Collections.singletonMap("sub/y.txt", "y"), tree(target));
	}

	@Test
	void tarGzipOfFolderToStreamExtractsFromStream() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Entries are named relative to the folder itself, so "src" does not appear in any name.
		TarGzUtils.writeTarGzip(out, sourceFolder());
		File target = tmp.resolve("out").toFile();
		TarGzUtils.readTarGz(new ByteArrayInputStream(out.toByteArray()), target);
		assertEquals(expectedSource(), tree(target));
	}

	@Test
	void tarOfFolderToFileExtractsFromFile() throws IOException {
		File archive = tmp.resolve("d.tar").toFile();
		TarGzUtils.writeTar(archive, sourceFolder());
		File target = tmp.resolve("out").toFile();
		TarGzUtils.readTar(archive, target);
		assertEquals(expectedSource(), tree(target));
	}

	@Test
	void folderWritersRefuseNonFolderBeforeWriting() throws IOException {
		File notFolder = write("plain.txt", "p");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(IOException.class, () -> TarGzUtils.writeTarGzip(out, notFolder));
		assertThrows(IOException.class, () -> TarGzUtils.writeTar(out, notFolder));
		// An empty stream shows that both writers reject the plain file before writing any bytes.
		assertEquals(0, out.size());
	}

	@Test
	void extractionRefusesPlainFileAsFolder() throws IOException {
		File archive = tmp.resolve("c.tar").toFile();
		TarGzUtils.writeTar(archive, contents());
		File notFolder = write("plain.txt", "p");
		// The plain file stands where an output folder is required; both readers must raise
		// IOException.
		assertThrows(IOException.class, () -> TarGzUtils.readTar(archive, notFolder));
		assertThrows(IOException.class, () -> TarGzUtils.readTarGz(archive, notFolder));
	}

	@Test
	void extractionRefusesEntriesOutsideFolder() throws IOException {
		File target = tmp.resolve("out").toFile();
		// "../evil.txt" climbs into tmp itself. "../out2/evil.txt" resolves to tmp/out2, whose
		// path string starts with tmp/out, so a plain prefix comparison alone would let it
		// through.
		for (String name : Arrays.asList("../evil.txt", "../out2/evil.txt")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TarGzUtils.writeTarGzip(out, Collections.singletonList(new Tuple2<>(name, bytes("evil"))));
			assertThrows(IOException.class,
					() -> TarGzUtils.readTarGz(new ByteArrayInputStream(out.toByteArray()), target));
		}
		// Neither rejected entry may leave anything on disk outside the target.
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
		assertFalse(Files.exists(tmp.resolve("out2")));
	}

	@Test
	void callbackExceptionArrivesAsIOException() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TarGzUtils.writeTar(out, contents());
		// The callback throws an unchecked exception; assertSame then requires this exact instance
		// as the cause of the IOException.
		IllegalStateException failure = new IllegalStateException("boom");
		IOException thrown = assertThrows(IOException.class,
				() -> TarGzUtils.readTar(new ByteArrayInputStream(out.toByteArray()), (name, in) -> {
					throw failure;
				}));
		assertSame(failure, thrown.getCause());
	}

	@Test
	void namesInGivenCharsetComeBackUnchanged() throws IOException {
		// The GBK name comes back unchanged only because the same charset is given to both the
		// writer and the reader. The content bytes stay UTF-8, matching how collect decodes them.
		Charset gbk = Charset.forName("GBK");
		String name = "目录/文件.txt";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TarGzUtils.writeTarGzip(gbk, out, Collections.singletonList(new Tuple2<>(name, bytes("中文"))));
		Map<String, String> read = new TreeMap<>();
		TarGzUtils.readTarGz(gbk, new ByteArrayInputStream(out.toByteArray()), (n, in) -> collect(read, n, in));
		assertEquals(Collections.singletonMap(name, "中文"), read);
	}

}
