/*
 * Loads the data blocks of a Blender file into objects keyed by the memory address each block had
 * when the file was saved. `parseBlendFile` reads the file twice. The first pass walks every block
 * header up to "ENDB" and creates an empty `BlenderObject` for each block whose structure index is
 * in the include set. The second pass, up to "DNA1", fills those objects from the block data.
 * Running the passes in this order lets `BlenderObject.parse` turn a stored pointer into an object
 * through `get(long)`, even when the block it points to comes later in the file. The lookup
 * methods then search the filled map by structure name.
 */
package lm.blender.loader;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class BlenderDB {
	/**
	 * Maps each nested `BlenderObject` to the object that contains it; `BlenderObject.parse` fills
	 * it while reading inline sub-structures.
	 */
	public HashMap<BlenderObject, BlenderObject>	db2	= new HashMap<BlenderObject, BlenderObject>();
	/**
	 * Old memory address of a block mapped to its object; the second pass and pointer resolution
	 * both look objects up here.
	 */
	public HashMap<Long, BlenderObject>						db	= new HashMap<Long, BlenderObject>();

	public BlenderObject get(long _index) {
		return db.get(_index);
	}

	public boolean contains(long _index) {
		return db.containsKey(_index);
	}

	/**
	 * Linear scan over the map; returns the first object whose structure name matches, in
	 * `HashMap` iteration order, which is unspecified, or null when none matches.
	 */
	public BlenderObject get(String _structName) {
		Iterator<Long> it;
		long key = -1;

		it = db.keySet().iterator();
		while(it.hasNext()) {
			key = it.next();
			if(db.get(key).getRefStructureName().equals(_structName)) {
				return db.get(key);
			}
		}

		return null;

	}

	/**
	 * Same scan as `get(String)`, but collects every match; the returned vector is empty when none
	 * matches.
	 */
	public Vector<BlenderObject> getAll(String _structName) {
		Iterator<Long> it;
		long key = -1;
		Vector<BlenderObject> v = new Vector<BlenderObject>();

		it = db.keySet().iterator();
		while(it.hasNext()) {
			key = it.next();
			if(db.get(key).getRefStructureName().equals(_structName)) {
				v.add(db.get(key));
			}
		}

		return v;

	}

	/**
	 * Errors are only printed, so after a failure the map may hold objects that were created but
	 * never parsed.
	 */
	public void parseBlendFile(String _filename, BlenderLoader _loader, GlobalStructure _global) {
		DataInputStream dis = null;
		// stat suivant la lecture
		boolean eof = false;
		// infos sur le file block en cours de lecture
		String id = null;
		boolean littleEndian = _loader.getLittleEndian();	// low byte first
		int pointerSize = _loader.getPointerSize();
		int dataLength = -1;
		long oldMemoryAddress = -1;
		int structIndex = -1;
		int dnaCount = -1;
		BlenderObject object = null;

		try {
			dis = new DataInputStream(new FileInputStream(_filename));

			/* passe "BLENDERxxx" */
			dis.skip(12);
			
			/* lecture des infos */
			while(!eof) {
				// Each block header is a 4-byte id, then a 4-byte data length, a pointer-sized old
				// address, a 4-byte structure index and a 4-byte count of structures in the block.
				id = Util.readStringFromStream(dis, 4);
				if(id.equals("ENDB")) {
					eof = true;
				} else {
					dataLength = (int)Util.readFromStream(dis, 4, littleEndian);
					oldMemoryAddress = Util.readFromStream(dis, pointerSize, littleEndian);
					structIndex = (int)Util.readFromStream(dis, 4, littleEndian);
					dnaCount = (int)Util.readFromStream(dis, 4, littleEndian);
					// The include check here runs on the raw index, before the 0-to-minus-one
					// remap, so a pointer-sized block with index 0 is created only if index 0 is
					// included.
					if(_global.getIncludeStruct().contains(structIndex)) {
						object = new BlenderObject();
						// au-secours!! la struct a un index = 0 ET une taille de 4
						// octets
						// L'object est pris comme une extension du BlenderObject
						// contenant celui-ci
						if(structIndex == 0 && dataLength == pointerSize) {
							structIndex = -1;
						}

						object.init(_global, dnaCount, structIndex);
						db.put(oldMemoryAddress, object);
					}
					// Data is skipped in this pass; only the headers are needed to build the
					// address map.
					dis.skip(dataLength);
				}
			}
			dis.close();

			/* 2e lecture, lecture des datas */
			if(eof) {
				eof = false;

				// A fresh stream restarts at the first block after the 12-byte header, because
				// every object now exists and pointers can be resolved.
				dis = new DataInputStream(new FileInputStream(_filename));
				dis.skipBytes(12);

				while(!eof) {
					id = Util.readStringFromStream(dis, 4);
					// Blocks after "DNA1" are never read here.
					if(id.equals("DNA1")) {
						eof = true;
					} else {
						dataLength = (int)Util.readFromStream(dis, 4, littleEndian);
						oldMemoryAddress = Util.readFromStream(dis, pointerSize, littleEndian);
						structIndex = (int)Util.readFromStream(dis, 4, littleEndian);
						dnaCount = (int)Util.readFromStream(dis, 4, littleEndian);
						// au-secours!! la struct a un index = 0 ET une taille de 4
						// octets
						// L'object est pris comme une extension du BlenderObject
						// contenant celui-ci
						if(structIndex == 0 && dataLength == pointerSize) {
							structIndex = -1;
						}
						// In this pass the remap runs first, so a remapped block is parsed only if
						// index -1 is in the include set.
						if(_global.getIncludeStruct().contains(structIndex)) {
							if(id.equals("REND")) {
								dis.skipBytes(dataLength);
								continue;
							} else if(id.equals("DATA")) {
								// A "Link" block whose length differs from the structure's byte
								// size is skipped whole, so the stream stays aligned on the next
								// header.
								if(_loader.getGlobalStructure().getStructure(structIndex).name.equals(
										"Link")
										&& _loader.getGlobalStructure().getStructure(structIndex).getByteSize() != dataLength) {
									dis.skipBytes(dataLength);
									continue;
								}
							}
							if(db.containsKey(oldMemoryAddress)) {
								object = db.get(oldMemoryAddress);
								// `parse` consumes exactly the bytes its fields describe and
								// replaces pointer placeholders with objects from this map.
								object.parse(_loader, this, dis);
							} else {
								// An address with no object, for example because of the
								// include-check difference between passes, is reported on stderr
								// and its data skipped.
								System.err.println(">>> erreur de lecture");
								System.err.println("+ id = " + id);
								System.err.println("+ oldMemoryAddress = " + oldMemoryAddress);
								System.err.println("+ structure = "
										+ _loader.getGlobalStructure().getStructure(structIndex).name + " ("
										+ structIndex + ")");
								System.err.println("+ dnaCount = " + dnaCount);
								System.err.println("+ dataLength = " + dataLength);
								System.err.println("+ struct byte size = "
										+ _loader.getGlobalStructure().getStructure(structIndex).getByteSize());
								System.err.println("");

								dis.skipBytes(dataLength);
							}
						} else {
							dis.skipBytes(dataLength);
						}
					}
				}
				dis.close();
			}

		} catch(Exception ex) {
			// Any read error ends both passes; the stack trace is printed and the method returns
			// normally.
			ex.printStackTrace();
		}
	}

	/**
	 * Prints each object's identity and structure name, in map order.
	 */
	public void dump() {
		Iterator<Long> it;
		long key = -1;

		it = db.keySet().iterator();
		while(it.hasNext()) {
			key = it.next();
			System.out.println(db.get(key));
		}
	}

	/**
	 * fonction de debug pour le remplissage correct de la DB
	 * 
	 * @param _obj fait partie de l'objet cherché par la fct
	 * @param _tabLevel doit etre = "" lors du premier appel
	 */
	public void tracePointer(String _tabLevel, BlenderObject _obj) {
		// Does not recurse: prints the object's structure name, then each object in the map with a
		// field whose first element is this exact instance, followed by that field's index.
		Iterator<Long> it;
		long p;
		int i;
		int j;
		BlenderObject sub = null;

		System.out.println(_tabLevel + "obj:" + _obj.getRefStructureName());
		it = db.keySet().iterator();
		while(it.hasNext()) {
			p = it.next();
			sub = db.get(p);

			for(i = 0; i < sub.data.size(); i++) {
				for(j = 0; j < sub.data.get(i).size(); j++) {
					if(sub.data.get(i).get(j)[0] == _obj) {
						System.out.println(_tabLevel + sub.getRefStructureName() + " " + j);
					}
				}
			}
		}
	}

}
