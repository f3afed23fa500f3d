/*
 * Turns a PList tree into binary property-list bytes, optionally gzip-compressed, and returns them
 * in a ByteBuffer. serialize first walks the tree to count objects, which fixes the byte width of
 * object references. It then writes the header and each object recursively, recording each
 * object's byte offset and its index in a shared list, and finally writes the offset table and
 * trailer from that list and map. Containers write references to their children before the
 * children themselves, so an element's reference and its offset-table slot are the same position
 * in objectList. Equal elements are written once and share one reference.
 */
package com.evmerex.util.plist;

import com.evmerex.util.Base64;
import com.evmerex.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a {@link PList} in the binary property list format ("bplist00").
 */
public class BinaryPListSerializer implements PListSerializer<ByteBuffer> {
	/**
	 * Reads a property list from a fixed file, prints how many milliseconds one uncompressed
	 * serialize call takes, and writes the resulting bytes to another fixed file.
	 */
	public static void main(String[] args) throws IOException {
		BinaryPListSerializer bpls = new BinaryPListSerializer();

		PList plist = JPListUtil
				.buildPList(new File(
						"/Users/devuser/Development/working/tmp-plist/x.plist"));

		long l = System.currentTimeMillis();
		ByteBuffer bb = bpls.serialize(plist);

		System.out.println(System.currentTimeMillis() - l);
		FileUtil.writeFile("/Users/devuser/test0.plist", bb.array());
	}

	/**
	 * Low-nibble values for one-byte markers whose high nibble is 0: NULL gives 0x00, FALSE 0x08
	 * and TRUE 0x09.
	 */
	public static final int NULL = 0x00;

	public static final int TRUE = 9;

	public static final int FALSE = 8;

	/**
	 * Elements in reference order: an element's index here is the object reference other objects
	 * write for it, and writeTrailer emits offsets in this same order, so index 0 must be the
	 * root.
	 */
	private List<PElement> objectList;

	/**
	 * Byte offset of each written element from the start of the output, header included; keyed by
	 * the elements' equals and hashCode, so equal elements share one entry and are written once.
	 */
	private Map<PElement, Integer> objectMap = new LinkedHashMap<PElement, Integer>();

	/**
	 * Object count from the pre-pass in getRefCount; it sets the byte width of every object
	 * reference and is the object count in the trailer.
	 */
	private int refCount;

	public BinaryPListSerializer() {
		this.objectList = new ArrayList<PElement>();
	}

	@Override
	public ByteBuffer serialize(PList plist) {
		return this.serialize(plist, false);
	}

