package lm.blender.loader;

import java.util.Vector;

/**
 * Structure contain all the field ad the name of the structure
 *
 */
public class Structure
{
	public class Field
	{
		public String type = null;
		public String name = null;
		public int size = 1;
		/**
		 * Number of leading '*' in the field name.
		 */
		public short pointer = 0;
	}

	public String name = null;
	public Vector<Field> field = new Vector<Field>();

	/**
	 * This adds element counts and does not use type widths: fields of size 1 and 12 give 13.
	 */
	public int getByteSize()
	{
		int size = 0;
		for( int i = 0 ; i < this.field.size() ; i++ )
		{
			size += this.field.get(i).size;
		}

		return size;
	}

}
