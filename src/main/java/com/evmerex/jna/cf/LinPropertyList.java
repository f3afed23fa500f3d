package com.evmerex.jna.cf;

import com.evmerex.jna.LibraryFinder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * JNA mapping of a C property-list library in which every node is an opaque Pointer. Nodes from
 * plist_new_*, plist_copy or plist_from_* belong to the caller until plist_free is called or the
 * node is handed to a parent container.
 */
public interface LinPropertyList extends Library {
	/**
	 * Loaded once, when the interface is first used. If the library cannot be found here, every
	 * call through INSTANCE fails.
	 */
	public static final LinPropertyList INSTANCE = LibraryFinder.getLPLLib();

	/**
	 * Node type codes returned by plist_get_node_type and accepted by plist_set_type; the numbers
	 * must match the native enum order.
	 */
	interface plist_type {
		public static final int PLIST_BOOLEAN = 0;
		public static final int PLIST_UINT = 1;
		public static final int PLIST_REAL = 2;
		public static final int PLIST_STRING = 3;
		public static final int PLIST_ARRAY = 4;
		public static final int PLIST_DICT = 5;
		public static final int PLIST_DATE = 6;
		public static final int PLIST_DATA = 7;
		public static final int PLIST_KEY = 8;
		/**
		 * Returned for nodes that match no other type, so a caller should check for it before
		 * reading a value.
		 */
		public static final int PLIST_NONE = 9;
	}

	/**
	 * All functions (plist_new_*) to create new node structures of a
	 * specific node type. When there is no memory left to allocate the
	 * node structure the return value is NULL.
	 *
	 * @return a node of the given type
	 */
	public Pointer plist_new_dict();

	/**
	 * The returned node is empty and owned by the caller until it is appended or set into a
	 * parent.
	 */
	public Pointer plist_new_array();

	/**
	 * JNA converts the Java String to a NUL-terminated C string for the call; a string containing
	 * NUL is cut short there.
	 */
	public Pointer plist_new_string(String val);

	/**
	 * Booleans travel as a byte: 0 means false and any other value means true.
	 */
	public Pointer plist_new_bool(byte val);

	/**
	 * C takes this value as unsigned 64 bits, so negative Java longs stand for values above
	 * Long.MAX_VALUE.
	 */
	public Pointer plist_new_uint(long val);

	public Pointer plist_new_real(double val);

	/**
	 * The String is converted to C bytes, so length counts those bytes, and binary data with zero
	 * bytes cannot pass through a String intact.
	 */
	public Pointer plist_new_data(String val, long length);

	/**
	 * Seconds and microseconds are separate C ints; usec should stay within 0..999999.
	 */
	public Pointer plist_new_date(int sec, int usec);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Frees a node and all it's associated resources. If a parent node is
	 * given its children will be freed recursively.
	 *
	 * @param plist
	 *            node to de-allocate, or NULL
	 */
	public void plist_free(Pointer plist);

	/**
	 * Creates a copy of a node (and it's children) of the given node.
	 *
	 * @param plist
	 *            the node to copy
	 * @return copy of the given node
	 */
	public Pointer plist_copy(Pointer plist);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Returns the current size of a PLIST_ARRAY type node.
	 *
	 * @param node
	 *            the node to calculate its array size
	 */
	public int plist_array_get_size(Pointer node);

	/**
	 * Get the nth element of a PLIST_ARRAY node.
	 *
	 * @param node
	 *            the node of type PLIST_ARRAY
	 * @param n
	 *            the index of the item to get. Range is[0, array_size[
	 *
	 * @return the nth element or NULL if node is not of type PLIST_ARRAY
	 */
	public Pointer plist_array_get_item(Pointer node, int n);

	/**
	 * Get the index of an PLIST_ARRAY item
	 *
	 * @param node
	 *            the node of type PLIST_ARRAY to set
	 * @return the index of the item
	 */
	public int plist_array_get_item_index(Pointer node);

