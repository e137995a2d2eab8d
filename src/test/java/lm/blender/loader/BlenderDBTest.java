/*
 * Writes minimal Blender files byte by byte, and reads a bundled default scene, to check the
 * structure catalogue (GlobalStructure) and the block database (BlenderDB). parse fills the
 * catalogue before the database, which decodes blocks through it. The tests then look blocks up by
 * old address or structure name and follow named fields across blocks.
 */
package lm.blender.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlenderDBTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** lit le fichier comme le fait BlenderLoader.load */
	static BlenderDB parse(BlenderLoader _loader, String _path) {
		BlenderDB db = new BlenderDB();
		// The catalogue is read first and then handed to the database parse, which decodes every
		// block through it.
		_loader.getGlobalStructure().parseBlendFile(_path, _loader);
		db.parseBlendFile(_path, _loader, _loader.getGlobalStructure());
		return db;
	}

	static void putPointer(ByteBuffer _buf, int _pointerSize, long _address) {
		if(_pointerSize == 8) {
			_buf.putLong(_address);
		} else {
			_buf.putInt((int)_address);
		}
	}

	/**
	 * Block header: the 4-byte code, the data length, the old address, the structure index and a
	 * count fixed at 1. The id must be exactly 4 bytes, hence "MA\0\0".
	 */
	static void putBlockHeader(ByteBuffer _buf, String _id, int _length, int _pointerSize,
			long _address, int _structIndex) {
		_buf.put(_id.getBytes()).putInt(_length);
		putPointer(_buf, _pointerSize, _address);
		_buf.putInt(_structIndex).putInt(1);
	}

	/**
	 * Zero-fills until the buffer position is a multiple of 4; an already aligned position writes
	 * nothing.
	 */
	static void pad(ByteBuffer _buf) {
		while(_buf.position() % 4 != 0) {
			_buf.put((byte)0);
		}
	}

	/**
	 * le plus petit fichier blender : un Material { float r; } et un bloc DATA
	 * qui pointe dessus
	 */
	File writeSmallestBlend(boolean _eightBytesLittleEndian, float _r) throws Exception {
		int pointerSize = _eightBytesLittleEndian ? 8 : 4;
		ByteBuffer buf = ByteBuffer.allocate(512).order(
				_eightBytesLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

		// "-" with "v" marks 8-byte little-endian pointers and "_" with "V" marks 4-byte
		// big-endian ones, as the first test asserts through getPointerSize and getLittleEndian.
		buf.put((_eightBytesLittleEndian ? "BLENDER-v248" : "BLENDER_V248").getBytes());
		putBlockHeader(buf, "MA\0\0", 4, pointerSize, 0x1000, 1);
		buf.putFloat(_r);
		// Typed as Link (structure 0) but holding a single pointer, pointerSize bytes instead of
		// Link's 2 * pointerSize, so the loader has to read it as Link4.
		putBlockHeader(buf, "DATA", pointerSize, pointerSize, 0x2000, 0);
		putPointer(buf, pointerSize, 0x1000);

		// The length field follows the 4-byte code, so its offset is kept and patched once the
		// catalogue size is known.
		int lengthAt = buf.position() + 4;
		putBlockHeader(buf, "DNA1", 0, pointerSize, 0x3000, 0);
		int start = buf.position();
		buf.put("SDNANAME".getBytes()).putInt(3).put("*next\0*prev\0r\0".getBytes());
		pad(buf);
		buf.put("TYPE".getBytes()).putInt(3).put("Link\0Material\0float\0".getBytes());
		pad(buf);
		buf.put("TLEN".getBytes()).putShort((short)(2 * pointerSize)).putShort((short)4)
				.putShort((short)4);
		pad(buf);
		buf.put("STRC".getBytes()).putInt(2);
		// Each structure is a type index, a field count, then type and name index pairs: Link
		// (type 0) gets Link *next and Link *prev, and the next line gives Material (type 1) one
		// field, float r.
		buf.putShort((short)0).putShort((short)2).putShort((short)0).putShort((short)0)
				.putShort((short)0).putShort((short)1);
		buf.putShort((short)1).putShort((short)1).putShort((short)2).putShort((short)2);
		// Patches the DNA1 length with the bytes written from SDNA on; the absolute putInt leaves
		// the position where ENDB goes.
		buf.putInt(lengthAt, buf.position() - start);
		buf.put("ENDB".getBytes());

		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(buf.array(), 0, buf.position());
		out.close();
		return file;
	}

	@Test
	public void onePointerDataBlockIsALink4WhateverThePointerSizeAndByteOrder() throws Exception {
		for(boolean eightBytesLittleEndian : new boolean[] { true, false }) {
			String path = writeSmallestBlend(eightBytesLittleEndian, 0.25f).getPath();
			BlenderLoader loader = new BlenderLoader();
			BlenderDB db = parse(loader, path);

			assertEquals(eightBytesLittleEndian ? 8 : 4, loader.getPointerSize());
			assertEquals(eightBytesLittleEndian, loader.getLittleEndian());
			BlenderObject link = db.get(0x2000);
			assertEquals("Link4", link.getRefStructureName());
			assertSame(db.get(0x1000), link.getFirstObject(loader.getGlobalStructure(), "next")[0]);
			// Following next then r reads the float stored in the material block; 0.25 is exact in
			// binary, so a zero tolerance holds.
			assertEquals(0.25f, (Float)link.getFirstObject(loader.getGlobalStructure(), "next", "r")[0], 0f);
		}
	}

	@Test
	public void readsTheCatalogueOfStructures() {
		BlenderLoader loader = new BlenderLoader();
		GlobalStructure gs = loader.getGlobalStructure();
		gs.parseBlendFile(BlenderLoaderTest.BLEND + "BlenderDefault_248.blend", loader);

		assertEquals(4, loader.getPointerSize());
		assertTrue(loader.getLittleEndian());
		String fields = "";
		for(Structure.Field field : gs.getStructure("MFace").field) {
			fields += field.name + " ";
		}
		assertEquals("v1 v2 v3 v4 pad mat_nr edcode flag ", fields);
		Structure object = gs.getStructure("Object");
		assertEquals(3, object.field.get(gs.getFieldIndex("Object", "loc")).size);
		assertEquals(2, object.field.get(gs.getFieldIndex("Object", "mat")).pointer);
		assertEquals(21, gs.getFieldIndex("Mesh", "totface"));
		// An unknown field name gives -1 instead of throwing, and structure index -1 yields the
		// Link4 structure.
		assertEquals(-1, gs.getFieldIndex("Mesh", "unknown"));
		assertEquals("Link4", gs.getStructure(-1).name);
	}

	@Test
	public void readsTheBlocksAndFollowsTheirPointers() {
		BlenderLoader loader = new BlenderLoader();
		GlobalStructure gs = loader.getGlobalStructure();
		BlenderDB db = parse(loader, BlenderLoaderTest.BLEND + "BlenderDefault_248.blend");

		Map<String, BlenderObject> objects = new TreeMap<String, BlenderObject>();
		for(BlenderObject object : db.getAll("Object")) {
			// Each Object's id field is followed to its ID, whose name is decoded from offset 0.
			// The TreeMap sorts the names so the check does not depend on block order.
			objects.put(BlenderObject.decodeString((BlenderObject)object.getFirstObject(gs, "id")[0],
					0, gs.getFieldIndex("ID", "name")), object);
		}
		assertEquals("[OBCamera, OBCube, OBLamp]", objects.keySet().toString());

		BlenderObject mesh = db.get("Mesh");
		assertEquals(8, mesh.getObject(gs, "mvert", "co").size());
		assertEquals(8, ((int[])mesh.getObjectAsPrimitiveArray(gs, int[].class, "totvert"))[0]);
		assertArrayEquals(new float[] { 4.0762453f, 1.005454f, 5.903862f },
				(float[])objects.get("OBLamp").getObjectAsPrimitiveArray(gs, float[].class, "loc"), 0f);

		// Every stored address must be found by contains and map to the same instance through get;
		// -1 is not stored, so it gives false and null.
		for(Map.Entry<Long, BlenderObject> entry : db.db.entrySet()) {
			assertTrue(db.contains(entry.getKey()));
			assertSame(entry.getValue(), db.get(entry.getKey()));
		}
		assertFalse(db.contains(-1));
		assertNull(db.get(-1));
	}
}
