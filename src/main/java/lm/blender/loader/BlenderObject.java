package lm.blender.loader;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * One instance of a structure, holding data[record][field][element]. An element is a Character, a
 * boxed number, an embedded BlenderObject, or a pointer. Before parse a pointer is a negative
 * placeholder; after parse it is the target object or null.
 */
public class BlenderObject {
	private Structure				refStructure	= null;
	public Vector<Vector<Object[]>>	data			= new Vector<Vector<Object[]>>();
	
	public int getDnaCount() {
		return data.size();
	}
	
	public int getFieldSize(int _field) {
		// Uses record 0, so this throws when the object has no records.
		return data.get(0).get(_field).length;
	}
	
	public Object get(int _dnaIndex, int _field, int _index) {
		return data.get(_dnaIndex).get(_field)[_index];
	}
	
	public String getRefStructureName() {
		return refStructure.name;
	}
	
	@Override
	public String toString() {
		return super.toString() + " (" +refStructure.name + ")";
	}
	
	/**
	 * TODO put that somewhere else
	 * 
	 * lit les caracteres d'un champ jusqu'au premier '\0'
	 */
	public static String decodeString(BlenderObject _object, int _dna ,int _fieldIndex) {
		String buffer = "";
		Object[] cArray = _object.data.get(_dna).get(_fieldIndex);
		for(int i = 0; 
		i < cArray.length && cArray[i] instanceof Character;
		i++) {
			if(((Character) cArray[i]).charValue() == 0) {
				break;
			} else {
				buffer = buffer + ((Character) cArray[i]).charValue();
			}
		}
		return buffer;
	}
	
	/**
	 * initialise les structures interne a l'aide d'une GlobalStructure et d'un
	 * index donné
	 * 
	 * @param _global pointeur sur toutes les structures
	 * @param _dnaCount nombre de dnaCount à intancier
	 * @param _index type de structure utilisee
	 */
	public void init(GlobalStructure _global, int _dnaCount, int _index) {
		init(_global, _dnaCount, _global.getStructure(_index));
	}
	
	/**
	 * initialise les structures interne a l'aide d'une GlobalStructure et d'un nom
	 * de structure
	 * 
	 * @param _global pointeur sur toutes les structures
	 * @param _dnaCount nombre de dnaCount à intancier
	 * @param _structName nom de structure
	 */
	public void init(GlobalStructure _global, int _dnaCount, String _structName) {
		init(_global, _dnaCount, _global.getStructure(_structName));
	}
	