	/**
	 * Set the nth element of an array. The old element at index n will be freed
	 * if set.
	 *
	 * @param node
	 *            the node of type PLIST_ARRAY to set
	 * @param item
	 *            the new item to set at index n
	 * @param n
	 *            the index of the item to set. valid range is [0,
	 *            array_size[
	 */
	public void plist_array_set_item(Pointer node, Pointer item, int n);

	/**
	 * Append a new item at the end of an array.
	 *
	 * @param node
	 *            the node to append the item to. Must be of type PLIST_ARRAY
	 * @param item
	 *            the item to append to the array
	 */
	public void plist_array_append_item(Pointer node, Pointer item);

	/**
	 * Insert a new item at position n into the array.
	 *
	 * @param node
	 *            the node to insert the item to. Must be of type PLIST_ARRAY
	 * @param item
	 *            the item to insert to the array
	 * @param n
	 *            the index of the item to set. valid range is [0, array_size[
	 */
	public void plist_array_insert_item(Pointer node, Pointer item, int n);

	/**
	 * Removes the nth item from the array.
	 *
	 * @param node
	 *            the node to remove the item from. Must be of type PLIST_ARRAY
	 * @param n
	 *            the index of the item to remove. valid range is [0,
	 *            array_size[
	 */
	public void plist_array_remove_item(Pointer node, int n);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Returns the current size of a PLIST_DICT type node.
	 *
	 * @param node
	 *            the node to calculate its size
	 */
	public int plist_dict_get_size(Pointer node);

	/**
	 * Create a new pointer pointer array to store the iterator data.
	 *
	 * @param node
	 *            the node of type PLIST_DICT
	 * @param iter
	 *            pointer to a plist_dict_iter (void pointer) that will be
	 *            allocated
	 */
	public void plist_dict_new_iter(Pointer node, PointerByReference iter);

	/**
	 * Advances the dict iterator created with plist_dict_new_iter().
	 *
	 * @see plist_dict_new_iter
	 * @param node
	 *            the node of type PLIST_DICT
	 * @param iter
	 *            pointer to the iterator (void pointer)
	 * @param key
	 *            pointer to a string that will be stored in the key that the
	 *            next item points to, or NULL if end was reached
	 * @param val
	 *            pointer to the next value, or NULL
	 *
	 */
	public void plist_dict_next_item(Pointer node, Pointer iter, PointerByReference key, PointerByReference val);

	/**
	 * Get the current (last accessed) key string of a dictionary
	 *
	 * @param node
	 *            the node of type PLIST_DICT
	 * @param key
	 *            the key string pointer
	 */
	public void plist_dict_get_item_key(Pointer node, PointerByReference key);

	/**
	 * Look up a specified <key> in a dictionary node and return the according
	 * node.
	 *
	 * @param node
	 *            the dict node to look in
	 * @param key
	 *            the key of the node to look for
	 * @return the according node or NULL if the node does not exist
	 */
	public Pointer plist_dict_get_item(Pointer node, String key);

	/**
	 * Set item identified by a given <key> string in a dictionary node.
	 *
	 * @param node
	 *            the dict node to add/set the item to
	 * @param key
	 *            identifying the item to be set
	 * @param item
	 *            the item to set
	 */
	public void plist_dict_set_item(Pointer node, String key, Pointer item);

	/**
	 * Insert an item into a dictionary.
	 *
	 * @param node
	 *            the dict node to insert the item into
	 * @param key
	 *            identifying the item to be inserted
	 * @param item
	 *            the item to insert
	 */
	public void plist_dict_insert_item(Pointer node, String key, Pointer item);

	/**
	 * Removes a specified item from a node of type PLIST_DICT.
	 *
	 * @param node
	 *            the node to remove the item from
	 * @param key
	 *            identifying the item to be removed
	 */
	public void plist_dict_remove_item(Pointer node, String key);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Get the parent of a node.
	 *
	 * @param node
	 *            the node to get the parent of
	 * @return the parent node up the tree
	 */
	public Pointer plist_get_parent(Pointer node);

