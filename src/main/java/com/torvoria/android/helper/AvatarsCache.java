/*
 * Stores avatar images as files under the app's cache directory and reads them back as byte
 * arrays. The single instance is created by setup and then fetched with getInstance, which returns
 * null until setup has run. Both cacheAvatar and getCachedAvatar turn an identifier into a
 * directory and a file name. They keep the resulting path inside the cache directory with
 * isWithin, and lock on the shared cache directory object so that this instance never runs a read
 * and a write at the same time.
 */
package com.torvoria.android.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Avatars cache
 */
public class AvatarsCache {

	/**
	 * Single shared instance, set only by the first setup call.
	 */
	private static AvatarsCache instance = null;

	private File cache = null;

	private AvatarsCache(Context context) {
		this.cache = context.getCacheDir();
		Logger.getInstance().println("Cache", "Cache dir: " + cache.getAbsolutePath());
		Logger.getInstance().println("Cache", "Started Avatars Cache manager");
	}

	/**
	 * Call once to create the cache
	 * @param context Context providing the cache directory.
	 * @return The cache instance.
	 */
	public static AvatarsCache setup(Context context) {
		// Later calls ignore their context and return the first instance.
		if (instance == null) {
			instance = new AvatarsCache(context);
		}

		return instance;
	}

	public static AvatarsCache getInstance() {
		return instance;
	}

	/**
	 * Canonical paths resolve '..' and links before comparing, so a name such as '../x' that
	 * escapes base fails the check. The added separator stops a sibling such as 'cache2' from
	 * matching 'cache', and it also makes a target equal to base fail. A path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Gets a cached avatar
	 * @param identifier Must contain '/' and, before the first '/', '@'; the part before '/' is
	 *        split on '@' into file name and directory name.
	 * @return The cached bytes, or null if not available.
	 */
	public byte[] getCachedAvatar(String identifier) {
		byte[] buf = null;

		if (identifier != null && identifier.contains("/") && identifier.split("/")[0].contains("@")) {
			// Example: 'img@dir/rest' gives imagePart 'img@dir' and elems ['img','dir'], so the
			// file read is <cache>/dir/img.
			String imagePart = identifier.split("/")[0];
			String[] elems = imagePart.split("@");

			// Same lock as in cacheAvatar, so a read never overlaps a write made through this
			// instance.
			synchronized(this.cache) {
				File cachedDir = new File(this.cache, elems[1]);

				// Both the directory and the file inside it must stay within the cache; otherwise
				// the lookup is reported as a cache miss.
				if (!isWithin(this.cache, cachedDir) || !isWithin(cachedDir, new File(cachedDir, elems[0]))) {
					Logger.getInstance().println("Cache", "No cached avatar for " + identifier);
				} else if (!cachedDir.exists()) {
					Logger.getInstance().println("Cache", "No cached avatar for " + identifier);
				} else {
					File cachedFile = new File(cachedDir, elems[0]);
					if (!cachedFile.exists()) {
						Logger.getInstance().println("Cache", "No cached avatar for " + identifier);
					} else {
						try {
							InputStream is = new FileInputStream(cachedFile);

							long length = cachedFile.length();
							// A larger file cannot fit in one Java array, so buf stays null and
							// the method returns null.
							if (length <= Integer.MAX_VALUE) {
								buf = new byte[(int) length];
								int offset = 0;
								// read may return fewer bytes than asked for, so the loop repeats
								// until the buffer is full or the stream ends. A file that ends
								// early raises IOException, and the method returns null.
								while (offset < buf.length) {
									int read = is.read(buf, offset, buf.length - offset);
									if (read < 0) {
										break;
									}
									offset += read;
								}

								if (offset < buf.length) {
									throw new IOException("Could not completely read file " + cachedFile.getName());
								}

								is.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return null;
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
			}
		}

		// Null for a malformed identifier, a path outside the cache, a missing directory or file,
		// or any read error.
		return buf;
	}

	/**
	 * Caches an avatar
	 * @param identifier Must contain '/' and, before the first '/', '@'; the part before '/' is
	 *        split on '@' into file name and directory name.
	 * @return true if the avatar was written to the cache.
	 */
	public boolean cacheAvatar(String identifier, byte[] buf) {
		boolean result = false;

		if (identifier != null && identifier.contains("/") && identifier.split("/")[0].contains("@")) {
			String imagePart = identifier.split("/")[0];
			// Same split as in getCachedAvatar: the file name comes before '@' and the directory
			// after it.
			String[] elems = imagePart.split("@");

			synchronized(this.cache) {
				File cachedDir = new File(this.cache, elems[1]);

				if (!isWithin(this.cache, cachedDir) || !isWithin(cachedDir, new File(cachedDir, elems[0]))) {
					Logger.getInstance().println("Cache", "Couldn't cache avatar for " + identifier);
					return result;
				}

				// mkdir creates only this one level directly under the cache directory; the second
				// exists check below catches a failed mkdir.
				if (!cachedDir.exists()) {
					cachedDir.mkdir();
				}

				if (!cachedDir.exists()) {
					Logger.getInstance().println("Cache", "Couldn't cache avatar for " + identifier);
				} else {
					File cachedFile = new File(cachedDir, elems[0]);
					if (cachedFile.exists()) {
						Logger.getInstance().println("Cache", "Avatar already cached for " + identifier);
						// An existing file of the same byte length is taken as the same image and
						// kept, and the method returns false. Only a change in length rewrites the
						// file.
						if (cachedFile.length() == buf.length) {
							return result;
						}
						else {
							Logger.getInstance().println("Cache", "  -- Sizes of images are different, replacing cached file");
						}
					}
					try {
						// FileOutputStream truncates an existing file, so a replaced avatar leaves
						// no old trailing bytes.
						FileOutputStream fos = new FileOutputStream(cachedFile);
						fos.write(buf);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return result;
					} catch (IOException e) {
						e.printStackTrace();
						return result;
					}
					// True only after write, flush and close have all succeeded.
					result = true;
				}
			}
		}

		return result;
	}
}