	/**
	 * initialise les structures interne
	 * 
	 * @param _global pointeur sur toutes les structures
	 * @param _dnaCount nombre de dnaCount à intancier
	 * @param _structure structure utilisee
	 */
	public void init(GlobalStructure _global, int _dnaCount,
			Structure _structure) {
		Structure.Field field = null;
		int idxField = 0;
		int idxData = 0;
		int dna = 0;
		
		// Re-initialising replaces all previous records.
		data.clear();
		this.refStructure = _structure;
		
		for(dna = 0; dna < _dnaCount; dna++) {
			data.add(new Vector<Object[]>());
			
			for(idxField = 0; idxField < _structure.field.size(); idxField++) {
				field = _structure.field.get(idxField);
				
				data.get(dna).add(new Object[field.size]);
				
				for(idxData = 0; idxData < field.size; idxData++) {
					// The placeholder must be negative, because parse uses the sign to tell a
					// pointer from a numeric field.
					if(field.pointer > 0) {
						// valeur negative : marque un pointeur a resoudre lors du parse
						data.get(dna).get(idxField)[idxData] = -field.pointer;
					
					} else if(_global.getStructure(field.type) != null) {
						// An embedded structure gets a single record and is read inline by parse,
						// not through the address map.
						BlenderObject obj = new BlenderObject();
						obj.init(_global, 1, field.type);
						data.get(dna).get(idxField)[idxData] = obj;
					
					} else {
						try {
							// The class of this default value decides how many bytes parse reads.
							// If it fails the slot stays null, and parse then reads nothing for
							// it.
							data.get(dna).get(idxField)[idxData] = 
								Util.getPrimitive(field.type);
							
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lecture du fichier par GlobalStructure
	 * 
	 * TODO : extraire le GlobalStructure, BlenderLoader et DataInputStream
	 */
	public void parse(BlenderLoader _loader, BlenderDB _db, DataInputStream _dis) {
		int dna = 0;
		int i = 0;
		int j = 0;
		long p = -1;
		char cval = Character.MAX_VALUE;
		short sval = -1;
		int ival = -1;
		float fval = -1;
		double dval = -1;
		Object obj = null;
		
		boolean littleEndian = _loader.getLittleEndian();
		int pointerSize = _loader.getPointerSize();
		
		try {
			for(dna = 0; dna < data.size(); dna++) {
				for(i = 0; i < data.get(dna).size(); i++) {
					for(j = 0; j < data.get(dna).get(i).length; j++) {
						obj = data.get(dna).get(i)[j];
						if(obj instanceof Character) {
							cval = (char)Util.readFromStream(_dis, 1, littleEndian);
							data.get(dna).get(i)[j] = cval;
							
						} else if(obj instanceof Number) {
							// This check must come before the Short and Integer checks, because a
							// pointer placeholder is also a Number.
							if(((Number)obj).intValue() < 0) {
								// tire l'adresse de l'objet
								p = Util.readFromStream(_dis, pointerSize, littleEndian);
								// ...et le met dans la db
								data.get(dna).get(i)[j] = _db.get(p);
							} else if(obj instanceof Short) {
								sval = (short)Util.readFromStream(_dis, 2, littleEndian);
								data.get(dna).get(i)[j] = sval;
							
							} else if(obj instanceof Integer) {
								ival = (int)Util.readFromStream(_dis, 4, littleEndian);
								data.get(dna).get(i)[j] = ival;
								
							} else if(obj instanceof Float) {
								fval = Util.readFloatFromStream(_dis, littleEndian);
								data.get(dna).get(i)[j] = fval;
							
							} else if(obj instanceof Double) {
								dval = Util.readDoubleFromStream(_dis, littleEndian);
								data.get(dna).get(i)[j] = dval;
							}
						} else if(obj instanceof BlenderObject) {
							((BlenderObject)obj).parse(_loader, _db, _dis);
							// Records the containing object of each embedded object.
							_db.db2.put((BlenderObject)obj, this);
						}
					}
				}	
			}
			
		} catch(Exception e) {}
	}	
	
	private Vector<Object[]> getObject(GlobalStructure _gs, String _field) {
		Vector<Object[]> v = new Vector<Object[]>();
		int fieldIndex = _gs.getFieldIndex(this.getRefStructureName(), _field);
		
		for(int i = 0; i < this.getDnaCount(); i++) {
			v.add(data.get(i).get(fieldIndex));
		}
		return v;
	}
	
	/*
	 * Extrait la data des objets dont les fields sont indiqués
	 * 
	 * donc field est une chaine de la forme nomFieldN ...
	 *  ->nomField1->nomField2->...->nomFieldN 
	 *  c'est-à-dire que l'on traverse des differents pointeurs
	 */
	public Vector<Object[]> getObject(GlobalStructure _gs, String... fields) {
		int i = 0;
		int j = 0;
		
		ArrayList<String> aFields = new ArrayList<String>();
		aFields.addAll(Arrays.asList(fields));
		
		int iField = _gs.getFieldIndex(this.getRefStructureName(), fields[0]);
	
		Vector<Object[]> result = null;
		
		if(fields.length > 1) {
			Vector<Object[]> v;
			v = getObject(_gs, fields[0]);
			result = new Vector<Object[]>();
			
			aFields.remove(0);
			
			for(i = 0; i < v.size(); i++) {
				for(j = 0; j < v.get(i).length; j++) {
					 // TODO : && le type est un BlenderObject ?
					result.addAll(((BlenderObject)v.get(i)[j]).getObject(_gs,
									aFields.toArray(new String[0])));
				}
			}
			return result;
			
		} else {
			result = new Vector<Object[]>();
			for(i = 0; i < this.getDnaCount(); i++) {
	
				result.add(data.get(i).get(iField));
			}
			return result;
		}
	}
	
	/**
	 * Throws when the path yields no records.
	 */
	public Object[] getFirstObject(GlobalStructure _gs, String ... fields) {
		return getObject(_gs, fields).get(0);
	}
	
	/**
	 * convertit le champ indique en tableau de primitives (short[], int[],
	 * float[] ou double[]), null si le type n'est pas gere
	 */
	@SuppressWarnings("unchecked")
	public <Type> Type getObjectAsPrimitiveArray(GlobalStructure _gs, 
			Class<?> _type, int _index, String... _fields) {
		Type result = null;
		int i = 0;
		Vector<Object[]> vObj = getObject(_gs, _fields);
		
		// A negative index is treated as 0. An index out of range, or an unsupported type, returns
		// null.
		if(_index < 0) {
			_index = 0;
		}
		
		if(vObj.size() > _index) {
			if(_type.equals(short[].class)) {
				result = (Type)new short[vObj.get(_index).length];
				for(i = 0; i < ((short[])result).length; i++) {
					((short[])result)[i] = (Short)vObj.get(_index)[i];
				}
				
			} else if(_type.equals(int[].class)) {
				result = (Type)new int[vObj.get(_index).length];
				for(i = 0; i < ((int[])result).length; i++) {
					((int[])result)[i] = (Integer)vObj.get(_index)[i];
				}
	
			} else if(_type.equals(float[].class)) {
				result = (Type)new float[vObj.get(_index).length];
				for(i = 0; i < ((float[])result).length; i++) {
					((float[])result)[i] = (Float)vObj.get(_index)[i];
				}
	
			} else if(_type.equals(double[].class)) {
				result = (Type)new double[vObj.get(_index).length];
				for(i = 0; i < ((double[])result).length; i++) {
					((double[])result)[i] = (Double)vObj.get(_index)[i];
				}
			}
		}
		return result;
	}
	
	public <Type> Type getObjectAsPrimitiveArray(GlobalStructure _gs, 
			Class<?> _type, String... _fields) {
		return getObjectAsPrimitiveArray(_gs, _type, 0, _fields);
	}
	
}