	/**
	 * Get the node type.
	 *
	 * @param node
	 *            the node to get type from
	 * @return the node type
	 */
	public int plist_get_node_type(Pointer node);

	/**
	 * Get the key value of a PLIST_KEY node.
	 *
	 * @param node
	 *            the node of type PLIST_KEY
	 * @param val
	 *            pointer to store the key value
	 */
	public void plist_get_key_val(Pointer node, PointerByReference val);

	/**
	 * Get the string value of a PLIST_STRING node.
	 *
	 * @param node
	 *            the node of type PLIST_STRING
	 * @param val
	 *            pointer to store the string value
	 */
	public void plist_get_string_val(Pointer node, PointerByReference val);

	/**
	 * Get the boolean value of a PLIST_BOOLEAN node.
	 *
	 * @param node
	 *            the node of type PLIST_BOOLEAN
	 * @param val
	 *            pointer to store the boolean value
	 */
	public void plist_get_bool_val(Pointer node, ByteBuffer val);

	/**
	 * Get the integer value of a PLIST_UINT node.
	 *
	 * @param node
	 *            the node of type PLIST_UINT
	 * @param val
	 *            pointer to store the integer value
	 */
	@Deprecated
	public void plist_get_uint_val(Pointer node, LongByReference val);

	/**
	 * Get the integer value of a PLIST_UINT node.
	 *
	 * @param node
	 *            the node of type PLIST_UINT
	 * @param val
	 *            pointer to store the integer value
	 */
	public void plist_get_uint_val(Pointer node, LongBuffer val);

	/**
	 * Get the real value of a PLIST_REAL node.
	 *
	 * @param node
	 *            the node of type PLIST_REAL
	 * @param val
	 *            pointer to store the real value
	 */
	@Deprecated
	public void plist_get_real_val(Pointer node, DoubleByReference val);

	/**
	 * Get the real value of a PLIST_REAL node.
	 *
	 * @param node
	 *            the node of type PLIST_REAL
	 * @param val
	 *            pointer to store the real value
	 */
	public void plist_get_real_val(Pointer node, DoubleBuffer val);

	/**
	 * Get the data value of a PLIST_DATA node.
	 *
	 * @param node
	 *            the node of type PLIST_DATA
	 * @param val
	 *            pointer to store the PLIST_DATA value (private data
	 *            container)
	 * @param length
	 *            a pointer to the size of the PLIST_DATA container
	 */
	@Deprecated
	public void plist_get_data_val(Pointer node, PointerByReference val, LongByReference length);

	/**
	 * Get the data value of a PLIST_DATA node.
	 *
	 * @param node
	 *            the node of type PLIST_DATA
	 * @param val
	 *            pointer to store the PLIST_DATA value (private data
	 *            container)
	 * @param length
	 *            a pointer to the size of the PLIST_DATA container
	 */
	public void plist_get_data_val(Pointer node, PointerByReference val, LongBuffer length);

	/**
	 * Get the unix time value (seconds and microseconds) of a PLIST_DATE node.
	 *
	 * @param node
	 *            the node of type PLIST_DATE
	 * @param sec
	 *            pointer to store the timestamp seconds value
	 * @param usec
	 *            pointer to store the timestamp microseconds value
	 */
	@Deprecated
	public void plist_get_date_val(Pointer node, IntByReference sec, IntByReference usec);

	/**
	 * Get the unix time value (seconds and microseconds) of a PLIST_DATE node.
	 *
	 * @param node
	 *            the node of type PLIST_DATE
	 * @param sec
	 *            pointer to store the timestamp seconds value
	 * @param usec
	 *            pointer to store the timestamp microseconds value
	 */
	public void plist_get_date_val(Pointer node, IntBuffer sec, IntBuffer usec);

	/**
	 * Set the type of a node
	 *
	 * @param node
	 *            the node to set the type for
	 */
	public void plist_set_type(Pointer node, int type);

