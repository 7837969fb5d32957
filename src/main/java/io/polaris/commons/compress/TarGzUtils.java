/*
 * Builds and extracts tar archives and gzip-compressed tar archives with Apache Commons Compress.
 * The public write overloads default the charset to UTF-8, open the target file or take the
 * caller's stream, and stack a buffer, an optional gzip layer and a tar stream. They then call one
 * of three private writeTar helpers, which add entries from in-memory byte arrays, from a list of
 * files relative to a base directory, or from a whole directory tree walked by addTarEntry.
 * Reading runs the other way: the private readTar walks a tar stream, optionally wrapped in gzip,
 * and hands each file entry's name and bytes to a consumer. The extract-to-folder overloads supply
 * a consumer that writes each entry under the target folder and refuses names that resolve outside
 * it.
 */
package io.polaris.commons.compress;

import io.polaris.core.function.ExecutableWithArgs2;
import io.polaris.core.io.IO;
import io.polaris.core.tuple.Tuple2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * tar / tar.gz 读写工具类
 *
 */
@SuppressWarnings("DuplicatedCode")
public class TarGzUtils {

	/**
	 * This and each charset-less overload below it down to writeTar(OutputStream, File) only fix
	 * the charset to UTF-8 and forward to the matching Charset overload.
	 */
	public static void writeTarGzip(File tarFile, Iterable<Tuple2<String, byte[]>> contents) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, tarFile, contents);
	}

	public static void writeTarGzip(File tarFile, File baseDir, Iterable<File> srcFiles) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, tarFile, baseDir, srcFiles);
	}

	public static void writeTarGzip(File tarFile, File srcDir) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, tarFile, srcDir);
	}

	public static void writeTarGzip(OutputStream out, Iterable<Tuple2<String, byte[]>> contents) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, out, contents);
	}

	public static void writeTarGzip(OutputStream out, File baseDir, Iterable<File> srcFiles) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, out, baseDir, srcFiles);
	}

	public static void writeTarGzip(OutputStream out, File srcDir) throws IOException {
		writeTarGzip(StandardCharsets.UTF_8, out, srcDir);
	}

	public static void writeTar(File tarFile, Iterable<Tuple2<String, byte[]>> contents) throws IOException {
		writeTar(StandardCharsets.UTF_8, tarFile, contents);
	}

	public static void writeTar(File tarFile, File baseDir, Iterable<File> srcFiles) throws IOException {
		writeTar(StandardCharsets.UTF_8, tarFile, baseDir, srcFiles);
	}

	public static void writeTar(File tarFile, File srcDir) throws IOException {
		writeTar(StandardCharsets.UTF_8, tarFile, srcDir);
	}

	public static void writeTar(OutputStream out, Iterable<Tuple2<String, byte[]>> contents) throws IOException {
		writeTar(StandardCharsets.UTF_8, out, contents);
	}

	public static void writeTar(OutputStream out, File baseDir, Iterable<File> srcFiles) throws IOException {
		writeTar(StandardCharsets.UTF_8, out, baseDir, srcFiles);
	}

	public static void writeTar(OutputStream out, File srcDir) throws IOException {
		writeTar(StandardCharsets.UTF_8, out, srcDir);
	}

	public static void writeTarGzip(Charset charset, File tarFile, Iterable<Tuple2<String, byte[]>> contents)
			throws IOException {
		// FileOutputStream creates or truncates tarFile. The delegate already closes this stream
		// through its wrapper chain, and the second close from this try has no effect.
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTarGzip(charset, out, contents);
		}
	}

	/**
	 * 生成 tar.gz 文件，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param tarFile 文件路径，非空
	 * @param srcFiles 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTarGzip(Charset charset, File tarFile, File baseDir, Iterable<File> srcFiles)
			throws IOException {
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTarGzip(charset, out, baseDir, srcFiles);
		}
	}

	/**
	 * 生成 tar.gz 文件，仅包含指定文件夹中的内容
	 * @param charset 字符集，非空
	 * @param tarFile 文件路径，非空
	 * @param srcDir 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTarGzip(Charset charset, File tarFile, File srcDir) throws IOException {
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTarGzip(charset, out, srcDir);
		}
	}

	/**
	 * 生成 tar.gz 文件，未指定文件路径，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param contents 文件名称: 相对路径，内容
	 * @throws IOException IO异常
	 */
	public static void writeTarGzip(Charset charset, OutputStream out, Iterable<Tuple2<String, byte[]>> contents)
			throws IOException {
		// The resources close innermost first. The tar stream closes, then gzip writes its
		// trailer, then the buffer flushes and closes out, so the caller's stream is closed on
		// return. A null charset falls back to UTF-8 even though the doc asks for non-null.
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (GzipCompressorOutputStream gz = new GzipCompressorOutputStream(bos)) {
				try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gz,
						(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
					writeTar(tar, contents);
				}
			}
		}
	}

	/**
	 * 生成 tar.gz 文件，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param srcFiles 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTarGzip(Charset charset, OutputStream out, File baseDir, Iterable<File> srcFiles)
			throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (GzipCompressorOutputStream gz = new GzipCompressorOutputStream(bos)) {
				try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gz,
						(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
					writeTar(tar, baseDir, srcFiles);
				}
			}
		}
	}

	/**
	 * 生成 tar.gz 文件，仅包含指定文件夹中的内容
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param srcDir 文件夹，非空
	 * @throws IOException IO异常
	 */
	public static void writeTarGzip(Charset charset, OutputStream out, File srcDir) throws IOException {
		// The check runs before any wrapper is created, so a non-directory srcDir throws without
		// writing to out or closing it.
		if (!srcDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (GzipCompressorOutputStream gz = new GzipCompressorOutputStream(bos)) {
				try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gz,
						(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
					// The absolute srcDir is used as the base, so entry names are relative to the
					// folder and leave out its own name. For example, srcDir /data/logs and file
					// /data/logs/a/b.txt give the name "/a/b.txt".
					writeTar(tar, srcDir.getAbsoluteFile(), srcDir);
				}
			}
		}
	}

	/**
	 * 生成 tar文件，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param tarFile 文件路径，非空
	 * @param contents 文件名称: 相对路径，内容
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, File tarFile, Iterable<Tuple2<String, byte[]>> contents)
			throws IOException {
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTar(charset, out, contents);
		}
	}

	/**
	 * 生成 tar文件，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param tarFile 文件路径，非空
	 * @param srcFiles 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, File tarFile, File baseDir, Iterable<File> srcFiles) throws IOException {
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTar(charset, out, baseDir, srcFiles);
		}
	}

	/**
	 * 生成 tar文件，仅包含指定文件夹中的内容
	 * @param charset 字符集，非空
	 * @param tarFile 文件路径，非空
	 * @param srcDir 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, File tarFile, File srcDir) throws IOException {
		try (OutputStream out = new FileOutputStream(tarFile)) {
			writeTar(charset, out, srcDir);
		}
	}

	/**
	 * 生成 tar文件，未指定文件路径，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param contents 文件名称: 相对路径，内容
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, OutputStream out, Iterable<Tuple2<String, byte[]>> contents)
			throws IOException {
		// This is the same chain without the gzip layer. Closing the buffer closes the caller's
		// out.
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bos,
					(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
				writeTar(tar, contents);
			}
		}
	}

	/**
	 * 生成 tar文件，保持相对文件结构
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param srcFiles 目录，非空
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, OutputStream out, File baseDir, Iterable<File> srcFiles)
			throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bos,
					(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
				writeTar(tar, baseDir, srcFiles);
			}
		}
	}

	/**
	 * 生成 tar文件，仅包含指定文件夹中的内容
	 * @param charset 字符集，非空
	 * @param out 输出流，非空
	 * @param srcDir 文件夹，非空
	 * @throws IOException IO异常
	 */
	public static void writeTar(Charset charset, OutputStream out, File srcDir) throws IOException {
		// As in the gzip variant, a non-directory srcDir fails before out is touched.
		if (!srcDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bos,
					(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
				writeTar(tar, srcDir.getAbsoluteFile(), srcDir);
			}
		}
	}

	/**
	 * Writes one regular-file entry for each (name, bytes) pair, in iteration order. The names are
	 * used exactly as given, with no path rewriting.
	 */
	private static void writeTar(TarArchiveOutputStream tar, Iterable<Tuple2<String, byte[]>> contents)
			throws IOException {
		// LONGFILE_POSIX stores names longer than the classic 100-byte header field in PAX
		// headers. Without it, the library's default mode rejects such names.
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		for (Tuple2<String, byte[]> content : contents) {
			String name = content.getFirst();
			byte[] bytes = content.getSecond();
			final TarArchiveEntry entry = new TarArchiveEntry(name);
			// The size goes into the entry header, so it must be known before putArchiveEntry.
			// closeArchiveEntry then expects exactly that many bytes to have been written. A null
			// byte array fails here.
			entry.setSize(bytes.length);
			tar.putArchiveEntry(entry);
			tar.write(bytes);
			tar.flush();
			tar.closeArchiveEntry();
		}
		// finish writes the end-of-archive blocks but does not close the underlying streams.
		// Closing is left to the public caller's try blocks.
		tar.finish();
		tar.flush();
	}

	/**
	 * Directories in srcFiles are expanded recursively by addTarEntry. Each file's absolute path
	 * is expected to begin with baseDir's absolute path, because its entry name is the remainder
	 * after that prefix.
	 */
	private static void writeTar(TarArchiveOutputStream tar, File baseDir, Iterable<File> srcFiles) throws IOException {
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		for (File file : srcFiles) {
			addTarEntry(tar, baseDir, file);
		}
		tar.finish();
		tar.flush();
	}

	/**
	 * This helper differs from the other two only in that no flush follows finish. The callers'
	 * closing of the stream chain pushes out the remaining bytes.
	 */
	private static void writeTar(TarArchiveOutputStream tar, File baseDir, File srcDir) throws IOException {
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		addTarEntry(tar, baseDir, srcDir);
		tar.finish();
	}

	/**
	 * Recurses depth-first in listFiles order. Directories produce no entries of their own, so
	 * empty folders do not appear in the archive. Paths that are neither a directory nor a regular
	 * file are ignored.
	 */
	private static void addTarEntry(TarArchiveOutputStream tar, File baseDir, File srcFile) throws IOException {
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			// listFiles returns null when the directory cannot be read. That subtree is then
			// skipped silently rather than failing the whole archive.
			if (files == null) {
				return;
			}
			for (File file : files) {
				addTarEntry(tar, baseDir, file);
			}
		}
		else if (srcFile.isFile()) {
			// The name is the absolute path with baseDir's absolute path cut off the front. For
			// example, base /data (length 5) and file /data/x/y.txt give "/x/y.txt".
			String name = srcFile.getAbsolutePath().substring(baseDir.getAbsolutePath().length());
			// The File-based constructor takes the entry's size and modification time from the
			// file on disk. That is why no setSize is needed here, unlike the byte-array path.
			final TarArchiveEntry tarEntry = new TarArchiveEntry(srcFile, name);
			tar.putArchiveEntry(tarEntry);
			try (FileInputStream fis = new FileInputStream(srcFile)) {
				IO.copy(fis, tar);
			}
			tar.flush();
			tar.closeArchiveEntry();
		}
	}

	/**
	 * Like the write shortcuts, this and each read overload below it down to readTar(InputStream,
	 * consumer) only supply UTF-8.
	 */
	public static void readTarGz(File tarFile, File tarDir) throws IOException {
		readTarGz(StandardCharsets.UTF_8, tarFile, tarDir);
	}

	public static void readTarGz(InputStream tarFile, File tarDir) throws IOException {
		readTarGz(StandardCharsets.UTF_8, tarFile, tarDir);
	}

	public static void readTar(File tarFile, File tarDir) throws IOException {
		readTar(StandardCharsets.UTF_8, tarFile, tarDir);
	}

	public static void readTar(InputStream tarFile, File tarDir) throws IOException {
		readTar(StandardCharsets.UTF_8, tarFile, tarDir);
	}

	public static void readTarGz(File tarFile, ExecutableWithArgs2<String, InputStream> consumer) throws IOException {
		readTarGz(StandardCharsets.UTF_8, tarFile, consumer);
	}

	public static void readTarGz(InputStream tarFile, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		readTarGz(StandardCharsets.UTF_8, tarFile, consumer);
	}

	public static void readTar(File tarFile, ExecutableWithArgs2<String, InputStream> consumer) throws IOException {
		readTar(StandardCharsets.UTF_8, tarFile, consumer);
	}

	public static void readTar(InputStream tarFile, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		readTar(StandardCharsets.UTF_8, tarFile, consumer);
	}

	/**
	 * 解压 tar.gz 文件到指定文件夹
	 * @param charset 字符集，非空
	 */
	public static void readTarGz(Charset charset, File tarFile, File tarDir) throws IOException {
		// The folder is created if needed and then checked again. If creation fails, or a plain
		// file already sits at that path, the method throws before the archive is opened.
		if (!tarDir.isDirectory()) {
			tarDir.mkdirs();
		}
		if (!tarDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		// Every non-directory entry is written as a file under tarDir by writeFile.
		readTarGz(charset, tarFile, (name, input) -> writeFile(tarDir, name, input));
	}

	/**
	 * 解压 tar.gz 文件到指定文件夹
	 * @param charset 字符集，非空
	 */
	public static void readTarGz(Charset charset, InputStream tarFile, File tarDir) throws IOException {
		// This makes the same create-then-verify check on the target folder as the File-based
		// overload.
		if (!tarDir.isDirectory()) {
			tarDir.mkdirs();
		}
		if (!tarDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		readTarGz(charset, tarFile, (name, input) -> writeFile(tarDir, name, input));
	}

	/**
	 * 解压 tar 文件到指定文件夹
	 * @param charset 字符集，非空
	 */
	public static void readTar(Charset charset, File tarFile, File tarDir) throws IOException {
		if (!tarDir.isDirectory()) {
			tarDir.mkdirs();
		}
		if (!tarDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		readTar(charset, tarFile, (name, input) -> writeFile(tarDir, name, input));
	}

	/**
	 * 解压 tar 文件到指定文件夹
	 * @param charset 字符集，非空
	 */
	public static void readTar(Charset charset, InputStream tarFile, File tarDir) throws IOException {
		if (!tarDir.isDirectory()) {
			tarDir.mkdirs();
		}
		if (!tarDir.isDirectory()) {
			throw new IOException("请指定文件夹");
		}
		readTar(charset, tarFile, (name, input) -> writeFile(tarDir, name, input));
	}

	/**
	 * 解压 tar.gz 文件，交给处理函数
	 * @param charset 字符集，非空
	 * @param tarFile 文件，非空
	 * @param consumer 处理函数，非空，文件名称：文件内容
	 * @throws IOException IO异常
	 */
	public static void readTarGz(Charset charset, File tarFile, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		// The file stream opened here is closed when the delegate returns or throws.
		try (FileInputStream fis = new FileInputStream(tarFile)) {
			readTarGz(charset, fis, consumer);
		}
	}

	/**
	 * 解压 tar.gz 文件，交给处理函数
	 * @param charset 字符集，非空
	 * @param tarFile 输入流，非空
	 * @param consumer 处理函数，非空，文件名称：文件内容
	 * @throws IOException IO异常
	 */
	public static void readTarGz(Charset charset, InputStream tarFile,
			ExecutableWithArgs2<String, InputStream> consumer) throws IOException {
		// Gzip is decoded first and the tar stream reads from it. Closing the tar stream also
		// closes gz and, through it, the caller's input stream.
		try (GzipCompressorInputStream gz = new GzipCompressorInputStream(tarFile)) {
			try (TarArchiveInputStream tar = new TarArchiveInputStream(gz,
					(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
				readTar(tar, consumer);
			}
		}
	}

	/**
	 * 解压 tar 文件，交给处理函数
	 * @param charset 字符集，非空
	 * @param tarFile 文件，非空
	 * @param consumer 处理函数，非空，文件名称：文件内容
	 * @throws IOException IO异常
	 */
	public static void readTar(Charset charset, File tarFile, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		try (FileInputStream fis = new FileInputStream(tarFile)) {
			readTar(charset, fis, consumer);
		}
	}

	/**
	 * 解压 tar 文件，交给处理函数
	 * @param charset 字符集，非空
	 * @param tarFile 输入流，非空
	 * @param consumer 处理函数，非空，文件名称：文件内容
	 * @throws IOException IO异常
	 */
	public static void readTar(Charset charset, InputStream tarFile, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		// Entry names are decoded with the charset, with UTF-8 when it is null. This must match
		// the charset used when the archive was written, or non-ASCII names come out garbled.
		try (TarArchiveInputStream tar = new TarArchiveInputStream(tarFile,
				(charset == null ? StandardCharsets.UTF_8 : charset).name())) {
			readTar(tar, consumer);
		}
	}

	private static void writeFile(File tarDir, String name, InputStream input) throws IOException {
		// The name comes from the archive and may contain ".." segments, so it is resolved before
		// it is trusted.
		File file = new File(tarDir, name);
		// 拒绝解压到目标文件夹之外的条目
		String dirPath = tarDir.getCanonicalPath() + File.separator;
		// The canonical forms resolve ".." and links. The appended separator stops a sibling such
		// as /out-old from passing as inside /out. For example, "../x" under /out becomes /x and
		// is rejected.
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("非法的条目路径：" + name);
		}
		// The path check guarantees the file lies strictly under tarDir, so there is a parent to
		// create. That parent is tarDir itself or a subfolder the archive never listed as a
		// directory entry.
		final File parentFile = file.getParentFile();
		if (!parentFile.isDirectory()) {
			parentFile.mkdirs();
		}
		if (!parentFile.isDirectory()) {
			throw new IOException("目录不存在且无法创建：" + parentFile.getAbsolutePath());
		}
		// An existing file at the same path is overwritten. Later duplicate names in the archive
		// replace earlier ones.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			IO.copy(input, fos);
		}
	}

	/**
	 * 读取并处理 tar 文件
	 * @param tar TAR 输入流
	 * @param consumer 条目处理函数
	 * @throws IOException 如果遇到问题
	 */
	private static void readTar(TarArchiveInputStream tar, ExecutableWithArgs2<String, InputStream> consumer)
			throws IOException {
		// The consumer receives the tar stream itself, and it yields only the current entry's
		// bytes before reporting end of stream. The consumer must read what it needs before
		// returning, because getNextEntry skips past any unread remainder.
		ArchiveEntry entry;
		while ((entry = tar.getNextEntry()) != null) {
			// Directory entries are dropped. writeFile creates the folders it needs from each
			// file's parent path.
			if (entry.isDirectory()) {
				continue;
			}
			String name = entry.getName();
			try {
				consumer.execute(name, tar);
			}
			catch (IOException e) {
				// IOExceptions pass through unchanged. Any other exception from the consumer is
				// wrapped, so callers only ever deal with IOException, and iteration stops at the
				// first failure.
				throw e;
			}
			catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

}
