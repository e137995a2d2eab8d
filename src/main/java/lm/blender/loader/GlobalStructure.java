package lm.blender.loader;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * GlobalStructure is the instance of .blend format definition in memory.
 * 
 *
 */
public class GlobalStructure
{
	private List<String> vStrInclude = new Vector<String>();
	private List<Integer> vInclude = new Vector<Integer>();
	/**
	 * This returns the live list, not a copy; entries are DNA structure indices, plus -1 for the
	 * extra reference structure.
	 */
	public List<Integer> getIncludeStruct()
	{
		return this.vInclude;
	}

	public HashMap<String, Structure> structureStringMap = new HashMap<String, Structure>();
	public HashMap<Integer, Structure> structureIndexMap = new HashMap<Integer, Structure>();
	public Structure getStructure( String _name )
	{
		return this.structureStringMap.get(_name);
	}
	public Structure getStructure( int _index )
	{
		return this.structureIndexMap.get(_index);
	}


	/**
	 * Constructor: init vector of structure needed.
	 * 
	 * @param _includeStruct
	 */
	public GlobalStructure(String[] _includeStruct)
	{
		if(_includeStruct == null)
			this.vStrInclude = null;
		else
			this.vStrInclude = Arrays.asList(_includeStruct);
	}

	public int getFieldIndex(String _structure, String _field)
	{
		Structure s = this.getStructure(_structure);
		// _structure must be a known name, or s is null here; -1 means the field is absent.
		for( int i = 0 ; i < s.field.size() ; i++ )
		{
			if(s.field.get(i).name.equals(_field))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Go through the file structure and parse the DNA1 chunk
	 * 
	 * @param _filename
	 */
	public void parseBlendFile(String _filename, BlenderLoader _loader)
	{
		Vector<String> names = new Vector<String>();
		Vector<String> types = new Vector<String>();
		Vector<Integer> typeLengths = new Vector<Integer>();
		String id = null;

		int iFieldName = -1, iFieldType = -1;
		// This default is always replaced by the header byte below.
		int pointerSize = Integer.SIZE / Byte.SIZE, size = -1;
		boolean littleEndian = false;
		byte[] buffer = null;
		int nbNames = -1, nbTypes = -1, nbStruct = -1, structNameIndex = -1, nbFields = -1;
		int i = 0, j = 0, k = 0;
		boolean eof = false;
		String[] strBuffer = null;

		DataInputStream dis = null;

		try
		{
			dis = new DataInputStream(new FileInputStream(_filename));

			// 7 bytes used for magic id
			dis.skip(7);

			// get pointer size: '_' == 4 bytes
			buffer = Util.readBytesFromStream(dis, 1);
			// '_' means 4-byte pointers; any other byte means 8.
			if (buffer[0] == '_')
				pointerSize = 4;
			else
				pointerSize = 8;

			// get endian v== little endian
			buffer = Util.readBytesFromStream(dis, 1);
			// 'v' means little endian; any other byte means big endian.
			if (buffer[0] == 'v')
				littleEndian = true;
			else
				littleEndian = false;

			// The loader gets these before any block is read, so later reads use the same pointer
			// size and byte order.
			_loader.setLittleEndian(littleEndian);
			_loader.setPointerSize(pointerSize);

			// skip version
			dis.skip(3);

			while (!eof)
			{
				buffer = new byte[4];
				dis.readFully(buffer);
				id = new String(buffer, 0, 4);
				if (id.equals("ENDB"))
				{
					eof = true;
					continue;
				}

				// Block header: a 4-byte id, then a 4-byte size, then pointerSize + 8 more bytes
				// (12 with 4-byte pointers, 16 with 8).
				size = (int) Util.readFromStream(dis, 4, littleEndian);
				dis.skip(pointerSize + 8);

				if (id.equals("DNA1"))
				{
					dis.skip(8); //skip the 8 bytes before nbNames

					/**
					 * names
					 */
					//read nbNames
					nbNames = (int) Util.readFromStream(dis, 4, littleEndian);
					// The value is read as unsigned and cast to int, so counts of 2^31 or more
					// turn negative and are rejected, like counts larger than the block.
					if (nbNames < 0 || nbNames > size)
						throw new IOException("invalid name count in DNA1 block: " + nbNames);

					//read the names themselves
					while (nbNames > 0)
					{
						names.add(Util.readStringFromStream(dis));
						nbNames--;
					}

					// This reads past any zero padding and then the 4-byte section tag, leaving
					// the stream at the next count.
					Util.skipZerosBeforeReadStringFromStream(dis, 4);

					/**
					 * types
					 */
					//read nbTypes
					nbTypes = (int) Util.readFromStream(dis, 4, littleEndian);
					if (nbTypes < 0 || nbTypes > size)
						throw new IOException("invalid type count in DNA1 block: " + nbTypes);

					//read the types themselves
					for (i = 0; i < nbTypes; i++)
					{
						types.add(Util.readStringFromStream(dis));
					}

					Util.skipZerosBeforeReadStringFromStream(dis, 4);

					/**
					 * typesLengths
					 */

					//read the typesLength themselves
					for (i = 0; i < nbTypes; i++)
					{
						typeLengths.add((int) Util.readFromStream(dis, 2, littleEndian));
					}

					Util.skipZerosBeforeReadStringFromStream(dis, 4);

					/**
					 * structures
					 */

					nbStruct = (int) Util.readFromStream(dis, 4, littleEndian);
					if (nbStruct < 0 || nbStruct > size)
						throw new IOException("invalid structure count in DNA1 block: " + nbStruct);
					//for each struct in file
					for (i = 0; i < nbStruct; i++)
					{
						//read the index of the struct name
						structNameIndex = (int) Util.readFromStream(dis, 2, littleEndian);

						// read fields
						//read the nbFields
						nbFields = (int) Util.readFromStream(dis, 2, littleEndian);

						//read the field themselves
						Structure structure = new Structure();
						// An index outside the type list throws here, and the outer catch ends the
						// parse.
						structure.name = types.get(structNameIndex);
						for (j = 0; j < nbFields; j++)
						{
							//read the indextype
							iFieldType = (int) Util.readFromStream(dis, 2, littleEndian);

							//read the nameindex
							iFieldName = (int) Util.readFromStream(dis, 2, littleEndian);

							Structure.Field f = structure.new Field();
							f.type = types.get(iFieldType);
							f.name = names.get(iFieldName);

							// Leading '*' marks pointer depth: "**next" gives pointer 2 and name
							// "next".
							for (k = 0; k < f.name.length() && f.name.startsWith("*"); k++)
							{
								f.name = f.name.substring(1);
								f.pointer++;
							}

							// Array sizes multiply: "mat[4][3]" gives size 12 and name "mat".
							strBuffer = f.name.split("\\x5b");
							if (strBuffer.length > 1)
							{
								f.size = 1;
								for (k = 1; k < strBuffer.length; k++)
								{
									f.size *= Integer.parseInt(strBuffer[k].split("]")[0]);
								}

								f.name = f.name.substring(0, f.name.indexOf("["));
							}

							structure.field.add(f);
						}

						// A null include list means every structure is kept.
						if( this.vStrInclude == null || this.vStrInclude.contains( structure.name ) )
						{
							vInclude.add( i );							
						}
						this.structureStringMap.put( structure.name, structure );
						// Structures are keyed by their position in the DNA block as well as by
						// name.
						this.structureIndexMap.put( i, structure );
					}

					// we are done with the first pass to store struct
					// now we have all the struct defininition
					eof = true;
				}
				else
				{
					// Only DNA1 is parsed; every other block is skipped by its size.
					dis.skip(size);
				}
			}
			
			// build a reference structure holding only the first field of structure 0
			Structure link4 = new Structure();

			// Needs structure 0 to exist. The new type is named after it with "4" appended and
			// holds only its first field; it is stored at index -1 and always included.
			link4.name = this.getStructure( 0 ).name + "4";
			link4.field.add( this.getStructure( 0 ).field.get( 0 ) );
			this.structureStringMap.put( link4.name, link4 );
			this.structureIndexMap.put( -1, link4 );
			vInclude.add( -1 );
			
			dis.close();
		}
		catch (Exception ex)
		{
			// Any failure is only printed, so the maps may stay partly filled.
			ex.printStackTrace();
		}
	}		
}
