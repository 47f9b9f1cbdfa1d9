package com.mivirix.lib;

import android.content.Context;

import com.mivirix.core.Core;
import com.mivirix.tileland.full.R;
import com.mivirix.util.DoubleLinkedList;
import com.mivirix.util.StrUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * This class defines a generic Texture library which helps managing multiple
 * OpenGL ES textures. It can be used by also defining an arbitrary Android
 * resource id from where to load the texture library data.
 * </p>
 * 
 * 
 */
public final class TextureLib implements IReallocable, IDeferredLoadable {
	// Declaration of public structures

	/**
	 * This structure stores the data of a single OpenGL ES texture.
	 */
	public static final class TextureData {
		public int glId;
	}

	// Declaration of private structures

	/**
	 * This structure stores information about the current state of a single
	 * texture.
	 */
	private static final class TextureState {
		// Texture name
		public String name;
		// Android Resource ID
		public int resId;
		// Texture reference count
		public int refCount;
		// Readyness status
		public int ready;
		// Texture descriptor
		public TextureData texData;
	}

	// Data fields

	// Android context
	private Context mContext;
	// Texture state details
	private DoubleLinkedList<TextureState> mTexState;
	private DoubleLinkedList<TextureState>.Iterator mTexStateIt;
	// Texture identification numbers used for loading and unloading textures
	private int[] mId;
	// Texture load/unload transfer list
	private DoubleLinkedList<TextureState> mTransferList;
	private DoubleLinkedList<TextureState>.Iterator mTransferListIt;
	// Texture transfer request status
	private boolean mTransferRequested;

	// Public methods

	/**
	 * <p>
	 * Initializes this library, loading the texture database from the supplied
	 * Android resource ID. All textures defined in the library are marked as
	 * unloaded.
	 * </p>
	 * 
	 * @param context
	 *            Context used to access resources
	 * @param libFile
	 *            Android resource ID with the texture library data
	 * @throws IOException
	 *             when an invalid context is passed or when there is any error
	 *             reading the library file.
	 */
	public TextureLib(Context context, int libFile) throws IOException {
		// Validate context
		if (context == null) {
			throw new IOException("TextureLib: Invalid context");
		}

		// Store the context reference and initialize instance fields
		mContext = context;

		// Read the library data
		InputStream stream;
		DataInputStream dis;

		try {
			stream = context.getResources().openRawResource(libFile);
		} catch (Exception e) {
			throw new IOException("TextureLib: Cannot open InputStream");
		}

		try {
			dis = new DataInputStream(stream);
		} catch (Exception e) {
			stream.close();
			throw new IOException("TextureLib: Cannot open DataInputStream");
		}

		try {
			// Check file header
			if (dis.readInt() != 1213936805) {
				throw new IOException("Bad file magic");
			}
			if (dis.readInt() != 100) {
				throw new IOException("Bad file version");
			}
			mTexState = new DoubleLinkedList<TextureState>();
			mTexStateIt = mTexState.new Iterator();

			// Read number of textures
			int numElems = dis.readInt();

			// Deserialize textures
			for (int i = 0; i < numElems; i++) {
				TextureState ts = new TextureState();

				ts.texData = new TextureData();
				ts.name = StrUtil.ReadUTF8String(dis);
				// The resource ID is looked up by reflection on R.raw using the texture name, so
				// each name must match a raw resource exactly or construction fails with a generic
				// read error.
				ts.resId = R.raw.class.getDeclaredField(ts.name).getInt(R.raw.class);

				// Skips a 4-byte field per entry that this class does not use; the record layout
				// is name then four bytes.
				dis.skipBytes(4);
				ts.refCount = 0;
				ts.ready = 0;

				ts.texData.glId = 0;
				mTexState.push_back(ts);
			}
		} catch (IOException e) {
			throw new IOException("TextureLib: " + e.getMessage());
		} catch (Exception e) {
			throw new IOException("TextureLib: Error reading data file");
		} finally {
			// Both streams are closed on every path, including header and parsing failures.
			dis.close();
			stream.close();
		}

		// Initialize remaining instance fields
		mId = new int[1];
		mTransferList = new DoubleLinkedList<TextureState>();
		mTransferListIt = mTransferList.new Iterator();
		mTransferRequested = false;

		// Register itself to the Core reallocation chain
		Core.RegisterReallocable(this);
	}

