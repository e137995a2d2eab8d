/*
 * Renders a BlenderObject as an indented text tree, labelling its values with field names from the
 * structure that GlobalStructure finds by the object's structure name. Each data entry, indexed by
 * dna, lists one line per field. Nested BlenderObjects recurse with one more indent level and one
 * less depth. Once the depth limit reaches zero, only the header line is printed.
 */
package lm.blender.loader;

/**
 * Basic mapping for unrecognized type
 *
 */
public class GenericMapper
{
	private BlenderObject managedObject = null;
	private GlobalStructure globalStructure = null;
	private int traceLevel = 0;
	private int maxLevel = 0;

	public GenericMapper(int _traceLevel, int _maxLevel, GlobalStructure _gs, Object _src)
	{
		this.globalStructure = _gs;
		this.managedObject = (BlenderObject)_src;
		this.traceLevel = _traceLevel;
		this.maxLevel = _maxLevel;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("");
		int dna = 0;
		int i = 0, j = 0;
		String levelTab = "";

		// Three spaces per trace level, so level 2 indents by six spaces.
		for( i = 0 ; i < this.traceLevel*3 ; i++ )
			levelTab += ' ';

		Structure s = this.globalStructure.getStructure(this.managedObject.getRefStructureName());
		buf.append( levelTab + "+[" + s.name + "]\n");

		// A maxLevel of zero or less prints only the "+[name]" header, which bounds the recursion.
		if(this.maxLevel > 0)
		{
			for( dna = 0 ; dna < this.managedObject.data.size() ; dna++ )
			{
				buf.append(levelTab + "(" + dna + ")\n");
				for( i = 0 ; i < this.managedObject.data.get(dna).size() ; i++ )
				{
					// Branching looks only at the first element's type. Index i picks both the
					// data row and s.field entry, so rows must line up with the structure's
					// fields. A negative Integer takes this per-element branch too.
					if(!(this.managedObject.data.get(dna).get(i)[0] instanceof Character)
							&& !(this.managedObject.data.get(dna).get(i)[0] instanceof Short)
							&& !(this.managedObject.data.get(dna).get(i)[0] instanceof Integer)
							&& !(this.managedObject.data.get(dna).get(i)[0] instanceof Float)
							&& !(this.managedObject.data.get(dna).get(i)[0] instanceof Double)
							|| ((this.managedObject.data.get(dna).get(i)[0] instanceof Integer)
									&& ((Integer)this.managedObject.data.get(dna).get(i)[0]).intValue() < 0))
					{
						for( j = 0 ; j < this.managedObject.data.get(dna).get(i).length ; j++ )
						{
							if(this.managedObject.data.get(dna).get(i)[j] instanceof BlenderObject)
							{
								// With maxLevel 2, children print their fields while grandchildren
								// get maxLevel 0 and print headers only.
								GenericMapper mapper = new GenericMapper(this.traceLevel + 1, this.maxLevel - 1, this.globalStructure, this.managedObject.data.get(dna).get(i)[j]);
								buf.append(mapper + "\n");
							}
							else
							{
								buf.append(levelTab +  " + *" + s.field.get(i).name + "=" + this.managedObject.data.get(dna).get(i)[j] + "\n");
							}
						}
					}
					else if((this.managedObject.data.get(dna).get(i)[0] instanceof Character)
							&& this.managedObject.data.get(dna).get(i).length > 1)
					{
						// A char array longer than one prints as decoded text, while a single char
						// prints as its numeric code.
						buf.append(levelTab + " +  '" + s.field.get(i).name + "=" + BlenderObject.decodeString(this.managedObject, dna, i) + "'\n");
					}
					else if((this.managedObject.data.get(dna).get(i)[0] instanceof Character))
					{
						buf.append(levelTab + " +  " + s.field.get(i).name + "=" + (int)((Character)this.managedObject.data.get(dna).get(i)[0]).charValue() + "\n");
					}
					else
					{
						buf.append(levelTab + " +  " + s.field.get(i).name + "=" + java.util.Arrays.toString(this.managedObject.data.get(dna).get(i)) + "\n");
					}
				}
			}
		}

		return buf.toString();
	}
}