	public ByteBuffer serialize(PList plist, boolean compress) {
		try {
			// Nothing is kept from an earlier call on this serializer.
			this.objectList.clear();
			this.objectMap.clear();
			// The pre-pass fills objectList only to count objects; the list is cleared again at
			// once so references are assigned in the order the writer visits elements, with the
			// root at index 0.
			this.refCount = this.getRefCount(plist.getValue());
			this.objectList.clear();

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gz = null;
			DataOutputStream out;
			if (compress) {
				// Offsets come from out.size(), which counts bytes before compression, so the
				// offset table describes the uncompressed stream.
				out = new DataOutputStream(gz = new GZIPOutputStream(bout));
			} else {
				out = new DataOutputStream(bout);
			}

			this.writeHeader(out);
			this.parseObjectTable(out, plist.getValue());
			this.writeTrailer(out);

			if (compress) {
				// Closing finishes the gzip stream and pushes its last bytes into bout; reading
				// bout before this would give a truncated stream.
				gz.close();
			}

			return ByteBuffer.wrap(bout.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();

			return null; /* Returns null if any error occurs */
		}
	}

	private void writeTrailer(DataOutputStream out) throws IOException {
		int offsetTableOffset = out.size();
		// Every object was written before this point, so the table's own start is the largest
		// offset and its byte size is wide enough for every entry; a table starting at 300 uses
		// 2-byte offsets.
		int offsetSize = this.getByteSize(out.size());

		for (PElement element : this.objectList) {
			int offset = this.objectMap.get(element);

			this.writeAlignedNumber(out, offset, offsetSize);
		}

		int refSize = this.getByteSize(this.refCount);
		// Puts the offset width in the second byte and the reference width in the low byte;
		// written as a long this gives six zero bytes followed by those two size bytes, e.g.
		// 0x0101 when both widths are 1.
		int refoff = (offsetSize << 8) | (refSize);
		int topLevel = 0x00;

		// Each field is an 8-byte big-endian value, so the trailer is 32 bytes; topLevel 0 names
		// the root, which parseObjectTable placed first in objectList.
		out.writeLong(refoff);
		out.writeLong(this.refCount);
		out.writeLong(topLevel);
		out.writeLong(offsetTableOffset);
	}

	private void writeHeader(DataOutputStream out) throws IOException {
		out.writeBytes("bplist00");
	}

	/**
	 * Counts the distinct elements under pElement depth-first, adding each to objectList; an
	 * element equal to one already listed counts 0. Containers count themselves plus their
	 * children, and dictionaries one KeyElement per key, so {a:1, b:1} gives 1 + 1 + 1 + 1 + 0 = 4
	 * if the two values compare equal.
	 */
	@SuppressWarnings("unchecked")
	private int getRefCount(PElement pElement) {
		PElementType vType = pElement == null ? PElementType.UNKNOWN
				: pElement.getType();
		int i = 0;

		if (this.objectList.contains(pElement))
			return 0;

		this.objectList.add(pElement);

		switch (vType) {
		case DICTIONARY:
			Map<String, PElement> map = ((DictionaryElement) pElement)
					.getValue();
			i += 1;
			for (Map.Entry<String, PElement> entry : map.entrySet()) {
				i += this.getRefCount(new KeyElement(entry.getKey()))
						+ this.getRefCount(entry.getValue());
			}

			break;
		case ARRAY:
			List<PElement> list = ((ArrayElement) pElement).getValue();
			i += 1;
			for (PElement value : list) {
				i += this.getRefCount(value);
			}

			break;
		default:
			i = 1;
			break;
		}
		return i;
	}

	/**
	 * Writes pElement unless an equal element already has an offset, recording where it starts;
	 * each branch lists the element if a container's reference pass has not, so its offset-table
	 * slot matches its reference. A null element is written as the NULL marker, and containers
	 * recurse through writeArray and writeDict.
	 */
	@SuppressWarnings("unchecked")
	private void parseObjectTable(DataOutputStream out, PElement pElement)
			throws IOException {
		PElementType vType = pElement == null ? PElementType.UNKNOWN
				: pElement.getType();

		switch (vType) {
		case DICTIONARY:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeDict(out, ((DictionaryElement) pElement).getValue());
			}
			break;
		case ARRAY:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeArray(out, ((ArrayElement) pElement).getValue());
			}
			break;
		case BOOLEAN:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writePrimitive(out, ((BooleanElement) pElement).getValue()
						.booleanValue() ? TRUE : FALSE);
			}
			break;
		case DATA:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				String data = ((DataElement) pElement).getValue();
				this.writeData(out, Base64.decode(data));
			}
			break;
		case DATE:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeDate(out, ((DateElement) pElement).getMacTime());
			}
			break;
		case INTEGER:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeInt(out, ((IntegerElement) pElement).getValue());
			}
		case KEY:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeString(out, ((StringElement) pElement).getValue());
			}
			break;
		case REAL:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				double d = ((RealElement) pElement).getValue().doubleValue();
				this.writeReal(out, d);
			}
			break;
		case STRING:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeString(out, ((StringElement) pElement).getValue());
			}
			break;
		case UID:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writeUid(out, ((UIDElement) pElement).getValue());
			}
			break;
		default:
			if (!this.objectMap.containsKey(pElement)) {
				if (!this.objectList.contains(pElement))
					this.objectList.add(pElement);
				this.objectMap.put(pElement, out.size());

				this.writePrimitive(out, NULL);
			}
			break;
		}
	}

	/**
	 * Puts the type code in the high nibble and ORs lo into the low nibble, e.g. setMarker(0xA, 3)
	 * is 0xA3; lo must be below 16 or it spills into the type bits.
	 */
	private int setMarker(int hi, int lo) {
		return (((hi << 4) & (0xF0)) | lo);
	}

	private void writePrimitive(DataOutputStream out, int primitive)
			throws IOException {
		out.writeByte(this.setMarker(0x0, primitive));
	}

	private void writeFill(DataOutputStream out) throws IOException {
		out.writeByte(this.setMarker(0x0, 0xF));
	}

	/**
	 * Picks the smallest power-of-two width holding the value's significant bytes and stores its
	 * exponent in the marker: 300 needs 2 bytes, exponent 1, so 0x11 then a 2-byte short. Negative
	 * values need 8 bytes and take the long branch.
	 */
	private void writeInt(DataOutputStream out, long value) throws IOException {
		int size = this.getTwoPower(this.getByteSize(value));

		out.writeByte(this.setMarker(0x1, size));

		if (size >= 3) {
			out.writeLong(value);
		} else if (size == 2) {
			out.writeInt((int) value);
		} else if (size == 1) {
			out.writeShort((int) value);
		} else if (size == 0) {
			out.writeByte((int) value);
		}
	}

	private void writeReal(DataOutputStream out, double value)
			throws IOException {
		// A value is written as a four-byte float only when the float holds it exactly.
		if ((float) value != value) { // use a double
			// Marker 0x23 flags an 8-byte double, 0x22 below a 4-byte float.
			out.writeByte(this.setMarker(0x2, 0x03));
			out.writeDouble(value);
		} else { // use a float
			out.writeByte(this.setMarker(0x2, 0x02));
			out.writeFloat((float) value);
		}
	}

	/**
	 * Marker 0x33 followed by the given time as an 8-byte double; the long input means no
	 * fractional seconds.
	 */
	private void writeDate(DataOutputStream out, long isoDate)
			throws IOException {
		out.writeByte(this.setMarker(0x3, 0x03));
		out.writeDouble(isoDate);
	}

	private void writeData(DataOutputStream out, byte[] data)
			throws IOException {
		int length = data == null ? 0 : data.length;

		// The count is the decoded byte length, not the length of the Base64 text.
		this.writeCount(out, 0x4, length);

		out.write(data);
	}

	private void writeString(DataOutputStream out, String value)
			throws IOException {
		int len = value == null ? 0 : value.length();
		// # chars is different from length of byte representation
		int alen = value == null ? 0 : value.getBytes("UTF-8").length;

		// Any character outside ASCII makes the UTF-8 length exceed the char count and selects
		// UTF-16, e.g. "é" has 1 char but 2 UTF-8 bytes.
		if (len != alen) {
			this.writeUnicodeString(out, value);
		} else {
			this.writeAsciiString(out, value);
		}
	}

	private void writeAsciiString(DataOutputStream out, String value)
			throws IOException {
		int length = value.length();

		this.writeCount(out, 0x5, length);

		out.write(value.getBytes());
	}

	private void writeUnicodeString(DataOutputStream out, String value)
			throws IOException {
		int length = value.length();

		this.writeCount(out, 0x6, length);

		// writeChars emits each char as two big-endian bytes after a count in chars, so "é"
		// becomes 0x61 0x00 0xE9.
		out.writeChars(value);
	}

	private void writeUid(DataOutputStream out, String uid) throws IOException {
		// The marker's low nibble is the length minus one, so a UID of 1 to 16 characters fits;
		// writeBytes keeps only the low byte of each char, e.g. a 2-char UID starts with 0x81.
		int length = uid.length() - 1;

		out.writeByte(this.setMarker(0x8, length));

		out.writeBytes(uid);
	}

	/**
	 * Writes the count, one reference per element, then the elements; unseen elements are appended
	 * to objectList so their index is fixed before parseObjectTable writes them. Each reference
	 * uses the width implied by refCount, e.g. 1 byte up to 255 objects.
	 */
	private void writeArray(DataOutputStream out, List<PElement> value)
			throws IOException {
		int length = value.size();
		this.writeCount(out, 0xA, length);

		for (PElement val : value) {
			int index = this.objectList.indexOf(val);
			if (index == -1) {
				this.objectList.add(val);
				index = this.objectList.size() - 1;
			}
			int size = this.getByteSize(this.refCount);
			this.writeAlignedNumber(out, index, size);
		}

		for (PElement val : value) {
			this.parseObjectTable(out, val);
		}
	}

	/**
	 * Layout is count, all key references, all value references, then key objects and value
	 * objects in the same order, so key i pairs with value i. Keys become new KeyElement objects
	 * found in objectList by equals.
	 */
	private void writeDict(DataOutputStream out,
			Map<String, PElement> pElementMap) throws IOException {
		this.writeCount(out, 0xD, pElementMap.size());

		for (String str : pElementMap.keySet()) {
			KeyElement key = new KeyElement(str);
			int index = this.objectList.indexOf(key);
			if (index == -1) {
				this.objectList.add(key);
				index = this.objectList.size() - 1;
			}
			int size = this.getByteSize(this.refCount);
			this.writeAlignedNumber(out, index, size);
		}

		for (PElement value : pElementMap.values()) {
			int index = this.objectList.indexOf(value);
			if (index == -1) {
				this.objectList.add(value);
				index = this.objectList.size() - 1;
			}
			int size = this.getByteSize(this.refCount);
			this.writeAlignedNumber(out, index, size);
		}

		for (String str : pElementMap.keySet()) {
			this.parseObjectTable(out, new KeyElement(str));
		}

		for (PElement value : pElementMap.values()) {
			this.parseObjectTable(out, value);
		}
	}

	/**
	 * Counts below 15 fit in the marker's low nibble; 15 and above set the nibble to 0xF and
	 * follow with an integer object, e.g. 20 array items give 0xAF 0x10 0x14.
	 */
	private void writeCount(DataOutputStream out, int hi, int length)
			throws IOException {
		if (length < 0xF) {
			out.writeByte(this.setMarker(hi, length));
		} else {
			out.writeByte(this.setMarker(hi, 0xF));
			// The count follows as an integer object, with its power-of-two size code.
			this.writeInt(out, length);
		}
	}

	/**
	 * Writes the low byteSize bytes of value most significant first, e.g. 0x1234 with width 2
	 * gives 0x12 0x34; higher bytes are dropped.
	 */
	private void writeAlignedNumber(DataOutputStream out, long value,
			int byteSize) throws IOException {
		for (int i = byteSize - 1; i >= 0; i--) {
			out.writeByte(((int) (value >> (8 * i))) & 0xFF);
		}
	}

	/**
	 * Ceiling of log base 2: 1 gives 0, 2 gives 1, 3 and 4 give 2, 5 to 8 give 3.
	 */
	private int getTwoPower(int size) {
		return (int) Math.ceil(Math.log(size) / Math.log(2));
	}

	/**
	 * Counts the bytes needed for the value's hex digits, rounding odd digit counts up: 255 is
	 * "ff" so 1, 256 is "100" so 2; 0 gives 1 and any negative value 8.
	 */
	private int getByteSize(long len) {
		int length = Long.toHexString(len).length();

		return (length / 2) + (length % 2 == 1 ? 1 : 0);
	}
}