	/**
	 * Set the key value of a PLIST_KEY node. If there was a key previously set
	 * it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_KEY
	 * @param val
	 *            pointer to store the key value
	 */
	@Deprecated
	public void plist_set_key_val(Pointer node, Pointer val);

	/**
	 * Set the key value of a PLIST_KEY node. If there was a key previously set
	 * it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_KEY
	 * @param val
	 *            pointer to store the key value
	 */
	public void plist_set_key_val(Pointer node, String val);

	/**
	 * Set the string value of a PLIST_STRING node. If there was a string
	 * previously set it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_STRING
	 * @param val
	 *            pointer to the string value
	 */
	@Deprecated
	public void plist_set_string_val(Pointer node, Pointer val);

	/**
	 * Set the string value of a PLIST_STRING node. If there was a string
	 * previously set it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_STRING
	 * @param val
	 *            pointer to the string value
	 */
	public void plist_set_string_val(Pointer node, String val);

	/**
	 * Set the boolean value of a PLIST_BOOLEAN node.
	 *
	 * @param node
	 *            the node of type PLIST_BOOLEAN
	 * @param val
	 *            the boolean value
	 */
	public void plist_set_bool_val(Pointer node, byte val);

	/**
	 * Set the integer value of a PLIST_UINT node.
	 *
	 * @param node
	 *            the node of type PLIST_UINT
	 * @param val
	 *            the integer value
	 */
	public void plist_set_uint_val(Pointer node, long val);

	/**
	 * Set the real value of a PLIST_REAL node.
	 *
	 * @param node
	 *            the node of type PLIST_REAL
	 * @param val
	 *            the real value
	 */
	public void plist_set_real_val(Pointer node, double val);

	/**
	 * Set the data value of a PLIST_DATA node. If there was any data previously
	 * set it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_DATA
	 * @param val
	 *            private data container pointer
	 * @param length
	 *            the size of the PLIST_DATA container
	 */
	@Deprecated
	public void plist_set_data_val(Pointer node, Pointer val, long length);

	/**
	 * Set the data value of a PLIST_DATA node. If there was any data previously
	 * set it will be freed.
	 *
	 * @param node
	 *            the node of type PLIST_DATA
	 * @param val
	 *            private data container pointer
	 * @param length
	 *            the size of the PLIST_DATA container
	 */
	public void plist_set_data_val(Pointer node, String val, long length);

	/**
	 * Set the unix time value (seconds and microseconds) of a PLIST_DATE node.
	 *
	 * @param node
	 *            the node of type PLIST_DATE
	 * @param sec
	 *            time stamp seconds value
	 * @param usec
	 *            time stamp microseconds value
	 */
	public void plist_set_date_val(Pointer node, int sec, int usec);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Exports a node's plist XML representation to string. It is up to the user
	 * to free the allocated memory.
	 *
	 * @param plist
	 *            the node to be exported
	 * @param plist_xml
	 *            pointer to a char array, will be allocated by this function
	 */
	@Deprecated
	public void plist_to_xml(Pointer plist, PointerByReference plist_xml, IntByReference length);

	/**
	 * Exports a node's plist XML representation to string. It is up to the user
	 * to free the allocated memory.
	 *
	 * @param plist
	 *            the node to be exported
	 * @param plist_xml
	 *            pointer to a char array, will be allocated by this function
	 */
	public void plist_to_xml(Pointer plist, PointerByReference plist_xml, IntBuffer length);

	/**
	 * Exports a node's binary plist representation to a string. It is up to the
	 * user to free the allocated memory.
	 *
	 * @param plist
	 *            the node to be exported
	 * @param plist_bin
	 *            pointer to a char array, will be allocated by this function
	 */
	@Deprecated
	public void plist_to_bin(Pointer plist, PointerByReference plist_bin, IntByReference length);