	/**
	 * <p>
	 * This method frees the resources allocated by this instance and all
	 * textures loaded into the current OpenGL context.
	 * </p>
	 * 
	 * @param gl
	 *            A valid OpenGL ES object.
	 */
	public void destroy(GL10 gl) {
		// Unregister from the core reallocation chain
		Core.UnregisterReallocable(this);

		// Remove pending deferred transfers
		if (mTransferRequested) {
			Core.CancelDeferredTransfer(this);
		}

		// Delete all resident/loaded textures
		for (TextureState ts = mTexStateIt.first(); ts != null; ts = mTexStateIt
				.next()) {
			if (ts.refCount > 0) {
				deferredUnload(gl, ts);
			}
			ts.name = null;
			ts.texData = null;
		}

		// Release remaining data
		mTexState.destroy();
		mTexState = null;
		mTexStateIt.destroy();
		mTexStateIt = null;
		mTransferList.destroy();
		mTransferList = null;
		mTransferListIt.destroy();
		mTransferListIt = null;
		mContext = null;
		mId = null;
	}

	/**
	 * <p>
	 * This method requests loading of the texture with the specified name. If
	 * the texture is not currently loaded, the library requests the Core
	 * module to defer the texture loading. If the texture is already loaded
	 * the library just increases the reference count of the texture.
	 * </p>
	 * 
	 * @param name
	 *            A string with the texture name.
	 * @return If the supplied texture is found in the texture library, its
	 *         index is returned. Otherwise the method returns -1.
	 */
	public int loadTexture(String name) {
		int i = 0;
		TextureState ts = mTexStateIt.first();

		// Look for this texture name
		while (ts != null) {
			if (ts.name.compareTo(name) == 0) {
				break;
			}
			++i;
			ts = mTexStateIt.next();
		}

		// If there is no texture with this name, return
		if (ts == null) {
			return -1;
		}

		// If the texture is already resident increase its reference count
		if (ts.refCount > 0) {
			ts.refCount++;
		}
		// If the texture is not resident, prepare the loading process
		else {
			// ready counts pending direction: positive means load, negative means unload, and
			// deferredTransfer resets it to 0 once handled.
			ts.ready++;
			ts.refCount = 1;
			// The same texture can be queued more than once, for example by a load then unload
			// before the transfer runs; the net ready value decides what happens.
			mTransferList.push_back(ts);
			if (mTransferRequested == false) {
				Core.RequestDeferredTransfer(this);
				mTransferRequested = true;
			}
		}

		// The returned index is the position in the library list, which is the key later passed to
		// unloadTexture and getTexture.
		return i;
	}

	/**
	 * <p>
	 * This method tells the texture library that the texture associated to the
	 * specified index is no longer needed (its reference count is decreased).
	 * If the reference count goes to zero the texture is marked as ready for
	 * removal during the next global texture transfer iteration.
	 * </p>
	 * 
	 * @param texId
	 *            Texture index as returned by loadTexture.
	 */
	public void unloadTexture(int texId) {
		// elementAt is by position, so indices stay valid only because the library list is never
		// reordered after construction.
		int numTextures = mTexState.size();

		if ((texId < 0) || (texId >= numTextures)) {
			return;
		}

		TextureState ts = mTexState.elementAt(texId);

		// If the reference count is larger than 1, just decrease it.
		if (ts.refCount > 1) {
			ts.refCount--;
		}
		// Otherwise, prepare the removal process
		else {
			// Calling this when refCount is already 0 still decrements ready and queues an unload.
			ts.refCount = 0;
			ts.ready--;
			mTransferList.push_back(ts);
			if (mTransferRequested == false) {
				Core.RequestDeferredTransfer(this);
				mTransferRequested = true;
			}
		}
	}

	// Public methods inherited from IReallocable