	/**
	 * Exports a node's binary plist representation to a string. It is up to the
	 * user to free the allocated memory.
	 *
	 * @param plist
	 *            the node to be exported
	 * @param plist_bin
	 *            pointer to a char array, will be allocated by this function
	 */
	public void plist_to_bin(Pointer plist, PointerByReference plist_bin, IntBuffer length);

	/**
	 * Imports a node's plist XML representation from a string.
	 *
	 * @param plist_xml
	 *            pointer to a valid XML representation
	 * @param length
	 *            length of the given plist_xml
	 */
	@Deprecated
	public void plist_from_xml(Pointer plist_xml, int length, PointerByReference plist);

	/**
	 * Imports a node's plist XML representation from a string.
	 *
	 * @param plist_xml
	 *            pointer to a valid XML representation
	 * @param length
	 *            length of the given plist_xml
	 */
	public void plist_from_xml(String plist_xml, int length, PointerByReference plist);

	/**
	 * Imports a node's binary plist representation from a string.
	 *
	 * @param plist_bin
	 *            pointer to a char array
	 * @param length
	 *            length of the given plist_bin
	 */
	@Deprecated
	public void plist_from_bin(Pointer plist_bin, int length, PointerByReference plist);

	/**
	 * Imports a node's binary plist representation from a string.
	 *
	 * @param plist_bin
	 *            pointer to a char array
	 * @param length
	 *            length of the given plist_bin
	 */
	public void plist_from_bin(String plist_bin, int length, PointerByReference plist);

	// ---------------------------------------------------------------------------------------------

	/**
	 * Access a value by given path.
	 *
	 * @param plist
	 *            the root node of the property tree
	 * @param length
	 *            amount of elements/path length
	 * @param args
	 *            path elements as strings (dictionary keys) or integers (array
	 *            indexes) - can be mixed
	 */
	public Pointer plist_access_path(Pointer plist, int length, Object... args);

	/**
	 * Compare the value of the given nodes.
	 *
	 * @param node_l
	 *            left node
	 * @param node_r
	 *            right node
	 * @return TRUE if values of nodes are equal, FALSE otherwise If the node
	 *         types are not equal or both are structured (dict or array) this
	 *         function returns always FALSE.
	 */
	public byte plist_compare_node_value(Pointer node_l, Pointer node_r);

	// ---------------------------------------------------------------------------------------------

	public class pplist_t extends PointerByReference {
		/**
		 * Returns the raw node held by this reference; it is null until a native call has written
		 * one.
		 */
		public Pointer getPList() {
			return this.getValue();
		}

		/**
		 * Reads the type each time, so the result follows any plist_set_type call made since.
		 */
		public int getType() {
			return INSTANCE.plist_get_node_type(this.getValue());
		}

		/**
		 * Returns "" on any failure, such as a null result pointer or a node that is not a
		 * PLIST_STRING. That makes a failure look the same as a real empty string.
		 */
		public String getString() {
			try {
				PointerByReference pbr = new PointerByReference();
				// The library allocates the C string it writes into pbr; it is freed once read.
				INSTANCE.plist_get_string_val(this.getValue(), pbr);
				// Reads from offset 0 up to the first NUL, in the platform's default encoding.
				String value = pbr.getValue().getString(0);
				Native.free(Pointer.nativeValue(pbr.getValue()));
				return value;
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * Returns -9999 on any failure. Because the native value is unsigned, a stored value can
		 * produce that same bit pattern, so the sentinel cannot be told apart from real data.
		 */
		public long getLong() {
			try {
				// Only the first slot is read. The native call writes one 64-bit value at position
				// 0, and get() then reads that position.
				LongBuffer lbr = LongBuffer.allocate(16);
				INSTANCE.plist_get_uint_val(this.getValue(), lbr);
				// Unsigned values above Long.MAX_VALUE come back negative here; for example 2^63
				// reads as Long.MIN_VALUE.
				return lbr.get();
			} catch (Exception e) {
				return -9999;
			}
		}
	}
}