	@Override
	public boolean reallocate(GL10 gl) {
		if (gl == null) {
			throw new IllegalArgumentException("TextureLib: Invalid GL10");
		}

		// Reallocate all resident textures
		for (TextureState ts = mTexStateIt.first(); ts != null; ts = mTexStateIt
				.next()) {
			// Only textures resident and not awaiting a transfer are recreated; pending ones are
			// handled by deferredTransfer instead.
			if ((ts.refCount > 0) && (ts.ready == 0)) {
				deferredLoad(gl, ts);
			}
		}

		return true;
	}

	// Public methods inherited from IDeferredLoadable

	@Override
	public boolean deferredTransfer(GL10 gl) {
		if (gl == null) {
			throw new IllegalArgumentException("TextureLib: Invalid GL10");
		}

		// Perform pending load and unload operations
		for (TextureState ts = mTransferListIt.first(); ts != null; ts = mTransferListIt
				.next()) {
			if (ts.ready > 0) {
				deferredLoad(gl, ts);
			} else if (ts.ready < 0) {
				deferredUnload(gl, ts);
			}
			// Resetting ready here means duplicate queue entries for the same texture act only
			// once.
			ts.ready = 0;
		}

		// Reset transfer status fields
		mTransferList.clear();
		// Cleared so the next load or unload request schedules a new transfer with Core.
		mTransferRequested = false;

		return true;
	}

	// Private methods

	private boolean deferredLoad(GL10 gl, TextureState ts) {
		// Generate new texture ID for this texture
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// mId is a shared one-element scratch array, so calls must not overlap.
		gl.glGenTextures(1, mId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mId[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		// Read texture data from the texture library file
		InputStream is;
		DataInputStream dis;
		int texFormat;
		int width, height;
		int widthPOT2, heightPOT2;
		ByteBuffer texData;

		try {
			is = mContext.getResources().openRawResource(ts.resId);
			dis = new DataInputStream(is);

			// Read texture description
			texFormat = dis.readInt();
			width = dis.readInt();
			height = dis.readInt();
			widthPOT2 = dis.readInt();
			heightPOT2 = dis.readInt();

			// Two bytes per pixel for both supported formats: a 64x32 image reads 4096 bytes.
			texData = ByteBuffer.allocate(width * height * 2);
			dis.readFully(texData.array(), 0, width * height * 2);
			texData.position(0);

			dis.close();
			is.close();
		} catch (Exception e) {
			throw new RuntimeException("TextureLib: Error loading texture "
					+ ts.name);
		}

		// Create the OpenGL texture from the texture data
		// -
		// A power-of-two sized texture is allocated first, then the image
		// data is uploaded into its top-left region with glTexSubImage2D.

		switch (texFormat) {
		case 0: // RGB565
			// Rows of 16-bit pixels need no padding, so unpack alignment is set to 1 to match the
			// tightly packed data.
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, widthPOT2,
					heightPOT2, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5,
					null);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, width, height,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, texData);
			break;
		case 1: // RGBA4444
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, widthPOT2,
					heightPOT2, 0, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_SHORT_4_4_4_4, null);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, width, height,
					GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4, texData);
			break;
		}

		// Store new texture ID
		ts.texData.glId = mId[0];

		return true;
	}

	private boolean deferredUnload(GL10 gl, TextureState ts) {
		// Delete texture ID for this texture
		mId[0] = ts.texData.glId;
		gl.glDeleteTextures(1, mId, 0);
		ts.texData.glId = 0;

		return true;
	}

	/**
	 * <p>
	 * This method returns a reference to the internal texture data structure
	 * the desired texture.
	 * </p>
	 * 
	 * @param texId
	 *            Texture index as returned by loadTexture.
	 * @return A reference to the texture structure, if the texture is loaded.
	 *         Otherwise the method returns null.
	 */
	public TextureData getTexture(int texId) {
		int numTextures = mTexState.size();
		TextureData texData;

		if ((texId < 0) || (texId >= numTextures)) {
			return null;
		}

		// Returns data only while referenced; a texture queued for loading is returned with glId
		// still 0 until the transfer runs.
		TextureState ts = mTexState.elementAt(texId);
		if (ts.refCount > 0) {
			texData = ts.texData;
		} else {
			texData = null;
		}

		return texData;
	}
}
